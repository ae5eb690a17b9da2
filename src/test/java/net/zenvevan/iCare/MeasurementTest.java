package net.zenvevan.iCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Layout;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.zenvevan.iCare.DynamicBPDisplayActivity.BloodPressureRecord;
import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.common.MeasureRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** A member's measurements (jobs 18-21). */
public class MeasurementTest extends BackendTest {

    /** Logs in and opens the member's data from the patient screen's menu; waits for the first page. */
    static ListView dataList(int memberId) throws Exception {
        logIn(DOCTOR, PASSWORD);
        ListView list = dataScreen(memberId).findViewById(R.id.dataDisplayActions);
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    /** Opens the member's data from the patient screen's menu. */
    static DataDisplayActivity dataScreen(int memberId) throws Exception {
        PatientDetailActivity detail = start(PatientDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PatientDetailActivity.class).putExtra("memberId", memberId));
        waitFor(() -> detail.memberName != null);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.patientInfo));
        return start(DataDisplayActivity.class, nextStarted());
    }

    /** Taps the first row of the type (and record, unless 0); returns the intent of the screen it opens. */
    static Intent open(ListView list, int type, int recId) throws Exception {
        for (int i = 0; ; i++) {
            MeasureRecord row = (MeasureRecord) list.getItemAtPosition(i);
            if (row.getType() == type && (recId == 0 || row.getReferenceId() == recId)) {
                list.performItemClick(null, i, 0);
                return nextStarted();
            }
        }
    }

    /** The screen's chart's first line (the systolic one for blood pressure), null before it has data. */
    static ILineDataSet line(Activity screen) {
        LineChart chart = screen.findViewById(R.id.chart);
        return chart.getData() == null ? null : chart.getData().getDataSetByIndex(0);
    }

    static boolean shows(Activity screen, String text) {
        return texts(screen.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void measurementListPagesRefreshesAndOpensEachType() throws Exception {
        ListView list = dataList(1);
        assertEquals(20, list.getCount());
        list.setSelection(19);
        waitFor(() -> list.getCount() == 26);

        // A report written meanwhile comes to the top on a pull to refresh.
        final boolean[] added = {false};
        ApiCallback.sendRequest(list.getContext(), new RequestParams("report", "doctor_add"),
                new JSONObject().put("memberId", 1), new ApiCallback() {
                    public void onSuccess(JSONObject response) {
                        added[0] = true;
                    }
                });
        waitFor(() -> added[0]);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        TaskTest.pull(refresh);
        waitFor(() -> list.getCount() == 27);
        assertEquals(3, ((MeasureRecord) list.getItemAtPosition(0)).getType());

        // So does an EKG taken meanwhile, with its quality as the first page shows it (the server anew, logged in again).
        JSONObject db = data();
        db.getJSONObject("summary").getJSONArray("rows").put(new JSONArray("[36, 1, 2, 1, \"@-1m\", 2]"));
        serve(db);
        logIn(DOCTOR, PASSWORD);
        TaskTest.pull(refresh);
        waitFor(() -> list.getCount() == 28);
        assertEquals(2, ((MeasureRecord) list.getItemAtPosition(0)).getLevel());

        Class<?>[] screens = {BloodPressureActivity.class, EKGChartActivity.class, UserReportActivity.class,
                DynamicBPDisplayActivity.class, BPScreenDisplayActivity.class};
        for (int type = 1; type <= 5; type++) {
            assertEquals(screens[type - 1].getName(), open(list, type, 0).getComponent().getClassName());
        }

        // A member with no records yet: a pull to refresh loads the first page, and its spinner stops.
        SwipeRefreshLayout empty = dataScreen(3).findViewById(R.id.swipeContainer);
        empty.setRefreshing(true);
        TaskTest.pull(empty);
        waitFor(() -> !empty.isRefreshing());
    }

    @Test
    public void ekgChartShowsStoredSamplesWithRateAndTime() throws Exception {
        Intent intent = open(dataList(1), 2, 0);
        LineChart chart = start(EKGChartActivity.class, intent).findViewById(R.id.chart);
        assertEquals(1510, chart.getData().getDataSetByIndex(0).getEntryCount());
        assertTrue(intent.getStringExtra("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("心率62次/分钟 " + intent.getStringExtra("time"), chart.getDescription().getText());
        // The R waves (about 70 above the line) stay raw.
        assertTrue(chart.getData().getDataSetByIndex(0).getYMax() > 60);
        // The last point, like all from the eighth on, is the mean of the eight samples up to it.
        byte[] values = intent.getByteArrayExtra("values");
        int sum = 0;
        for (int i = values.length - 8; i < values.length; i++) {
            sum += (values[i] & 0xff) - 128;
        }
        assertEquals(sum / 8, chart.getData().getDataSetByIndex(0).getEntryForIndex(values.length - 1).getY(), 0);
    }

    @Test
    public void ekgDecodingKeepsBeatsRawAndSmoothsTheRest() throws Exception {
        byte[] values = new byte[200];
        for (int i = 0; i < values.length; i++) {
            values[i] = (byte) (i % 2 == 0 ? 131 : 125);
        }
        values[100] = (byte) 218;
        values[102] = (byte) 98;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EKGChartActivity.class)
                .putExtra("values", values).putExtra("status", 1).putExtra("time", "");
        ILineDataSet line = line(start(EKGChartActivity.class, intent));
        assertEquals(90, line.getEntryForIndex(100).getY(), 0);
        assertEquals(0, line.getEntryForIndex(50).getY(), 0);

        // Unfiltered, each sample is its unsigned byte less 128.
        line = line(start(EKGChartActivity.class, intent.putExtra("values", new byte[] {0, (byte) 255}).putExtra("status", 0)));
        assertEquals(-128, line.getEntryForIndex(0).getY(), 0);
        assertEquals(127, line.getEntryForIndex(1).getY(), 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bloodPressureReadingTrendRangeDateAndFullChart() throws Exception {
        // The full chart button, tapped before the readings come, does nothing.
        BloodPressureActivity bp = startAndTapFirst(BloodPressureActivity.class, open(dataList(1), 1, 0), "全屏查看");
        waitFor(() -> line(bp) != null);
        assertTrue(shows(bp, "118 mmHg\n舒张压：\n76 mmHg\n心率：\n66 n/Min\n"));
        assertEquals(10, line(bp).getEntryCount());

        // A week up to the same day holds 4 readings.
        TextView endDate = bp.findViewById(R.id.endDate);
        ((Spinner) bp.findViewById(R.id.dateRange)).setSelection(1);
        click(bp.getWindow().getDecorView(), "查询");
        waitFor(() -> line(bp).getEntryCount() == 4);

        // A month up to the day before leaves out the newest reading.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar day = Calendar.getInstance();
        day.setTime(format.parse(endDate.getText().toString()));
        day.add(Calendar.DAY_OF_MONTH, -1);
        endDate.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> endDate.getText().toString().equals(format.format(day.getTime())));
        ((Spinner) bp.findViewById(R.id.dateRange)).setSelection(2);
        click(bp.getWindow().getDecorView(), "查询");
        waitFor(() -> line(bp).getEntryCount() == 9);
        // The chosen range shows whole on this 320 dp wide screen.
        TextView range = (TextView) ((Spinner) bp.findViewById(R.id.dateRange)).getSelectedView();
        assertEquals("一个月", range.getText().toString());
        assertTrue(range.getWidth() - range.getCompoundPaddingLeft() - range.getCompoundPaddingRight()
                >= Layout.getDesiredWidth(range.getText(), range.getPaint()));

        ViewGroup panel = bp.findViewById(R.id.bpChart);
        panel.getChildAt(panel.getChildCount() - 1).performClick();
        ILineDataSet full = line(start(BPChartActivity.class, nextStarted()));
        assertEquals(9, full.getEntryCount());
        assertEquals(line(bp).getYMax(), full.getYMax(), 0);
    }

    @Test
    public void dynamicBloodPressureListChartAndVesselScreening() throws Exception {
        ListView data = dataList(1);
        // The full chart button, tapped before the readings come, does nothing.
        DynamicBPDisplayActivity dyn = startAndTapFirst(DynamicBPDisplayActivity.class, open(data, 4, 0), "全屏查看");
        ListView rows = dyn.findViewById(R.id.bpList);
        waitFor(() -> rows.getCount() == 12);
        // The newest session: readings 30 minutes apart; pressures of 128 and up fill a whole byte.
        BloodPressureRecord first = (BloodPressureRecord) rows.getItemAtPosition(0);
        BloodPressureRecord fourth = (BloodPressureRecord) rows.getItemAtPosition(3);
        assertTrue(texts(rows).startsWith("120/88\n" + first.timeLabel + "\n"));
        assertEquals("140/85", fourth.highPressure + "/" + fourth.lowPressure);
        assertEquals(90 * 60000, fourth.measuredAt.getTime() - first.measuredAt.getTime());
        assertEquals(150, line(dyn).getYMax(), 0);
        ((ViewGroup) rows.getParent()).getChildAt(2).performClick();
        assertEquals(12, line(start(BPChartActivity.class, nextStarted())).getEntryCount());

        // The newest screening is of the arms; an older one of the legs (left side).
        BPScreenDisplayActivity arms = start(BPScreenDisplayActivity.class, open(data, 5, 1));
        waitFor(() -> shows(arms, "上肢血管筛查"));
        assertTrue(shows(arms, "双臂血压差:7mmHg"));
        BPScreenDisplayActivity legs = start(BPScreenDisplayActivity.class, open(data, 5, 3));
        waitFor(() -> shows(legs, "下肢血管筛查\n身体左侧"));
        assertTrue(shows(legs, "踝臂指数:0.960"));
    }
}
