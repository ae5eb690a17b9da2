/*
 * Stand-in for the WeChat SDK, old package com.tencent.mm.sdk (the opensdk served here has
 * another package): the IWXAPI that
 * WXAPIFactory makes; IWXAPI's comment says what each method does and the returning intent's
 * extras.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

class WXApiStandIn implements IWXAPI {
    static final String EXTRA_RESP_TYPE = "_wxapi_resp_type";
    static final String EXTRA_RESP_ERRCODE = "_wxapi_resp_errcode";
    static final String EXTRA_RESP_ERRSTR = "_wxapi_resp_errstr";
    static final String EXTRA_RESP_TRANSACTION = "_wxapi_resp_transaction";
    static final String EXTRA_RESP_OPENID = "_wxapi_resp_openid";
    static final String EXTRA_SENDAUTH_RESP_TOKEN = "_wxapi_sendauth_resp_token";
    static final String EXTRA_SENDAUTH_RESP_STATE = "_wxapi_sendauth_resp_state";

    private final Context context;
    private String appId;

    WXApiStandIn(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        if (appId == null || appId.isEmpty()) {
            return false;
        }
        this.appId = appId;
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        // The WeChat app would take the request here; it is not on the device.
        return false;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // Only these extras are checked here; the SDK also verifies that the intent really came
        // from WeChat before building a response.
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_RESP_TYPE)) {
            return false;
        }
        BaseResp resp;
        switch (intent.getIntExtra(EXTRA_RESP_TYPE, 0)) {
            case 1: {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(EXTRA_SENDAUTH_RESP_TOKEN);
                auth.state = intent.getStringExtra(EXTRA_SENDAUTH_RESP_STATE);
                resp = auth;
                break;
            }
            case 2:
                resp = new SendMessageToWX.Resp();
                break;
            default:
                return false;
        }
        resp.errCode = intent.getIntExtra(EXTRA_RESP_ERRCODE, 0);
        resp.errStr = intent.getStringExtra(EXTRA_RESP_ERRSTR);
        resp.transaction = intent.getStringExtra(EXTRA_RESP_TRANSACTION);
        resp.openId = intent.getStringExtra(EXTRA_RESP_OPENID);
        handler.onResp(resp);
        return true;
    }
}
