/*
 * Lets the user move their login to a new phone number in two steps: request an SMS confirmation
 * number for the typed number, then submit that number together with the code. Both handlers check
 * the phone number locally and read it fresh from the loginId field each time. Each one also keeps
 * the pressed button disabled until its request finishes. When the second step succeeds, the new
 * userId goes back to the calling screen and this screen closes.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

public class ChangeLoginActivity extends AppCompatActivity {
    /**
     * Bound to a button; disabling the pressed view stops repeated taps from sending several codes
     * while one request is pending.
     */
    public void onConfirmationNumber(final View view) {
        final String loginId = ((EditText)findViewById(R.id.loginId)).getText().toString();
        if (!Utils.isValidPhone(loginId)) {
            Toast.makeText(this, "非法手机号，请重新正确填写", Toast.LENGTH_SHORT).show();
            return;
        }
        view.setEnabled(false);

        RequestParams params = new RequestParams("login", "send_confirmation_number");
        params.putString("userId", loginId);
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
                @Override
                public void onComplete() {
                    // Re-enables the button once the request finishes, undoing the disable above.
                    view.setEnabled(true);
                }
                @Override
                public void onSuccess(JSONObject json) {
                    Toast.makeText(ChangeLoginActivity.this, "验证码已发送，请注意查看短信", Toast.LENGTH_SHORT).show();
                }

        });
    }

    public void changeLogin(final View view) {
        final String loginId = ((EditText)findViewById(R.id.loginId)).getText().toString();
        if (!Utils.isValidPhone(loginId)) {
            Toast.makeText(this, "非法手机号，请重新正确填写", Toast.LENGTH_SHORT).show();
            return;
        }
        view.setEnabled(false);
        RequestParams params = new RequestParams("login", "change_login_id");
        params.putString("userId", loginId);
        // The confirmation number is sent as typed, with no local check, even when empty.
        params.putString("confirmationBumber", ((EditText)findViewById(R.id.confirmationNum)).getText().toString());

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onComplete() {
                view.setEnabled(true);
            }

            @Override public void onSuccess(JSONObject json) {
                Intent intent = new Intent();
                intent.putExtra("userId", loginId);
                // Result code 3 carries the new userId, then the screen closes.
                setResult(3, intent);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means Android is recreating this screen; instead of rebuilding
        // it, the app restarts and this method returns before any layout is set.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_change_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow just closes the screen without setting a result.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
