/*
 * Receives JPush callbacks and turns each pushed JSON payload, keyed by its type field, into
 * in-app handling, a local notification or an activity launch. onMessage routes incoming calls
 * (20) and call cancels (22) through callState, offers the remaining payloads to the registered
 * PushHandler, and otherwise posts a local notification and raises the launcher badge. Tapping a
 * notification reaches onNotifyMessageOpened, which clears the badge and passes the same payload
 * on. The handler, fallback activity, call state, badge and id counter are static and shared by
 * every receiver instance.
 */
package net.zenvevan.iCare.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.service.JPushMessageReceiver;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.Iterator;
import java.util.List;

import net.zenvevan.iCare.MainActivity;
import net.zenvevan.iCare.MessageActivity;
import net.zenvevan.iCare.PhoneActivity;
import net.zenvevan.iCare.R;
import net.zenvevan.iCare.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJPushMessageReceiver extends JPushMessageReceiver {
    private static final String TAG = "MyJPushMsgRcvr";
    /**
     * Set through setHandler. handleNotification casts it to Activity, so a registered handler is
     * expected to be one.
     */
    private static PushHandler handler = null;
    private static Activity mainActivity = null;

    /**
     * Next id for ordinary local notifications. showLocalNotification advances it on every call,
     * so these notifications never replace one another.
     */
    public static int notificationId = 1111111;
    /**
     * The incoming-call and cancel notifications share this id, so a cancel replaces the ringing
     * notification with a missed-call one.
     */
    public static int callNotificationId = 222222;
    public enum CallState {
        IDLE,
        NOTIFIED,
        OPENED,
        ANSWERED,
        CANCELLED,
    }
    /**
     * Null until a call push arrives. It becomes NOTIFIED when a call notification is posted,
     * OPENED when the call screen starts or the notification is tapped, and CANCELLED on a cancel
     * push.
     */
    public static CallState callState;

    /**
     * Count shown on the launcher icon. Each notification posted at the end of onMessage adds one,
     * and opening any notification resets it to 0.
     */
    public static int badgeCount = 0;

    /**
     * NEW_TASK is needed because the context may not be an Activity, as with the receiver's own
     * context. The payload travels as the startOption extra.
     */
    private static void startSplash(Context context, String startOption) {
        Log.d(TAG, "start splash");
        Intent splashIntent = new Intent(context, SplashActivity.class);
        splashIntent.putExtra("startOption", startOption);
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(splashIntent);
    }

    /**
     * Returns true only if a running process with the given name has foreground importance; a null
     * process list counts as background.
     */
    private boolean isAppInForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        Iterator<ActivityManager.RunningAppProcessInfo> i = processes.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = i.next();
            if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    public static void setHandler(PushHandler pushHandler) {
        handler = pushHandler;
    }
    public static PushHandler getHandler() {
        return handler;
    }
    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    /**
     * Picks the launching activity: the handler, else mainActivity, else the splash screen, which
     * gets the payload. Type 1 then opens MainActivity, 2 opens MessageActivity and 20 opens
     * PhoneActivity; for example {type:2, memberId:5, sessionId:9} opens MessageActivity with
     * memberId 5 and taskId 9. A missing key is logged and starts nothing.
     */
    public static void handleNotification(Context context, String extra) {
        Log.d(TAG, "handleNotification: entered");
        Activity activity;
        if (handler != null) {
            activity = (Activity) handler;
        } else {
            activity = mainActivity;
            if (activity == null) {
                startSplash(context, extra);
                return;
            }
            Log.d(TAG, "handleNotification: Use mainActivity as context");
        }

        try {
            JSONObject intentData = new JSONObject(extra);
            Intent intent = null;
            switch (intentData.getInt("type")) {
                case 1:
                    intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("memberId",intentData.getInt("memberId"));
                    intent.putExtra("id", intentData.getInt("id"));
                    break;
                case 2: {
                    intent = new Intent(activity, MessageActivity.class);
                    intent.putExtra("memberId", intentData.getInt("memberId"));
                    intent.putExtra("taskId", intentData.getInt("sessionId"));
                    // SINGLE_TOP hands the intent to a MessageActivity already on top instead of
                    // stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    break;
                }
                case 20: {
                    intent = new Intent(activity, PhoneActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("memberId", intentData.getInt("memberId"));
                    intent.putExtra("memberName", intentData.getString("memberName"));
                    intent.putExtra("channelName", intentData.getString("channelName"));
                    intent.putExtra("accessToken", intentData.getString("accessToken"));
                    intent.putExtra("uid", intentData.getInt("uid"));
                    intent.putExtra("callId", intentData.getInt("callId"));
                    break;
                }
            }

            if (intent == null) {
                return;
            }

            activity.startActivity(intent);
        } catch (JSONException e) {
            Log.w(TAG, "bundle excpetion:" + e.toString());
        }
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        String message = "alias set ";
        if (jPushMessage.getErrorCode() == 0) {
            if (jPushMessage.getAlias() != null) {
                // A success counts only while MainActivity.loggedOff is 0 when the result arrives;
                // tag results follow the same rule.
                MainActivity.pushTagSucceeded = MainActivity.loggedOff == 0;

                message += "successfully with alias=" + jPushMessage.getAlias() + ", seq=" + jPushMessage.getSequence();
            } else {
                message = "operation successfully " + jPushMessage.toString();
            }
        } else {
            message += "failed. Error code=" + jPushMessage.getErrorCode();
        }

        Log.d("PushMsg", message);
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);

        String message = "tag set ";
        if (jPushMessage.getErrorCode() == 0) {
            MainActivity.pushTagSucceeded = MainActivity.loggedOff == 0;
            message += "successfully";
        } else {
            message += "failed. Error code=" + jPushMessage.getErrorCode();
        }

        Log.d("PushMsg", message);
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        boolean appOnForeground = isAppInForeground(context, "net.zenvevan.iCare");
        Log.d(TAG, "app on foreground=" + appOnForeground);
        String msg = customMessage.extra;
        // Prefers the extras and falls back to the message text when the extras are empty.
        if (msg.isEmpty() && customMessage.message != null) {
            msg = customMessage.message;
        }
        Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + msg);
        //事件类型 1:新任务 2:新消息 3:新报告 4:预警 5:战友工作状态 6:通知 20:来电 22:取消来电
        int type;
        // A payload that is not JSON or has no type is dropped after its stack trace is printed.
        try {
            JSONObject intentData = new JSONObject(msg);
            type = intentData.getInt("type");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // A cancel never reaches the general handler or the badge. A call notification still
        // showing is replaced with a missed-call notice. An opened call screen gets the cancel
        // only through a foreground handler of type 21.
        if (type == 22) {  // Cancel
            if (callState == CallState.NOTIFIED) {
                Log.d(TAG, "Cancel call notification");
                showLocalNotification(context, msg);
            } else if (callState == CallState.OPENED) {
                if (appOnForeground && handler != null && handler.getType() == 21) {
                    Log.d(TAG, "Cancel pending call");
                    handler.handleMessage(msg);
                }
            }
            callState = CallState.CANCELLED;
            return;
        } else if (type == 20) {
            // With the app in the foreground, an incoming call opens the call screen at once and
            // bypasses the handler.
            if (appOnForeground) {
                callState = CallState.OPENED;
                handleNotification(context, msg);
                return;
            }
        }

        // The handler gets the payload first. If it consumes it, only the default notification
        // sound plays, with no notification and no badge change.
        if (handler != null) {
            Log.d(TAG, "handle push message in handler");
            if (handler.handleMessage(msg)) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
                r.play();
                return;
            }
        }

        // Android 10 and later limit starting activities from the background, so only older
        // versions open the call screen directly here; newer ones fall through to a notification.
        if (type == 20 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            callState = CallState.OPENED;
            handleNotification(context, msg);
            return;
        }

        showLocalNotification(context, msg);
        ShortcutBadger.applyCount(context, ++badgeCount);
    }

    /**
     * The title starts from the app-name string and gains a suffix for the type; the content comes
     * from the payload. When PushFilter.shouldFilter returns true, parsing is skipped and the
     * notification still goes out with the bare title and empty content.
     */
    public void showLocalNotification(Context context, String extra) {
        String content = null;
        String title = context.getString(R.string.zenvevan);
        // Taken before the type is known. Call types swap in callNotificationId, but the counter
        // has already advanced.
        int id = notificationId++;

        if (!PushFilter.shouldFilter(extra)) {
            Log.d("Receiver", "extra=" + extra );
            try {
                JSONObject intentData = new JSONObject(extra);
                int type = intentData.getInt("type");
                switch (type) {
                    case 1: // 任务
                        title += "新任务";
                        content = intentData.getString("msg");
                        break;
                    case 2: // 新消息
                        title += "新消息";
                        content = intentData.getString("msg");
                        break;
                    case 3: // 新报告
                        title += "新报告";
                        content = "您有了新报告，请打开查看";
                        break;
                    case 4: // 预警
                        title += (intentData.getInt("level") == 1 ? "红色" : "橙色") + "预警";
                        content = intentData.getString("msg");
                        break;
                    case 5: // 战友工作状态，继续执行 case 6
                        // Status 0 means stopped and anything else means started. Falling through,
                        // case 6 then appends the notice suffix and reads msg.
                        title += "战友" + (intentData.getInt("status") == 0 ? "停止" : "开始") + "工作";
                    case 6: // 通知
                        content = intentData.getString("msg");
                        title += "通知";
                        break;
                    case 20:
                        content = context.getString(R.string.callFrom, intentData.getString("memberName"));
                        title = context.getString(R.string.zenvevanPhoneCall);
                        id = callNotificationId;
                        // Marking NOTIFIED lets a later cancel replace this notification with the
                        // missed-call notice.
                        callState = CallState.NOTIFIED;
                        break;
                    case 22:
                        // Keeps the plain app-name title and reuses the call id, so it replaces
                        // the ringing notification.
                        content = context.getString(R.string.missed_call);
                        id = callNotificationId;
                        break;
                    default: {
                        // An unknown type posts nothing, though the id counter has already moved
                        // on.
                        Log.e(TAG, "Invalid type" + type);
                        return;
                    }
                }
            } catch (JSONException e) {
                // On a decode error the notification is still posted, with whatever title and
                // content were set before the error.
                Log.e(TAG, "error decoding extras:" + e.toString());
            }
        }

        JPushLocalNotification ln = new JPushLocalNotification();
        ln.setBuilderId(0);
        ln.setContent(content == null ? "" : content);
        ln.setTitle(title);
        ln.setNotificationId(id);
        ln.setExtras(extra);
        JPushInterface.addLocalNotification(context, ln);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
        badgeCount = 0;
        ShortcutBadger.applyCount(context, 0);

        String extra = message.notificationExtras;
        try {
            JSONObject json = new JSONObject(extra);
            // Tapping a call notification marks OPENED, so a later cancel takes the handler path.
            // Payloads that fail to parse still continue below.
            if (json.getInt("type") == 20) {
                callState = CallState.OPENED;
            }
        } catch (JSONException e) {
        }

        if (handler != null) {
            if (handler.handleMessage(extra)) {
                return;
            }
        }

        // If no handler consumed the payload, mainActivity serves as the launching context when
        // set; otherwise the splash screen receives the payload.
        if (mainActivity != null) {
            handleNotification(mainActivity, extra);
        } else {
            startSplash(context, extra);
        }
    }
}
