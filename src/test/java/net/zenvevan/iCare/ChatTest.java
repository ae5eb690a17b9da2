package net.zenvevan.iCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import net.zenvevan.iCare.common.PatientTask;
import net.zenvevan.iCare.common.Record;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 13 and 14: the chat with member 1, opened from her help task 101. Pictures are told apart
 * by their width, which Robolectric takes from the file a bitmap is decoded from.
 */
public class ChatTest extends BackendTest {

    /** Logs in and opens a task of a list as the doctor does; returns the chat's intent. */
    static Intent open(ListView tasks, int taskId) throws Exception {
        for (int i = 0; i < tasks.getAdapter().getCount(); i++) {
            if (((PatientTask) tasks.getAdapter().getItem(i)).getId() == taskId) {
                tasks.performItemClick(null, i, 0);
            }
        }
        return nextStarted();
    }

    static Intent chatIntent() throws Exception {
        MainActivity main = start(MainActivity.class, logIn(DOCTOR, PASSWORD));
        ListView tasks = main.findViewById(R.id.patientListView);
        Field working = MainActivity.class.getDeclaredField("working");
        working.setAccessible(true);
        waitFor(() -> tasks.getAdapter() != null && working.getBoolean(main));
        return open(tasks, 101);
    }

    static ListView loaded(Activity chat) throws Exception {
        ListView list = chat.findViewById(R.id.messageList);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** The row of a message as the chat shows it; id 0: the newest. */
    static View row(ListView list, int id) {
        int n = list.getAdapter().getCount();
        for (int i = 0; i < n; i++) {
            if (((Record) list.getAdapter().getItem(i)).getRecordId() == id || id == 0 && i == n - 1) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    /** Holds the record button over two seconds; the microphone records into the file the app names. */
    void holdRecord(View record) throws Exception {
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Files.write(new File(files, "audiorecordtest.3gp").toPath(), "#!AMR\n".getBytes("UTF-8"));
        long t0 = System.nanoTime();
        waitFor(() -> System.nanoTime() - t0 > 2100000000L);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static int width(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void historyFromServerThenCacheOlderAndNewer() throws Exception {
        // 60 messages for member 1, more than the first pages hold, and the newest one with no
        // session, which the chat leaves out
        JSONObject data = data();
        for (int id = 101; id <= 136; id++) {
            data.getJSONObject("messages").getJSONArray("rows").put(new JSONArray("[" + id + ", 1, 101, 0, \"@-1m\", \"第" + id + "条\"]"));
        }
        data.getJSONObject("messages").getJSONArray("rows").put(new JSONArray("[137, 1, null, 0, \"@-1m\", \"第137条\"]"));
        serve(data);

        Intent intent = chatIntent();
        MessageActivity chat = start(MessageActivity.class, intent);
        ListView list = loaded(chat);
        assertEquals("第136条\n", texts(row(list, 0).findViewById(R.id.textPanel)));
        assertNull(row(list, 1));
        // Scrolled to the top, the chat loads an older page, and then it is scrolled back down.
        waitFor(() -> {
            list.setSelection(0);
            return list.getAdapter().getCount() > 20;
        });
        list.setSelection(list.getAdapter().getCount() - 1);

        // Opened again, the chat shows those from its cache at once; scrolled to the top, it loads
        // older pages up to the first message.
        MessageActivity again = start(MessageActivity.class, intent);
        ListView list2 = again.findViewById(R.id.messageList);
        assertTrue(list2.getAdapter().getCount() > 20 && list2.getAdapter().getCount() < 60);
        waitFor(() -> {
            list2.setSelection(0);
            return row(list2, 1) != null;
        });
        assertEquals("医生您好，我最近总觉得心慌。\n", texts(row(list2, 1).findViewById(R.id.textPanel)));
        assertEquals(60, list2.getAdapter().getCount());
        // 15: a voice message of 4 s; 10: a photo of 320x240, shown as its thumbnail
        assertEquals("4\"\n", texts(row(list2, 15).findViewById(R.id.voicePanel)));
        assertEquals(120, width(row(list2, 10).findViewById(R.id.msgIcon)));
        ((EditText) again.findViewById(R.id.inputText)).setText("请明天上午复诊。");
        again.findViewById(R.id.sendButton).performClick();
        waitFor(() -> list2.getAdapter().getCount() == 61);

        // Pulled to refresh, the first screen gets that message.
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(chat.findViewById(R.id.swipeContainer)))
                .onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> texts(row(list, 0)).contains("请明天上午复诊。"));
    }

    @Test
    public void sendTextPhotoAndVoice() throws Exception {
        Intent intent = chatIntent();
        MessageActivity chat = start(MessageActivity.class, intent);
        ListView list = loaded(chat);
        EditText input = chat.findViewById(R.id.inputText);
        input.setText("请按时服药。");
        chat.findViewById(R.id.sendButton).performClick();
        waitFor(() -> texts(row(list, 0)).contains("请按时服药。"));
        assertEquals("", input.getText().toString());

        // A picked photo that can't be read is not sent.
        chat.findViewById(R.id.sendButton).performClick();
        ShadowActivity.IntentForResult gone = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(gone.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(files, "gone.png"))));
        assertEquals("没有空间", ShadowToast.getTextOfLatestToast());

        // With the input empty the button picks a photo: one of 200x100 goes out.
        chat.findViewById(R.id.sendButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        File png = new File(files, "picked.png");
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> row(list, 0).findViewById(R.id.imagePanel).getVisibility() == View.VISIBLE);
        View photo = row(list, 0).findViewById(R.id.msgIcon);
        assertEquals(120, width(photo));
        // Opened full size, it is turned upright.
        photo.performClick();
        assertEquals(100, width(start(ImageActivity.class, nextStarted()).findViewById(R.id.myImage)));

        // A photo of over 10 MB (a motion photo, its video after the picture) goes out whole.
        int sent = list.getAdapter().getCount();
        chat.findViewById(R.id.sendButton).performClick();
        picker = shadowOf(chat).getNextStartedActivityForResult();
        File motion = new File(files, "motion.png");
        Files.copy(png.toPath(), motion.toPath());
        Files.write(motion.toPath(), new byte[10500000], StandardOpenOption.APPEND);
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(motion)));
        waitFor(() -> list.getAdapter().getCount() == sent + 1);
        assertEquals(120, width(row(list, 0).findViewById(R.id.msgIcon)));

        // Voice: held down two seconds, the recording goes out with its length, and just what
        // was recorded reaches the server.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.inputChoice).performClick();
        holdRecord(chat.findViewById(R.id.recording));
        waitFor(() -> texts(row(list, 0)).contains("2\""));
        int voice = ((Record) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getRecordId();
        assertFalse(ShadowToast.showedToast(chat.getString(R.string.inputError)));
        // On a phone without the app's cache, the chat comes from the server.
        new File(files, "zenvevanMsg1.json").delete();
        loaded(start(MessageActivity.class, intent));
        assertEquals(6, new File(files, "zenvevan" + voice + ".3gp").length());
    }

    @Test
    public void playOpenCopyAndQuickMessage() throws Exception {
        MessageActivity chat = start(MessageActivity.class, chatIntent());
        ListView list = loaded(chat);

        // Voice message 15 (4 s) plays, its bar advancing each second.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files + "/zenvevan15.3gp"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        ProgressBar bar = row(list, 15).findViewById(R.id.voiceBar);
        bar.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(2, bar.getProgress());

        // Photo 10 opens full size from the server: 320x240, turned upright.
        row(list, 10).findViewById(R.id.msgIcon).performClick();
        ImageActivity full = start(ImageActivity.class, nextStarted());
        waitFor(() -> ((ImageView) full.findViewById(R.id.myImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals(240, width(full.findViewById(R.id.myImage)));

        // A text is copied from its context menu.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("两周后来医院复查。")) {
                list.showContextMenuForChild(list.getChildAt(i));
            }
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("两周后来医院复查。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A quick message picked lands in the input.
        chat.findViewById(R.id.quick_msg_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        QuickMessageActivity quick = start(QuickMessageActivity.class, pick.intent);
        ((ListView) quick.findViewById(R.id.message_list)).performItemClick(null, 1, 1);
        shadowOf(chat).receiveResult(pick.intent, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
        assertEquals("已收到您的数据，正在查看，请稍候。", ((EditText) chat.findViewById(R.id.inputText)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.quick_msg_button).getVisibility());
    }

    @Test
    public void recordingNeedsPermissionAndTwoSeconds() throws Exception {
        ActivityController<MessageActivity> screen = Robolectric.buildActivity(MessageActivity.class, chatIntent()).setup().visible();
        MessageActivity chat = screen.get();
        ListView list = loaded(chat);
        Object newest = list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        String[] audio = {Manifest.permission.RECORD_AUDIO};

        // Refused, the input stays text.
        chat.findViewById(R.id.inputChoice).performClick();
        chat.onRequestPermissionsResult(12, audio, new int[] {-1});
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(chat.getString(R.string.no_permission), message.getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.inputText).getVisibility());

        // Granted, a recording under two seconds is not sent.
        chat.findViewById(R.id.inputChoice).performClick();
        chat.onRequestPermissionsResult(12, audio, new int[] {0});
        View record = chat.findViewById(R.id.recording);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(chat.getString(R.string.recording_too_short), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(newest, list.getAdapter().getItem(list.getAdapter().getCount() - 1));

        // The next one, started within the minute, records until it is released.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        assertEquals(Color.RED, ((ColorDrawable) record.getBackground()).getColor());
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        // One that the screen leaves while held (a call comes in) is dropped.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        screen.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertEquals(newest, list.getAdapter().getItem(list.getAdapter().getCount() - 1));
    }

    @Test
    public void chatFromADoneTaskStartsASessionFirst() throws Exception {
        MainActivity main = start(MainActivity.class, logIn(DOCTOR, PASSWORD));
        main.findViewById(R.id.finshed_task_action).performClick();
        ListView tasks = start(DoneTaskActivity.class, nextStarted()).findViewById(R.id.patientListView);
        waitFor(() -> tasks.getAdapter() != null);
        Intent intent = open(tasks, 202);
        assertEquals(0, intent.getIntExtra("taskId", 0));
        MessageActivity chat = start(MessageActivity.class, intent);
        ListView list = loaded(chat);
        // A voice message starts it too, and goes out in it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.inputChoice).performClick();
        holdRecord(chat.findViewById(R.id.recording));
        waitFor(() -> texts(row(list, 0)).contains("2\""));
        assertTrue(((Record) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getSessionId() > 0);
        chat.findViewById(R.id.inputChoice).performClick();
        ((EditText) chat.findViewById(R.id.inputText)).setText("最近血压怎么样？");
        chat.findViewById(R.id.sendButton).performClick();
        waitFor(() -> texts(row(list, 0)).contains("最近血压怎么样？"));
    }
}
