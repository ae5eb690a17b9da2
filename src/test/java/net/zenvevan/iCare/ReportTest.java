/*
 * Checks report screens for report tasks against the test backend. Each test calls home to log in
 * and wait until the to-do list is loaded and the working state is on. It then taps a task row to
 * open its report screen, reads or changes the fields, and closes the screen with a menu item.
 * close passes the result back to the home screen. Some tests edit the first stored report's
 * condition list and call serve before home, because the app reads data only after it is served.
 * Finished reports are read again through the done list's read-only screen.
 */
package net.zenvevan.iCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Reports of report tasks (jobs 22, 23). */
public class ReportTest extends BackendTest {
    /**
     * Set by home and used by close and readDone, so every test calls home before either.
     */
    private MainActivity main;

    /** Logs in and shows the to-do list; building its menu turns the working state on. */
    private void home() throws Exception {
        main = start(MainActivity.class, logIn(DOCTOR, PASSWORD));
        // Waiting for the doctor_working icon ensures rows open, since a tap while not working
        // only shows a toast.
        waitFor(() -> main.workingMenuItem != null && main.adapter != null
                && shadowOf(main.workingMenuItem.getIcon()).getCreatedFromResId() == R.mipmap.doctor_working);
    }

    /** Taps the task's row; returns the intent of the screen it opens. */
    private static Intent tap(PatientListActivity list, int taskId) throws Exception {
        // Scans every row for the task id and clicks its position with a null view. No click
        // happens if the id is not listed.
        for (int i = 0; i < list.adapter.getCount(); i++) {
            if (list.adapter.getItem(i).getId() == taskId) {
                list.listView.performItemClick(null, i, 0);
            }
        }
        return nextStarted();
    }

    /** Picks the report screen's menu item; hands the result it closes with to the to-do list. */
    private int close(Activity report, Intent opened, int item) throws Exception {
        // The returned result code is what tests compare. In these tests it is 1 after quit and 3
        // after submit.
        report.onOptionsItemSelected(new RoboMenuItem(item));
        waitFor(report::isFinishing);
        // Delivering the result lets the to-do list react. After a submit it removes the task's
        // row, which the loop after submit checks.
        shadowOf(main).receiveResult(opened, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        return shadowOf(report).getResultCode();
    }

    /** Opens the task from the done list; returns the report screen once loaded. */
    private UserReportActivity readDone(int taskId) throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.finshed_task_action));
        DoneTaskActivity done = start(DoneTaskActivity.class, nextStarted());
        waitFor(() -> done.adapter != null);
        UserReportActivity read = start(UserReportActivity.class, tap(done, taskId));
        // A sourceType above zero is taken as the sign that the report has loaded and its fields
        // are filled.
        waitFor(() -> read.sourceType > 0);
        return read;
    }

    private static String selected(Activity screen, int spinner) {
        // String.valueOf gives the text null for a spinner with no selected item instead of
        // throwing.
        return String.valueOf(((Spinner) screen.findViewById(spinner)).getSelectedItem());
    }

    private static String problems(Activity screen) {
        // trim strips only outer blank text, so an empty line inside the block survives and sorts
        // first, as one expected value shows. Sorting makes the comparison independent of the
        // screen's order.
        String[] lines = texts(screen.findViewById(R.id.abnormalConditions)).trim().split("\n");
        Arrays.sort(lines);
        return Arrays.toString(lines);
    }

    @Test
    public void ekgReportQuitWrittenSentAndItsEkgOpened() throws Exception {
        // The stored report also lists a blood pressure condition (3), which has no field here.
        JSONObject db = data();
        // Index 8 of the first report row holds the condition ids. The data is changed before
        // serve so the app reads the new list.
        db.getJSONObject("reports").getJSONArray("rows").getJSONArray(0).put(8, new JSONArray("[17, 21, 3]"));
        serve(db);
        home();
        Intent opened = tap(main, 103);
        ReportActivity report = start(ReportActivity.class, opened);
        assertEquals("窦性心律不齐", selected(report, R.id.ekgsp1));
        assertEquals("房性早搏", selected(report, R.id.ekgsp2));
        // The history action only starts the data screen. Its heartRate extra, 62, comes from the
        // served data.
        report.onOptionsItemSelected(new RoboMenuItem(R.id.history_action));
        assertEquals(62, nextStarted().getIntExtra("heartRate", 0));
        // Quitting returns 1 and leaves task 103 on the to-do list, which is why it can be tapped
        // again right away.
        assertEquals(1, close(report, opened, R.id.quit_action));

        opened = tap(main, 103);
        report = start(ReportActivity.class, opened);
        ((Spinner) report.findViewById(R.id.ekgsp3)).setSelection(1);
        ((CheckBox) report.findViewById(R.id.checkBox4)).setChecked(true);
        ((Spinner) report.findViewById(R.id.overrallHealth)).setSelection(2);
        ((EditText) report.findViewById(R.id.suggestion)).setText("请一周后复查");
        // Submitting returns 3 and takes task 103 off the to-do list, which the loop checks row by
        // row.
        assertEquals(3, close(report, opened, R.id.submit_action));
        for (int i = 0; i < main.adapter.getCount(); i++) {
            assertTrue(main.adapter.getItem(i).getId() != 103);
        }

        // The done screen lists the two stored conditions plus the two just chosen, and the stored
        // blood pressure condition is not among them. Overall health at position 2 makes the
        // dangerous-health view visible.
        UserReportActivity read = readDone(103);
        assertEquals("[S-T段压低, 室性早搏, 房性早搏, 窦性心律不齐]", problems(read));
        assertTrue(texts(read.findViewById(R.id.suggestion)).contains("请一周后复查"));
        assertEquals(View.VISIBLE, read.findViewById(R.id.dangerousHealth).getVisibility());
    }

    @Test
    public void storedConditionsShowAndGoBackUnchanged() throws Exception {
        JSONObject db = data();
        db.getJSONObject("reports").getJSONArray("rows").getJSONArray(0).put(8, new JSONArray("[63, 69, 29, 43]"));
        serve(db);
        home();
        // 69 and 29 share their list's sort order with 27 and 62.
        Intent opened = tap(main, 103);
        ReportActivity report = start(ReportActivity.class, opened);
        assertEquals("严重窦性心动过缓", selected(report, R.id.ekgsp1));
        assertEquals("房早未下传", selected(report, R.id.ekgsp2));
        assertEquals("室性二联律", selected(report, R.id.ekgsp3));
        // No stored condition maps to the fourth spinner, so its selected item is the empty entry.
        assertEquals("", selected(report, R.id.ekgsp4));
        assertTrue(((CheckBox) report.findViewById(R.id.checkBox4)).isChecked());
        // Submitting with no edits stores the same four conditions, which are read back in sorted
        // form.
        assertEquals(3, close(report, opened, R.id.submit_action));
        assertEquals("[S-T段压低, 严重窦性心动过缓, 室性二联律, 房早未下传]", problems(readDone(103)));
    }

    @Test
    public void simpleReportReviewedWithItsData() throws Exception {
        home();
        Intent opened = tap(main, 106);
        SimpleRptActivity simple = start(SimpleRptActivity.class, opened);
        assertEquals("[临界高血压, 脉压正常]", problems(simple));
        assertTrue(texts(simple.findViewById(R.id.suggestion)).contains("血压略高"));
        assertEquals(View.VISIBLE, simple.findViewById(R.id.abnormalHealth).getVisibility());
        simple.onOptionsItemSelected(new RoboMenuItem(R.id.history_action));
        BloodPressureActivity bp = start(BloodPressureActivity.class, nextStarted());
        // The blood pressure screen loads its own data. Waiting for the high-pressure text shows
        // that this report's reading arrived.
        waitFor(() -> texts(bp.findViewById(R.id.highPressure)).equals("118 mmHg\n"));
        assertEquals(3, close(simple, opened, R.id.submit_action));

        // A vessel screening's data is the screening.
        SimpleRptActivity screening = start(SimpleRptActivity.class, tap(main, 112));
        // For task 112 the same history action starts the screening display rather than the blood
        // pressure screen.
        screening.onOptionsItemSelected(new RoboMenuItem(R.id.history_action));
        assertEquals(BPScreenDisplayActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anyReportReadOpensItsData() throws Exception {
        home();
        // Each entry holds a done task id, its sorted conditions and the screen its show-data item
        // must start, one entry for each kind of source data.
        Object[][] kinds = {
                {203, "[窦性心律]", EKGChartActivity.class},
                {207, "[I级高血压, 脉压大]", BloodPressureActivity.class},
                {211, "[, 夜间血压下降不足, 白天血压平稳]", DynamicBPDisplayActivity.class},
                {215, "[双臂血压差正常]", BPScreenDisplayActivity.class}};
        for (Object[] kind : kinds) {
            // readDone goes through the home menu on each pass, so every kind opens from a new
            // done list.
            UserReportActivity read = readDone((Integer) kind[0]);
            assertEquals(kind[1], problems(read));
            read.onOptionsItemSelected(new RoboMenuItem(R.id.show_data_menu));
            assertEquals(((Class<?>) kind[2]).getName(), nextStarted().getComponent().getClassName());
        }
    }
}
