package net.zenvevan.iCare.push;

public interface PushHandler {
    /* @return Whether this message is (perhaps successfully) consumed by this handler. */
    boolean handleMessage(String msg);
    int getType(); // Returns the PushMessage type it is interested in
}
