/*
 * Stand-in for the JPush Android SDK (not served by any registry here): a custom (pass-through)
 * message, handed to JPushMessageReceiver.onMessage. extra is never null ("" when the push had
 * none).
 */
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
    public String extra = "";

    @Override
    public String toString() {
        return "CustomMessage{message='" + message + "', extra='" + extra + "'}";
    }
}
