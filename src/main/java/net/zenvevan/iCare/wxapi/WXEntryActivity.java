/*
 * Receives WeChat SDK callbacks by passing each incoming intent to the SDK, which calls onReq or
 * onResp here; a successful type 1 response stores its code in a static field of
 * BindWechatActivity, then the activity closes.
 */
package net.zenvevan.iCare.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.zenvevan.iCare.BindWechatActivity;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	// WeChat's answer is read through this handle whichever screen sent the request
	private IWXAPI wxApi = WXAPIFactory.createWXAPI(this, null);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent returning the newest one when this activity
		// is reused instead of recreated.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Toast.makeText(this, "onResp: " + req, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("WXEntryActivity", "Finish, errCode = " + resp.errCode);

		switch (resp.getType()) {
		case 1:
			// authorization response: hand the code over to the binding screen
			if (resp.errCode == 0) {
				SendAuth.Resp authResp = (SendAuth.Resp) resp;

				Log.d("WXEntryActivity", "auth: " + resp);

				BindWechatActivity.authCode = authResp.code;
			}
			break;
		default:
			Log.d("WXEntryActivity", "onResp: " + resp);
			break;

		}

		// Reached for every response type and error code, so the activity always closes after a
		// response.
		finish();

	}
}
