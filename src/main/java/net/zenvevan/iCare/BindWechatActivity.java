/*
 * Binds the user's WeChat account in two steps. First it gets an authorisation code through the
 * WeChat SDK. Then it sends that code with the entered name and phone to the server. authCode is
 * public static and is only ever cleared in this class, so it becomes non-null only through code
 * outside it. onResume checks authCode when the user returns and either sends the binding or shows
 * a failure toast. On server success the activity sets MainActivity.wechatBound, returns result 15
 * and finishes.
 */
package net.zenvevan.iCare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONObject;

public class BindWechatActivity extends AppCompatActivity {
  /**
   * Static so code outside the activity can reach the same API object; a new one replaces it on
   * each authorisation attempt.
   */
  public static IWXAPI wxApi;
  /**
   * Cleared before each request and in onDestroy, so a code from an earlier attempt is not reused.
   */
  public static String authCode;
  /**
   * Set when a request is sent and reset in onResume, so the failure toast shows at most once per
   * attempt.
   */
  private boolean authRequested;

  /**
   * Reads the name and phone fields as they are when called, whether the call comes from the
   * button or from onResume.
   */
  private void sendBindingToServer() {
    Log.d("WXBinding", "bindWechat: send binding to server");
    RequestParams params = new RequestParams("wechatInfo",
        "wechat_bind");
    EditText text = (EditText) findViewById(R.id.name);
    String name = text.getText().toString();
    text = (EditText) findViewById(R.id.phone);
    String phone = text.getText().toString();

    params.putString("real_name", name);
    params.putString("phone", phone);
    // Both callers check authCode first, so it is non-null here.
    params.putString("code", authCode);

    ApiCallback.sendRequest(this, params, null, new ApiCallback() {
      @Override
      public void onSuccess(JSONObject json) {
        MainActivity.wechatBound = true;
        BindWechatActivity.this.setResult(15);
        BindWechatActivity.this.finish();
      }
    });
  }

  private void startWechatAuth() {
    wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), null);
    // register the app ID with WeChat
    if(!wxApi.registerApp("YOUR_WECHAT_APP_ID")) {
      // if failed registering API, toast error message
      Log.e("cahsout", "register wxapp failed");
        Toast.makeText(getApplicationContext(), "register wxapp failed", 
            Toast.LENGTH_SHORT).show();
      }
      // Cleared before sending, so onResume can tell whether this attempt produced a code.
      authCode = null;
      authRequested = true;
      SendAuth.Req req = new SendAuth.Req();
      req.scope = "snsapi_userinfo";
      req.state = "mydemo";
      // Hands control to WeChat; this activity is resumed afterwards, which is where onResume
      // picks up the outcome.
      wxApi.sendReq(req);

      Log.d("WXBinding", "invokeWechat: start");
  }
  public void onBindWechat(View v) {
    // With a code already held, the button skips authorisation and retries only the server call.
    if (authCode == null) {
      startWechatAuth();
    } else {
      sendBindingToServer();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // recreated from a saved state: restart instead of restoring
      Log.d(getLocalClassName(), "restarted, exiting");
      Utils.restartApp(this);
      return;
    }

    setContentView(R.layout.activity_bind_wechat);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clearing the static code on destroy keeps a later instance from binding with a code from
    // this one.
    authCode = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      this.finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The failure shows only when an authorisation request went out and no code came back.
    if (authCode == null) {
      if (authRequested) {
        authRequested = false;
        Toast.makeText(this, R.string.fail_wechat_binfing, Toast.LENGTH_LONG).show();
      }
    } else {
      sendBindingToServer();
    }
  }
}
