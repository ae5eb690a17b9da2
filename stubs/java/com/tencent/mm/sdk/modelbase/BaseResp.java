/*
 * Stand-in for the WeChat SDK, old package com.tencent.mm.sdk (the opensdk served here has
 * another package): WeChat's answer to a
 * request. errCode 0 is success (-2 the user cancelled, -4 the user denied).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    /** 1 for SendAuth, 2 for SendMessageToWX. */
    public abstract int getType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + getType() + ", errCode=" + errCode
                + ", errStr='" + errStr + "', transaction='" + transaction + "'}";
    }
}
