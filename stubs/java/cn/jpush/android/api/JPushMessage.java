/*
 * Stand-in for the JPush Android SDK (not served by any registry here): the result of a tag or
 * alias operation, handed to JPushMessageReceiver.onTagOperatorResult / onAliasOperatorResult.
 * Error code 0 is success.
 */
package cn.jpush.android.api;

import java.util.Set;

public class JPushMessage {
    private final int sequence;
    private final int errorCode;
    private final Set<String> tags;
    private final String alias;

    JPushMessage(int sequence, int errorCode, Set<String> tags, String alias) {
        this.sequence = sequence;
        this.errorCode = errorCode;
        this.tags = tags;
        this.alias = alias;
    }

    public int getSequence() {
        return sequence;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return "JPushMessage{sequence=" + sequence + ", errorCode=" + errorCode
                + ", tags=" + tags + ", alias='" + alias + "'}";
    }
}
