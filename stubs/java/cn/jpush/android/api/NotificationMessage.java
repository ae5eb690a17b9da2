/*
 * Stand-in for the JPush Android SDK (not served by any registry here): a shown notification,
 * handed to JPushMessageReceiver.onNotifyMessageOpened when the user taps it.
 */
package cn.jpush.android.api;

public class NotificationMessage {
    public int notificationId;
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;

    @Override
    public String toString() {
        return "NotificationMessage{notificationId=" + notificationId
                + ", notificationTitle='" + notificationTitle
                + "', notificationContent='" + notificationContent
                + "', notificationExtras='" + notificationExtras + "'}";
    }
}
