/*
 * Stand-in for the WeChat SDK, old package com.tencent.mm.sdk (the opensdk served here has
 * another package): a request to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
    public String openId;

    /** 1 for SendAuth, 2 for SendMessageToWX. */
    public abstract int getType();
}
