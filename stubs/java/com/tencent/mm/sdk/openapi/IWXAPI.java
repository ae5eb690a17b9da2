/*
 * Stand-in for the WeChat SDK, old package com.tencent.mm.sdk (the opensdk served here has
 * another package): the app's handle on WeChat.
 * WeChat is not on the device, so nothing is ever handed to it.
 *
 * registerApp(appId) records the id and returns true, or false for a null or empty id.
 * sendReq(req) stands in for handing the request to the WeChat app: it does nothing and returns
 * false (nothing was sent).
 * handleIntent(intent, handler) reads the answer that WeChat's returning intent carries, builds
 * the response and hands it to handler.onResp, then returns true. It returns false, calling
 * nothing, for a null intent or handler, or an intent without a known "_wxapi_resp_type".
 * The returning intent's extras:
 *   "_wxapi_resp_type"            int, required: 1 SendAuth.Resp, 2 SendMessageToWX.Resp
 *   "_wxapi_resp_errcode"         int, BaseResp.errCode (0 when absent: success)
 *   "_wxapi_resp_errstr"          String, BaseResp.errStr
 *   "_wxapi_resp_transaction"     String, BaseResp.transaction
 *   "_wxapi_resp_openid"          String, BaseResp.openId
 *   "_wxapi_sendauth_resp_token"  String, SendAuth.Resp.code (type 1 only)
 *   "_wxapi_sendauth_resp_state"  String, SendAuth.Resp.state (type 1 only)
 * A test simulates WeChat returning by starting net.zenvevan.iCare.wxapi.WXEntryActivity with
 * such an intent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
