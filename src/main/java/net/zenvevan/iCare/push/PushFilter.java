package net.zenvevan.iCare.push;

public class PushFilter {
    /**
     * True when the extra holds nothing to decode; the notification then shows the plain title
     * with no content.
     */
    public static boolean shouldFilter(String extra) {
        return extra == null || extra.isEmpty();
    }
}
