/*
 * Tests calls and push messages against the same backend as the other screen tests, using
 * BackendTest's login, wait and start helpers. Each message arrives through push(), which
 * broadcasts it as the push service would and runs the main looper, so the receiver's handling has
 * finished when push() returns. foreground() sets what Android reports about the app's process.
 * The receiver reads that report, and its choice shows in the tests: a call push opens the call
 * screen, or it only raises a notification. notification() and open() read and tap what the
 * receiver posted. The receiver's static fields (handler, main activity, notification ids, badge
 * count, call state) outlive each test, so tests compare counters against values read at their
 * start.
 */
package net.zenvevan.iCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import io.agora.rtc.IRtcEngineEventHandler;
import net.zenvevan.iCare.push.MyJPushMessageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 15-17: calls with a member, and the push messages. */
public class CallPushTest extends BackendTest {
    /**
     * The call push used to ring. The tests below follow it with a type 22 push, which cancels the
     * ringing call. Its channel is the one the answered call is expected to join.
     */
    static final String CALL = "{\"type\":20,\"memberId\":1,\"memberName\":\"王芳\",\"channelName\":\"icare_7001\","
            + "\"accessToken\":\"t\",\"uid\":1,\"callId\":7001}";
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Granted so the call screen can use the microphone; callTheMember later denies it to take
        // the refusal path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The device's sounds play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Run before each test as well, so state left by an earlier test class is cleared too.
        noScreens();
    }

    /** The receiver and Robolectric's process list keep their state from test to test. */
    @After
    public void noScreens() {
        MyJPushMessageReceiver.setHandler(null);
        MyJPushMessageReceiver.setMainActivity(null);
        // An empty process list means the app does not count as in the foreground.
        foreground(false);
    }

    /** A push message from the push service. */
    void push(String extra) {
        // The intent is delivered to the app's registered receivers. Idling the looper then runs
        // them and any work they post.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").putExtra("cn.jpush.android.EXTRA", extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Android reports of the app's process. */
    void foreground(boolean in) {
        // The process is reported as foreground when it is listed. Passing false leaves it out.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(in ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** The view showing a text or labelled so. */
    static View find(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Content descriptions count as well, so buttons labelled only by a description are found.
        // If nothing matches, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    static Object field(Object of, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass is not found.
        Field field = of.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    /** Taps OK on the dialog shown, which must say the message. */
    static void ok(Activity on, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(on.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK on these dialogs must finish the screen.
        assertTrue(on.isFinishing());
    }

    /** "title：text" of a notification shown, the app's name left out. */
    String notification(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // The app's name is cut out. A notification titled with it alone therefore reads "：text",
        // as the missed-call check below expects.
        return (n.extras.getCharSequence(Notification.EXTRA_TITLE) + "：" + n.extras.getCharSequence(Notification.EXTRA_TEXT))
                .replace(app.getString(R.string.zenvevan), "");
    }

    /** The user taps a notification. */
    void open(int id) throws Exception {
        // Fires the notification's pending intent as a tap would; the idle lets the activity start
        // it causes be recorded.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callTheMember() throws Exception {
        // Logs in, opens help task 101 and builds its chat.
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, ChatTest.chatIntent()).setup();
        chat.get().onOptionsItemSelected(new RoboMenuItem(R.id.call_action));
        Intent call = nextStarted();
        // Paused, as Android pauses the chat when the call screen covers it.
        chat.pause();
        ActivityController<PhoneActivity> calling = Robolectric.buildActivity(PhoneActivity.class, call).setup().visible();
        PhoneActivity phone = calling.get();
        assertEquals("正在等待对方接听…\n", texts(phone.findViewById(R.id.callFrom)));
        assertEquals(View.GONE, phone.findViewById(R.id.toolPanel).getVisibility());
        Object engine = field(phone, "rtcEngine");
        assertTrue(((String) field(engine, "channel")).startsWith("icare_"));

        // The member joins the channel.
        ((IRtcEngineEventHandler) field(phone, "rtcEventHandler")).onUserJoined(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已接通\n", texts(phone.findViewById(R.id.callFrom)));
        find(phone, "静音").performClick();
        find(phone, "免提").performClick();
        assertEquals(true, field(engine, "localAudioMuted"));
        assertEquals(true, field(engine, "speakerphone"));
        find(phone, "静音").performClick();
        assertEquals(false, field(engine, "localAudioMuted"));

        find(phone, "挂断").performClick();
        assertTrue(phone.isFinishing());
        // The chat shows again before the call's screen is gone, and takes its member's messages.
        chat.resume();
        calling.pause().stop().destroy();
        int id = MyJPushMessageReceiver.notificationId;
        push("{\"type\":2,\"memberId\":1,\"sessionId\":101,\"msg\":\"王芳：好的\"}");
        // The message went to the open chat, so no notification used up an id.
        assertEquals(id, MyJPushMessageReceiver.notificationId);

        // The doctor calls again and refuses the microphone: mute and speaker still answer, and hang up ends it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        chat.get().onOptionsItemSelected(new RoboMenuItem(R.id.call_action));
        PhoneActivity denied = start(PhoneActivity.class, nextStarted());
        // The screen asked with request code 26; the denial is fed back on that code.
        assertEquals(26, shadowOf(denied).getLastRequestedPermission().requestCode);
        denied.onRequestPermissionsResult(26, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        find(denied, "静音").performClick();
        find(denied, "免提").performClick();
        find(denied, "挂断").performClick();
        assertTrue(denied.isFinishing());
    }

    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        start(MainActivity.class, logIn(DOCTOR, PASSWORD));
        // In the foreground the call push starts the call screen; in pushesWhileTheAppIsNotRunning
        // it becomes a notification.
        foreground(true);
        push(CALL);
        PhoneActivity phone = start(PhoneActivity.class, nextStarted());
        assertEquals("王芳 来电\n", texts(phone.findViewById(R.id.callFrom)));
        assertEquals(View.INVISIBLE, phone.findViewById(R.id.phone_op_panel).getVisibility());
        // The ringtone plays while the call is not yet answered.
        assertTrue(((MediaPlayer) field(phone, "mediaPlayer")).isPlaying());

        find(phone, "接听").performClick();
        // Answering stops the ringtone and clears the player field.
        assertNull(field(phone, "mediaPlayer"));
        assertEquals(View.GONE, phone.findViewById(R.id.toolPanel).getVisibility());
        assertEquals(View.VISIBLE, phone.findViewById(R.id.phone_op_panel).getVisibility());
        assertEquals("icare_7001", field(field(phone, "rtcEngine"), "channel"));
    }

    @Test
    public void incomingCallRejectedCancelledOrOver() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, logIn(DOCTOR, PASSWORD)).setup();
        foreground(true);
        push(CALL);
        PhoneActivity phone = start(PhoneActivity.class, nextStarted());
        find(phone, "拒绝").performClick();
        assertTrue(phone.isFinishing());

        // The call rejected is over for the server: answering it again ends the screen.
        push(CALL);
        PhoneActivity again = start(PhoneActivity.class, nextStarted());
        find(again, "接听").performClick();
        // The server's answer comes back asynchronously, so the test waits for its dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ok(again, R.string.otherEndHangup);

        // The caller cancels while it rings.
        push(CALL);
        PhoneActivity ringing = start(PhoneActivity.class, nextStarted());
        push("{\"type\":22}");
        ok(ringing, R.string.peerCancelledCall);

        // The doctor leaves a ringing call with Back and opens a screen that takes no pushes; then the caller cancels.
        push(CALL);
        // Not made visible: the doctor leaves it with Back before it is shown.
        ActivityController<PhoneActivity> left = Robolectric.buildActivity(PhoneActivity.class, nextStarted()).setup();
        left.get().onBackPressed();
        // Ends with main paused, so no screen is left resumed to take the cancel push.
        main.pause().resume().pause();
        left.pause().stop().destroy();
        push("{\"type\":22}");
        // With no screen to take it, the cancel is kept only in the receiver's call state.
        assertEquals(MyJPushMessageReceiver.CallState.CANCELLED, MyJPushMessageReceiver.callState);
    }

    @Test
    public void pushesShowNotificationsAndOpenTheirScreens() throws Exception {
        start(MainActivity.class, logIn(DOCTOR, PASSWORD));
        // Read first, since earlier tests may have moved these static counters.
        int id = MyJPushMessageReceiver.notificationId, badge = MyJPushMessageReceiver.badgeCount;
        push("{\"type\":2,\"memberId\":1,\"sessionId\":101,\"msg\":\"王芳：好的\"}");
        push("{\"type\":3}");
        push("{\"type\":4,\"level\":1,\"msg\":\"王芳 心率过快\"}");
        push("{\"type\":5,\"status\":1,\"msg\":\"李医生\"}");
        push("{\"type\":6,\"msg\":\"系统维护\"}");
        // Each of the five pushes takes the next notification id in order, and each adds one to
        // the badge.
        assertEquals("新消息：王芳：好的", notification(id));
        assertEquals("新报告：您有了新报告，请打开查看", notification(id + 1));
        assertEquals("红色预警：王芳 心率过快", notification(id + 2));
        assertEquals("战友开始工作通知：李医生", notification(id + 3));
        assertEquals("通知：系统维护", notification(id + 4));
        assertEquals(badge + 5, MyJPushMessageReceiver.badgeCount);

        // The to-do list open takes new tasks itself.
        push("{\"type\":1,\"memberId\":2,\"id\":102,\"msg\":\"新任务\"}");
        // With the main screen open, the type 1 push raises no notification, so the id stays at id
        // + 5.
        assertEquals(id + 5, MyJPushMessageReceiver.notificationId);

        // Opening the message's notification opens the chat.
        open(id);
        Intent chat = nextStarted();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(101, chat.getIntExtra("taskId", 0));
        // Opening from a notification resets the badge count to zero.
        assertEquals(0, MyJPushMessageReceiver.badgeCount);
    }

    @Test
    public void pushesWhileTheAppIsNotRunning() throws Exception {
        int id = MyJPushMessageReceiver.notificationId;
        push("{\"type\":1,\"memberId\":2,\"id\":102,\"msg\":\"李强：血压偏高\"}");
        push("{\"type\":2,\"memberId\":1,\"sessionId\":101,\"msg\":\"王芳：好的\"}");
        assertEquals("新任务：李强：血压偏高", notification(id));
        // A call rings as a notification, and its cancel turns it into a missed call.
        push(CALL);
        // Calls use their own notification id, so the cancel below replaces the ringing one.
        assertEquals("来电：王芳 来电", notification(MyJPushMessageReceiver.callNotificationId));
        push("{\"type\":22}");
        assertEquals("：您有一个未接来电", notification(MyJPushMessageReceiver.callNotificationId));

        // Opened, the message's notification starts the app, which then opens the chat.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("user_name", DOCTOR).putString("password", PASSWORD).commit();
        open(id + 1);
        // The tap starts the splash screen, which starts main, which starts the splash screen once
        // more.
        Robolectric.buildActivity(SplashActivity.class, nextStarted()).setup();
        start(MainActivity.class, nextStarted());
        // the splash screen again, now above the to-do list
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, nextStarted());
        // With this splash screen not the task root, the test expects it to forward the
        // notification's chat intent.
        shadowOf(splash.get()).setIsTaskRoot(false);
        splash.setup();
        Intent chat = nextStarted();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(101, chat.getIntExtra("taskId", 0));
    }
}
