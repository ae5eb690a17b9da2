/*
 * Stand-in for the JPush Android SDK (not served by any registry here): the push service as the
 * app sees it. No server is reached: pushes come in as broadcasts to the app's receiver (see
 * JPushMessageReceiver for the manifest entry and the extras).
 *
 * setTags and deleteTags answer as the service would: they find the app's JPushMessageReceiver
 * subclass declared for action "cn.jpush.android.intent.RECEIVE_MESSAGE" in the app's own
 * package, and post onTagOperatorResult(context, result) to it on the main thread, so the result
 * always arrives after the call has returned. The result carries the sequence and the tags given
 * and error code 0, or 6001 for a null or empty tag set, or 6005 for a null or empty tag, or
 * 6002 (timeout) while the plain switch offline is set, which only tests set.
 *
 * addLocalNotification shows a real notification (channel "jpush_local" on API 26+) with the
 * title and content given; tapping it broadcasts "cn.jpush.android.intent.NOTIFICATION_OPENED"
 * to the receiver, which calls onNotifyMessageOpened with the notification's extras.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.service.JPushMessageReceiver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JPushInterface {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String ACTION_NOTIFICATION_OPENED =
            "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE =
            "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

    private static final String TAG = "JPushInterface";
    private static final String CHANNEL_ID = "jpush_local";
    private static final int ERROR_INVALID_SETTING = 6001;
    private static final int ERROR_TIMEOUT = 6002;
    private static final int ERROR_INVALID_TAG = 6005;

    /** Set only by tests: the service cannot reach its server, so tag calls time out. */
    public static boolean offline;

    private interface ReceiverCall {
        void deliver(JPushMessageReceiver receiver, Context context);
    }

    public static void init(Context context) {
        createChannel(appContext(context));
    }

    /** The real service counts sessions here; nothing to do without it. */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        reportTags(context, sequence, tags);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        reportTags(context, sequence, tags);
    }

    public static void addLocalNotification(Context context, JPushLocalNotification notification) {
        Context app = appContext(context);
        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        createChannel(app);
        int id = (int) notification.getNotificationId();
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(app, CHANNEL_ID)
                : new Notification.Builder(app);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getContent())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < 26) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        String receiver = findReceiver(app);
        if (receiver != null) {
            Intent open = new Intent(ACTION_NOTIFICATION_OPENED);
            open.setClassName(app, receiver);
            open.putExtra(EXTRA_NOTIFICATION_ID, id);
            open.putExtra(EXTRA_NOTIFICATION_TITLE, notification.getTitle());
            open.putExtra(EXTRA_ALERT, notification.getContent());
            open.putExtra(EXTRA_EXTRA, notification.getExtras());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getBroadcast(app, id, open, flags));
        }
        manager.notify(id, builder.build());
    }

    private static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    private static void createChannel(Context app) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private static void reportTags(Context context, int sequence, Set<String> tags) {
        int errorCode = offline ? ERROR_TIMEOUT : 0;
        if (tags == null || tags.isEmpty()) {
            errorCode = ERROR_INVALID_SETTING;
        } else {
            for (String tag : tags) {
                if (tag == null || tag.isEmpty()) {
                    errorCode = ERROR_INVALID_TAG;
                }
            }
        }
        Set<String> copy = tags == null ? null : new HashSet<>(tags);
        final JPushMessage result = new JPushMessage(sequence, errorCode, copy, null);
        postToReceiver(context, new ReceiverCall() {
            @Override
            public void deliver(JPushMessageReceiver receiver, Context context) {
                receiver.onTagOperatorResult(context, result);
            }
        });
    }

    /** The class name of the app's receiver for ACTION_RECEIVE_MESSAGE, or null. */
    private static String findReceiver(Context app) {
        Intent query = new Intent(ACTION_RECEIVE_MESSAGE);
        query.setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(query, 0);
        if (found != null) {
            for (ResolveInfo info : found) {
                ActivityInfo receiver = info.activityInfo;
                if (receiver != null && app.getPackageName().equals(receiver.packageName)) {
                    return receiver.name;
                }
            }
        }
        Log.w(TAG, "no receiver declared for " + ACTION_RECEIVE_MESSAGE);
        return null;
    }

    private static void postToReceiver(Context context, final ReceiverCall call) {
        final Context app = appContext(context);
        String name = findReceiver(app);
        if (name == null) {
            return;
        }
        final JPushMessageReceiver receiver;
        try {
            receiver = (JPushMessageReceiver) Class.forName(name, true, app.getClassLoader())
                    .newInstance();
        } catch (Exception e) {
            Log.w(TAG, "cannot create receiver " + name + ": " + e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                call.deliver(receiver, app);
            }
        });
    }
}
