/*
 * Exercises the home to-do list and the done list against the test backend. It covers paging,
 * deadline texts, pull-to-refresh, push messages, the working switch, opening each kind of task,
 * and the rules for finishing, quitting and tasks taken by another group member. Other devices are
 * played by other, which logs in over plain HTTP with its own cookie and keeps the app's cookie
 * store out of it, so the app's session is untouched. Every test starts with home because rows
 * only open while working. Results of task screens reach the list through receiveResult, and that
 * is how rows are removed or kept.
 */
package net.zenvevan.iCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class TaskTest extends BackendTest {
    /** The to-do list after log-in, loaded, with the working state switched on as the menu is built. */
    private MainActivity home() throws Exception {
        // Logging in and starting the home screen also builds its menu, which turns the working
        // state on.
        final MainActivity main = start(MainActivity.class, logIn(DOCTOR, PASSWORD));
        waitFor(() -> main.adapter != null && main.workingMenuItem != null
                && shadowOf(main.workingMenuItem.getIcon()).getCreatedFromResId() == R.mipmap.doctor_working);
        return main;
    }

    private static int count(PatientListActivity list) {
        // Counts the rows loaded so far, not the total the server holds.
        return list.adapter.getCount();
    }

    private static Set<Integer> ids(PatientListActivity list) {
        // A set shows whether paging repeated a task: its size equals the row count only when
        // every id is unique.
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < count(list); i++) {
            ids.add(list.adapter.getItem(i).getId());
        }
        return ids;
    }

    /** The user taps the row of this task. */
    private static void tap(PatientListActivity list, int taskId) {
        // Searches the loaded rows for the id and fails the test if none matches.
        for (int i = 0; i < count(list); i++) {
            if (list.adapter.getItem(i).getId() == taskId) {
                list.listView.setSelection(i);
                // Idling the main looper lets the list lay out after the selection, so the child
                // view exists before it is read.
                shadowOf(Looper.getMainLooper()).idle();
                // Child views are indexed from the first visible position. With row 22 selected
                // and position 20 first visible, child 2 is clicked.
                View row = list.listView.getChildAt(i - list.listView.getFirstVisiblePosition());
                list.listView.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row for task " + taskId);
    }

    /** The user pulls the list down: the refresh layout calls its listener. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private mListener field with no getter.
        // Reflection reads it and calls onRefresh as a pull would, with no gesture or animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Another device of the group (phone) sets a task's state; returns the server's answer. */
    private static JSONObject other(String phone, int taskId, int status) throws Exception {
        CookieHandler app = CookieHandler.getDefault();
        // Removing the app's CookieHandler keeps both requests from sending or storing the app's
        // cookies.
        CookieHandler.setDefault(null);
        try {
            String base = System.getProperty("icare.server");
            HttpURLConnection login = (HttpURLConnection) new URL(base + "login.php?action=login&type=10&userId="
                    + phone + "&password=" + PASSWORD).openConnection();
            // Only the name=value part of the first Set-Cookie header is kept, and it is sent by
            // hand with the task call.
            String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
            HttpURLConnection call = (HttpURLConnection) new URL(base + "task.php?action=task_state&id=" + taskId
                    + "&status=" + status).openConnection();
            call.setRequestProperty("Cookie", cookie);
            // The \A delimiter makes Scanner return the whole body as one token, which is parsed
            // as the server's JSON answer.
            return new JSONObject(new Scanner(call.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } finally {
            // Restores the app's handler even when a request fails, so later app requests keep
            // their session.
            CookieHandler.setDefault(app);
        }
    }

    /** A due time of a later day, as the server holds it. */
    private static String at(int days, String time) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // The time is quoted into the pattern as text, which works because digits and colons are
        // not pattern letters. For example, 1 and 09:00:00 give tomorrow's date followed by
        // 09:00:00.
        return new SimpleDateFormat("yyyy-MM-dd " + time).format(c.getTime());
    }

    @Test
    public void todoListShowsDeadlinesPagesAndRefreshes() throws Exception {
        JSONObject data = data();
        JSONArray rows = data.getJSONObject("tasks").getJSONArray("rows");
        // Column 5 of task rows 3, 4 and 6 gets due times 1, 2 and 5 days ahead, which the texts
        // checked below show.
        rows.getJSONArray(3).put(5, at(1, "09:00:00"));
        rows.getJSONArray(4).put(5, at(2, "12:30:00"));
        rows.getJSONArray(6).put(5, at(5, "10:00:00"));
        serve(data);

        MainActivity main = home();
        assertEquals(20, count(main));
        // Scrolling to the end loads the last 4 rows, each task once.
        main.listView.setSelection(19);
        waitFor(() -> count(main) == 24);
        // 24 ids for 24 rows means the second page repeated no task.
        assertEquals(24, ids(main).size());

        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < count(main); i++) {
            // Every row is built with no recycled view, so all 24 texts are collected whether
            // visible or not.
            shown.append(texts(main.adapter.getView(i, null, main.listView)));
        }
        TextView overdue = main.adapter.getView(0, null, main.listView).findViewById(R.id.deadline);
        // Accepting 45 or 46 minutes keeps a minute boundary that passes during the test from
        // failing it. Overdue text is opaque red, 0xFFFF0000.
        assertTrue(overdue.getText().toString().matches("已过4[56]分钟"));
        assertEquals(0xFFFF0000, overdue.getCurrentTextColor());
        // On failure each assertion prints every row's text.
        assertTrue(shown.toString(), shown.indexOf("明天 上午 9点\n") >= 0);
        assertTrue(shown.toString(), shown.indexOf("后天 中午12点\n") >= 0);
        assertTrue(shown.toString(), shown.indexOf("三日后\n") >= 0);

        // Another doctor of the group takes task 102: a pull reloads the first page without it.
        assertTrue(other("13800000011", 102, 2).getBoolean("success"));
        // The pull reloads the first page only, so the count drops from 24 to 20 and task 102, now
        // taken, is missing.
        pull(main.refreshLayout);
        waitFor(() -> count(main) == 20 && !ids(main).contains(102));

        // He quits it, and a new-task push (type 1) brings it back.
        assertTrue(other("13800000011", 102, 1).getBoolean("success"));
        // The device's notification sound, which the app plays for a push it handles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The broadcast names the push action and the app's package, and its extra carries JSON
        // with type 1.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("cn.jpush.android.EXTRA", "{\"type\":1}"));
        // The push makes the list reload, and 102 is back because its quit made it free.
        waitFor(() -> ids(main).contains(102));
    }

    @Test
    public void tasksOpenOnlyWhileWorking() throws Exception {
        MainActivity main = home();
        // Selecting the working item switches the state. The change to the doctor_unwork icon
        // marks it as done.
        main.onOptionsItemSelected(main.workingMenuItem);
        waitFor(() -> shadowOf(main.workingMenuItem.getIcon()).getCreatedFromResId() == R.mipmap.doctor_unwork);
        // A tap while not working shows the not_working toast.
        tap(main, 102);
        assertEquals(main.getString(R.string.not_working), ShadowToast.getTextOfLatestToast());

        main.onOptionsItemSelected(main.workingMenuItem);
        // The working icon returns before 101 is tapped, so the tap is handled while working.
        waitFor(() -> shadowOf(main.workingMenuItem.getIcon()).getCreatedFromResId() == R.mipmap.doctor_working);
        tap(main, 101);
        // Only the task tapped while working opens.
        Intent opened = nextStarted();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(101, opened.getIntExtra("taskId", 0));
    }

    @Test
    public void openingTasks() throws Exception {
        MainActivity main = home();
        tap(main, 101);
        Intent chat = nextStarted();
        // A chat task opens the message screen with its member id and task id.
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(1, chat.getIntExtra("memberId", 0));
        assertEquals(101, chat.getIntExtra("taskId", 0));

        tap(main, 103);
        Intent ekg = nextStarted();
        assertEquals(ReportActivity.class.getName(), ekg.getComponent().getClassName());
        // An EKG report task opens the report screen, whose served findings appear once it is
        // built.
        assertTrue(texts(start(ReportActivity.class, ekg).getWindow().getDecorView()).contains("偶发房性早搏"));

        tap(main, 106);
        Intent simple = nextStarted();
        assertEquals(SimpleRptActivity.class.getName(), simple.getComponent().getClassName());
        assertTrue(texts(start(SimpleRptActivity.class, simple).getWindow().getDecorView()).contains("血压略高"));
    }

    @Test
    public void finishingRemovesTheRowAndOffersContact() throws Exception {
        MainActivity main = home();
        tap(main, 106);
        Intent opened = nextStarted();
        SimpleRptActivity report = start(SimpleRptActivity.class, opened);
        // Submitting finishes the report screen. Row 106 is removed only after the result reaches
        // the list, so 20 rows become 19.
        report.onOptionsItemSelected(new RoboMenuItem(R.id.submit_action));
        waitFor(report::isFinishing);
        shadowOf(main).receiveResult(opened, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        assertFalse(ids(main).contains(106));
        assertEquals(19, count(main));

        // "Contact the user?" Yes starts a chat session with the member.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chat = nextStarted();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1 王芳 1", chat.getIntExtra("memberId", 0) + " " + chat.getStringExtra("memberName") + " "
                + chat.getIntExtra("iconIdx", 0));
        assertTrue(chat.getIntExtra("taskId", 0) > 0);
        assertFalse(chat.getBooleanExtra("isTask", true));
    }

    /** A task finished goes to the done list; one quit is free again; one taken by another can't be opened. */
    @Test
    public void taskStateRules() throws Exception {
        MainActivity main = home();
        tap(main, 101);
        Intent opened = nextStarted();
        MessageActivity chat = start(MessageActivity.class, opened);
        // Finishing the chat of task 101 removes its row. The done list later shows it first.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.submit_action));
        waitFor(chat::isFinishing);
        shadowOf(main).receiveResult(opened, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        assertFalse(ids(main).contains(101));

        // Opened by this doctor, another can't take it; quit, it is free for the group again.
        tap(main, 102);
        opened = nextStarted();
        // While this doctor has 102 open, the other member's take is refused with reason 15.
        assertEquals(15, other("13800000011", 102, 2).getInt("reason"));
        chat = start(MessageActivity.class, opened);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.quit_action));
        waitFor(chat::isFinishing);
        // Quitting returns a result that keeps 102 on the list, and the other member can then take
        // it.
        shadowOf(main).receiveResult(opened, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        assertTrue(ids(main).contains(102));
        assertTrue(other("13800000011", 102, 2).getBoolean("success"));

        // Now taken by the other: opening it answers the server's error and opens nothing.
        tap(main, 102);
        // Waiting for the toast makes sure the server's answer has arrived before the check that
        // no screen was started.
        waitFor(() -> main.getString(R.string.task_busy).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.finshed_task_action));
        final DoneTaskActivity done = start(DoneTaskActivity.class, nextStarted());
        waitFor(() -> done.adapter != null);
        // The task finished above leads the done list.
        assertEquals(101, done.adapter.getItem(0).getId());
    }

    @Test
    public void doneListPagesRefreshesAndOpens() throws Exception {
        MainActivity main = home();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.finshed_task_action));
        final DoneTaskActivity done = start(DoneTaskActivity.class, nextStarted());
        waitFor(() -> done.adapter != null);
        assertEquals(20, count(done));
        done.listView.setSelection(19);
        // The done list's first page has 20 rows, and scrolling to the end loads 5 more, all
        // distinct.
        waitFor(() -> count(done) == 25);
        assertEquals(25, ids(done).size());

        // Finished on the doctor's other device: a pull adds it at the top.
        assertTrue(other(DOCTOR, 104, 3).getBoolean("success"));
        pull(done.refreshLayout);
        waitFor(() -> count(done) == 26);
        // The pull raises the count from 25 to 26, with task 104 first.
        assertEquals(104, done.adapter.getItem(0).getId());

        tap(done, 104);
        Intent chat = nextStarted();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        // A done chat task opens the message screen for member 4.
        assertEquals(4, chat.getIntExtra("memberId", 0));
        // The done task's chat is only shown: it has no finish or quit, and back leaves it.
        MessageActivity shown = start(MessageActivity.class, chat);
        // The menu is read from the toolbar, where the message screen puts its actions.
        Menu menu = ((Toolbar) shown.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.submit_action));
        assertNull(menu.findItem(R.id.quit_action));
        shown.onBackPressed();
        assertTrue(shown.isFinishing());
        // A done report task opens the read-only report screen with its task id.
        tap(done, 203);
        Intent report = nextStarted();
        assertEquals(UserReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(203, report.getIntExtra("taskId", 0));
    }

    @Test
    public void drawerAndMenuOpenTheirScreens() throws Exception {
        MainActivity main = home();
        // ids and screens are parallel arrays, and entry i of one must open entry i of the other.
        // Each item is used both as a drawer view and as a toolbar menu item, and each intent is
        // taken before the next action.
        int[] ids = {R.id.my_patients_action, R.id.my_service_action, R.id.finshed_task_action, R.id.trial_action, R.id.my_group_action,
                R.id.my_money_action, R.id.price_action, R.id.my_card_action, R.id.referral_action,
                R.id.my_account_action, R.id.about_action};
        Class<?>[] screens = {MyPatientsActivity.class, MyServiceActivity.class, DoneTaskActivity.class, PatientTrialActivity.class,
                GroupActivity.class, MoneyActivity.class, MyPriceActivity.class, MyCardActivity.class,
                ReferralActivity.class, MyAccountActivity.class, AboutActivity.class};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(main.findViewById(ids[i]).performClick());
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
            assertTrue(main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(ids[i])));
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void pushTagWarnsAfterFailedTriesAndIsDismissed() throws Exception {
        // The flag is static, so it is cleared before home to make the new screen try setting the
        // push tag. Within 70 seconds of simulated time it succeeds and the warning stays hidden.
        MainActivity.pushTagSucceeded = false;
        MainActivity main = home();
        View warning = main.findViewById(R.id.pushFailedWarning);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertTrue(MainActivity.pushTagSucceeded);
        assertEquals(View.GONE, warning.getVisibility());

        MainActivity.pushTagSucceeded = false;
        // With the push service offline every try fails. The warning is still hidden at 40 seconds
        // and shown by 50, and finally brings the service back for later tests.
        JPushInterface.offline = true;
        try {
            main = home();
            warning = main.findViewById(R.id.pushFailedWarning);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            assertEquals(View.GONE, warning.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(View.VISIBLE, warning.getVisibility());
        } finally {
            JPushInterface.offline = false;
        }
        // Tapping the warning dismisses it.
        assertTrue(warning.performClick());
        assertEquals(View.GONE, warning.getVisibility());

        // Logged off while it still tries, the doctor's tag is not set again once the service answers.
        Object tries = CallPushTest.field(main, "pushTagRetries");
        main.drawerLayout.openDrawer(Gravity.LEFT, false);
        assertTrue(click(main.getWindow().getDecorView(), "退出登录"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(tries, CallPushTest.field(main, "pushTagRetries"));
    }
}
