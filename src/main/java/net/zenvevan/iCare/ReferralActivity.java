/*
 * Shows a referral page: onCreate registers with the WX API and asks the server for promotion
 * data, and the reply fills the description text and draws a QR code from mallUrl. The share
 * buttons call sendToWX, which sends either the info web page or the QR image through the same
 * wxApi instance. The fields set by the reply are state shared between the callback and sendToWX,
 * and the image share does nothing until the reply has set qrBitmap.
 */
package net.zenvevan.iCare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralActivity extends AppCompatActivity {

    /**
     * QR code of mallUrl. It stays null until the promotion reply arrives and encoding succeeds,
     * and sendToWX checks for that before sharing the image.
     */
    private Bitmap qrBitmap;
    private String mallUrl;
    private String infoUrl;
    private String description;
    private String title;
    /**
     * Built with a null app id. The id is supplied later by registerApp in onCreate.
     */
    private IWXAPI wxApi = WXAPIFactory.createWXAPI(this,null);

    /**
     * Makes the transaction tag for a WX request by appending the current time in milliseconds to
     * the type. For example, "img" at time 1000 gives "img1000", and a null type gives the time
     * alone.
     */
    private String buildTransactionId(String type){
        if( type == null )
            return String.valueOf(System.currentTimeMillis());
        return type + System.currentTimeMillis();
    }

    /**
     * Create a QR code bitmap from the url.
     *
     * @param url String
     * @throws WriterException
     */
    Bitmap createQrBitmap(String url) throws WriterException {
        BitMatrix matrix;

        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            // Asks for a 500 by 500 pixel code. An IllegalArgumentException becomes a toast and a
            // null result, while a WriterException passes to the caller.
            matrix = writer.encode(url, BarcodeFormat.QR_CODE, 500, 500, null);
        } catch (IllegalArgumentException ex) {
            Toast.makeText(this, R.string.system_problem, Toast.LENGTH_LONG).show();
            return null;
        }

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Fills a row-major pixel array at index y * width + x, black for set modules and white
        // otherwise. For example, in a 500-wide matrix, point (3, 2) lands at 2 * 500 + 3 = 1003.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // ARGB_4444 uses two bytes per pixel. setPixels with stride width copies the whole array,
        // starting at offset 0.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);

        return bmp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null saved state means the activity is being recreated. The app is restarted
        // instead of rebuilding this page, and nothing below runs.
        if( savedInstanceState != null ) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_referral);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        // Handles the server reply. getString throws JSONException if mall_url, info_url or
        // description is missing. title is optional and falls back to a fixed text.
        ApiCallback promotionCallback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject res) throws JSONException {
                mallUrl = res.getString("mall_url");
                infoUrl = res.getString("info_url");
                description = res.getString("description");
                if(res.has("title")) {
                    title = res.getString("title");
                } else {
                    title = "家用心电图机，提前发现心脏病征兆";
                }
                TextView descView = (TextView)findViewById(R.id.desc_text);
                descView.setText(description);
                try {
                    // The QR code encodes mallUrl, while the web page shares use infoUrl. When
                    // createQrBitmap returns null it has already shown its own toast, so only the
                    // image view is skipped.
                    qrBitmap = createQrBitmap(mallUrl);
                    if( qrBitmap != null ) {
                        ImageView imageView = (ImageView) findViewById(R.id.qc_image);
                        imageView.setImageBitmap(qrBitmap);
                    }
                } catch (WriterException ex) {
                    Log.d("Referral", ex.toString());
                    Toast.makeText(ReferralActivity.this, R.string.system_problem, Toast.LENGTH_LONG).show();
                }
            }
        };

        // A failed registration is logged and shown in a toast, but the promotion request below is
        // still sent.
        if (!wxApi.registerApp("wx1c18534248219d3f")) {
            Log.e("referral", "register wxapp failed");
            Toast.makeText(ReferralActivity.this, "register wxapp failed", Toast.LENGTH_SHORT).show();
        }

        RequestParams params = new RequestParams("promotion", "get_promotional_url");
        ApiCallback.sendRequest(ReferralActivity.this, params, null, promotionCallback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for the share buttons. The moments and friend buttons share infoUrl as a web
     * page with the app icon as thumbnail. Any other view shares the QR image, and does nothing
     * while qrBitmap is not loaded.
     */
    public void sendToWX(View view){
        WXMediaMessage msg = new WXMediaMessage();

        String type;
        if(view.getId() == R.id.send_moments_b || view.getId() == R.id.send_friend_b ){
            WXWebpageObject mediaObject = new WXWebpageObject();
            mediaObject.webpageUrl = infoUrl;
            msg.mediaObject = mediaObject;
            msg.title = title;
            msg.description = "心电狗";

            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.zenvevan_icon);

            msg.thumbData = Utils.bitmapToPngBytes(thumb, true);
            type = "webpage";
        } else {
            if (qrBitmap == null) {
                return;
            }
            msg.mediaObject = new WXImageObject(qrBitmap);
            // The thumbnail is the QR image scaled down to 16 by 16 pixels and encoded as PNG
            // bytes for thumbData.
            Bitmap thumb = Bitmap.createScaledBitmap(qrBitmap, 16, 16, true);
            msg.thumbData = Utils.bitmapToPngBytes(thumb, true);
            type = "img";
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId(type);
        req.message = msg;
        // Only the moments button posts to the timeline scene. The friend button, and any other
        // view, goes to a chat session.
        req.scene = view.getId() == R.id.send_moments_b ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }
}
