/*
 * Resets a password by phone number. onConfirmationNumber asks the server to send a code, and
 * resetPassword submits the phone, the new password and that code. A userId passed in the starting
 * intent prefills the phone field. Results go back through setResult: 3 with userId after a code
 * is sent, and 5 with the new password when the reset succeeds, which also closes the page.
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

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONObject;

/**
 * Class to manage reset password page. Includes send confirmation number and reset password by
 * phone number.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    public void onConfirmationNumber(final View button) {
        final String phone = ((EditText)findViewById(R.id.loginId)).getText().toString();
        if (!Utils.isValidPhone(phone)) {
            Toast.makeText(this, "非法手机号，请重新正确填写", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until onComplete runs, so repeated taps send no further
        // requests while one is pending.
        button.setEnabled(false);

        final RequestParams req = new RequestParams("login", "send_confirmation_number");
        req.putString("userId", phone);
        ApiCallback.sendRequest(ResetPasswordActivity.this, req, null, new ApiCallback() {
            @Override
            public void onComplete() {
                button.setEnabled(true);
            }
            @Override
            public void onSuccess(JSONObject res) {

                Intent intent = new Intent();
                intent.putExtra("userId", phone);

                // The page stays open after code 3 so the user can enter the code. A successful
                // reset later replaces the result with 5.
                setResult(3, intent);
                Toast.makeText(ResetPasswordActivity.this, "验证码已发送，请注意查看短信", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity restarts the app instead of rebuilding this page.
        if( savedInstanceState != null ) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_reset_password);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        Intent intent = getIntent();
        String userId = intent.getStringExtra("userId");
        // A null or empty userId leaves the phone field as the layout defines it.
        if( userId != null && !userId.isEmpty()) {
            Utils.setTextView(this, R.id.loginId, userId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void resetPassword(final View button) {
        String phone = ((EditText)findViewById(R.id.loginId)).getText().toString();
        if (!Utils.isValidPhone(phone)) {
            Toast.makeText(this, "非法手机号，请重新正确填写", Toast.LENGTH_SHORT).show();
            return;
        }

        final String password = ((EditText)findViewById(R.id.password)).getText().toString();
        // Passwords shorter than six characters are refused before any request is made.
        if (password.length() < 6) {
            Toast.makeText(this, "密码至少6个字", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button is disabled only after both checks pass, so refused input leaves it usable.
        button.setEnabled(false);

        RequestParams params = new RequestParams("login", "reset_password");
        params.putString("userId", phone);
        params.putString("password", password);
        // The confirmation number is sent as typed, and the server checks it.
        params.putString("confirmationNumber", ((EditText)findViewById(R.id.confirmationNum)).getText().toString());

        ApiCallback.sendRequest(ResetPasswordActivity.this, params, null, new ApiCallback() {
            @Override
            public void onComplete() {
                button.setEnabled(true);
            }
            @Override
            public void onSuccess(JSONObject res) {
                Intent intent = new Intent();
                intent.putExtra("password", password);
                // Result code 5 returns only the new password.
                setResult(5, intent);
                finish();
            }
        });
    }
}
