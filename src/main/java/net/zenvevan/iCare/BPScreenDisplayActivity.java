/*
 * Displays one vessel-screening record fetched by the id passed in the "recId" extra. onCreate
 * sets up the toolbar, sends a getScreenData request and fills every view from the JSON in the
 * callback. The "type" field picks the header text, and type 2 alone shows the body side, retitles
 * the columns and reports a ratio instead of an arm difference. The toolbar's home button just
 * finishes the activity.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BPScreenDisplayActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // recreated from a saved state: restart instead of restoring
      Log.d(getLocalClassName(), "restarted, exiting");
      Utils.restartApp(this);
      return;
    }
    setContentView(R.layout.activity_bpscreen_display);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

    Intent intent  = getIntent();
    // Defaults to 0 when the extra is absent, and 0 is then sent as the id.
    int recId = intent.getIntExtra("recId", 0);
    RequestParams params = new RequestParams("userData",
        "getScreenData");
    params.putInt("id", recId);

    ApiCallback.sendRequest(this, params, null, new ApiCallback() {
      @Override
      public void onSuccess(JSONObject json) throws JSONException {
        int type = json.getInt("type");
        TextView text = (TextView) findViewById(R.id.bp_screen_type);
        text.setText(type == 1 ? "上肢血管筛查" : "下肢血管筛查");

        // Key spellings must match the server response exactly; getInt throws JSONException if a
        // key is missing or not numeric.
        int systolic1 = json.getInt("systotic_1");
        int systolic2 = json.getInt("systotic_2");

        String resultText;
        if (type == 2) {
          // lower limbs: ankle-brachial index
          int side = json.getInt("side");
          text = (TextView) findViewById(R.id.bp_screen_side);
          text.setText(side == 1 ? "身体左侧" : "身体右侧");
          text.setVisibility(View.VISIBLE);

          // Second systolic reading divided by the first, printed to three decimals: 120 and 132
          // give 1.100. Float division by a zero first reading yields Infinity or NaN rather than
          // an exception.
          resultText = "踝臂指数:" + String.format("%.3f",
              (float)systolic2 / systolic1);

          TextView title1 = (TextView) findViewById(R.id.bp_first_title);
          TextView title2 = (TextView) findViewById(R.id.bp_sec_title);

          // The left side keeps the layout's first title and retitles only the second column; the
          // right side retitles both.
          if (side == 1) {
            title2.setText(R.string.left_ankle);
          } else {
            title1.setText(R.string.right_arm);
            title2.setText(R.string.right_ankle);
          }
        } else {
          // Absolute difference, so reading order does not matter: 130 and 118 give 12mmHg.
          resultText = "双臂血压差:" + Math.abs(systolic1 - systolic2) + "mmHg";
        }
        text = (TextView) findViewById(R.id.highPressureMeasure1);
        text.setText(String.valueOf(systolic1));
        text = (TextView) findViewById(R.id.lowPressureMeasure1);
        text.setText(String.valueOf(json.getInt("diastotic_1")));

        text = (TextView) findViewById(R.id.highPressureMeasure2);
        text.setText(String.valueOf(systolic2));
        text = (TextView) findViewById(R.id.lowPressureMeasure2);
        text.setText(String.valueOf(json.getInt("diastotic_2")));

        text = (TextView) findViewById(R.id.bp_screen_data);
        text.setText(resultText);
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar up button closes this screen instead of navigating to a parent activity.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
