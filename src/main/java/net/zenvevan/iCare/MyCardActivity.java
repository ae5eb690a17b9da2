/*
 * Shows the doctor's card as a web page and shares a picture of it through the WeChat SDK.
 * onCreate registers the app with the SDK, shows a progress dialog and loads the page for
 * MainActivity.doctorId; the web client's onPageFinished dismisses the dialog. sendToWX, a button
 * handler, captures the WebView as a bitmap and sends it to a chat or to moments, depending on
 * which button was pressed.
 */
package net.zenvevan.iCare;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.zenvevan.iCare.api.Utils;

public class MyCardActivity extends AppCompatActivity
{
    private WebView webView;
    /**
     * Built when the activity object is constructed, so it exists before onCreate registers it.
     */
    private IWXAPI wxApi = WXAPIFactory.createWXAPI(this, null);

    /**
     * Gives each request a distinct id: the type, here "img", followed by the current time in
     * milliseconds, or the time alone for a null type.
     */
    private String buildTransactionId(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap, so the view must already be
     * laid out; a zero width or height makes createBitmap throw.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_my_card);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        // 将该app注册到微信
        if (!wxApi.registerApp("YOUR_WECHAT_APP_ID")) {
            Log.e("referral", "register wxapp failed");
            Toast.makeText(this, "register wxapp failed", Toast.LENGTH_SHORT).show();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // The indeterminate dialog stays up until the page reports that it has finished loading.
        progressDialog.show();

        webView = (WebView)findViewById(R.id.cardWebView);
        WebSettings webSettings = webView.getSettings();
        // The card page is loaded with JavaScript and DOM storage enabled.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        webView.setWebViewClient(new DismissingWebViewClient());
        webView.loadUrl("http://clinic.example/php/pages/clinic_doctor/doctor_info.php?doctor_id=" + MainActivity.doctorId);
    }

    private class DismissingWebViewClient extends WebViewClient {

        /**
         * The only place the progress dialog is dismissed.
         */
        public void onPageFinished(WebView view, String url) {
            Log.d("webview", "onPageFinished: finished loading");
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void sendToWX(View view) {
        WXMediaMessage msg = new WXMediaMessage();

        // The shared image is the WebView drawn at its on-screen size.
        Bitmap bmp = captureView(webView);
        msg.mediaObject = new WXImageObject(bmp);

        // The thumbnail is the same capture, scaled to 16 by 16 and PNG-encoded.
        msg.thumbData = Utils.bitmapToPngBytes(Bitmap.createScaledBitmap(bmp, 16, 16, true), true);  // 设置 缩略图。

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("img");
        req.message = msg;
        // The moments button posts to the timeline; any other button sends to a chat session.
        req.scene = view.getId() == R.id.send_moments_b
                ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

}
