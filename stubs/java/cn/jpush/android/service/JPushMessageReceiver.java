/*
 * Stand-in for the JPush Android SDK (not served by any registry here): the receiver an app
 * extends to hear from the push service. The app declares its subclass in the manifest:
 *
 *   <receiver android:name=".push.MyJPushMessageReceiver" android:exported="false">
 *       <intent-filter>
 *           <action android:name="cn.jpush.android.intent.RECEIVE_MESSAGE" />
 *           <category android:name="PACKAGE_NAME" />
 *       </intent-filter>
 *   </receiver>
 *
 * Broadcasts it handles (onReceive):
 * - action "cn.jpush.android.intent.RECEIVE_MESSAGE": a custom message, with String extras
 *   "cn.jpush.android.MESSAGE" (CustomMessage.message) and "cn.jpush.android.EXTRA"
 *   (CustomMessage.extra, "" when absent); calls onMessage.
 * - action "cn.jpush.android.intent.NOTIFICATION_OPENED" (sent explicitly by the notifications
 *   of JPushInterface.addLocalNotification when tapped): int extra
 *   "cn.jpush.android.NOTIFICATION_ID", String extras "cn.jpush.android.NOTIFICATION_CONTENT_TITLE",
 *   "cn.jpush.android.ALERT" (content) and "cn.jpush.android.EXTRA"; calls onNotifyMessageOpened.
 * Tag results are not broadcast: JPushInterface calls onTagOperatorResult on a new instance of
 * the declared subclass, on the main thread.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (JPushInterface.ACTION_RECEIVE_MESSAGE.equals(action)) {
            CustomMessage message = new CustomMessage();
            message.message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
            String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
            message.extra = extra == null ? "" : extra;
            onMessage(context, message);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
            NotificationMessage message = new NotificationMessage();
            message.notificationId = intent.getIntExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 0);
            message.notificationTitle =
                    intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE);
            message.notificationContent = intent.getStringExtra(JPushInterface.EXTRA_ALERT);
            message.notificationExtras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
            onNotifyMessageOpened(context, message);
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
