/*
 * Shows the user agreement text and lets the user accept or refuse it. Refusing returns result
 * code 9 with no data at once. Accepting first sends a login/agreement request, and only in its
 * success callback returns code 9 with an intent holding "agreed" and the "infoInited" flag the
 * activity was started with.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.common.UserAgreement;

import org.json.JSONObject;

public class AgreementActivity extends AppCompatActivity {

  public static String privacyHtml =
      "了解[我好了]<a href=\"http://care-portal.example/php/pages/common/privacy_policy.php\">《隐私协议》</a>";
  /**
   * Copied from the launching intent, defaulting to false, so it can be handed back unchanged in
   * the result.
   */
  boolean infoInitialized;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_agreement);

    Intent intent= getIntent();
    infoInitialized = intent.getBooleanExtra("infoInited", false);

    TextView text = (TextView) findViewById(R.id.agreement);
    text.setText(Html.fromHtml(UserAgreement.html));

    text = (TextView) findViewById(R.id.privacy);
    text.setText(Html.fromHtml(privacyHtml));
    text.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Wired from the layout; the radio group is read at submit time, so any choice other than the no
   * button counts as acceptance.
   */
  public void onSubmit(View v) {
    if (((RadioGroup) findViewById(R.id.radioGrp)).getCheckedRadioButtonId()
        == R.id.no) {
      setResult(9);
      finish();
      return;
    }

    RequestParams params = new RequestParams("login", "agreement");
    // The result is set and the activity finished only inside onSuccess, so nothing is returned to
    // the caller until the server answers.
    ApiCallback.sendRequest(this, params, null, new ApiCallback() {
      @Override
      public void onSuccess(JSONObject response) {
        Intent intent = new Intent();
        intent.putExtra("agreed", true);
        intent.putExtra("infoInited", AgreementActivity.this.infoInitialized);
        // Same code 9 as a refusal; the caller can tell them apart only by this intent carrying
        // agreed set to true.
        AgreementActivity.this.setResult(9, intent);
        AgreementActivity.this.finish();
      }
    });
  }
}
