/*
 * Stand-in for the JPush Android SDK (not served by any registry here): a notification that the
 * app asks JPushInterface.addLocalNotification to show.
 */
package cn.jpush.android.data;

public class JPushLocalNotification {
    private long builderId;
    private long notificationId;
    private String title;
    private String content;
    private String extras;

    public void setBuilderId(long builderId) {
        this.builderId = builderId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /** The extras, a JSON string, handed back in NotificationMessage.notificationExtras. */
    public void setExtras(String extras) {
        this.extras = extras;
    }

    public String getExtras() {
        return extras;
    }
}
