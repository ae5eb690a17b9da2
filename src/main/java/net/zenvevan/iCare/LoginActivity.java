/*
 * Sends login/login with the phone, the password and type 10. On success it copies the user type,
 * head icon url, doctor id and WeChat binding into MainActivity's static fields and saves the
 * phone and password in default shared preferences. It then finishes with RESULT_OK. Registration
 * and password reset are opened for result, and their answers fill the fields and log in at once.
 * The user_name and password extras prefill the form.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in by phone and password. The result carries needAgreement and infoInited for
 * SplashActivity; leaving without logging in returns no data. Opened with relogin from any
 * screen, it only logs in again and closes.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * userId is written to MainActivity before the request goes out, so it holds the typed phone
     * even when the login fails.
     */
    public void login(final String userId, final String password) {
        RequestParams params = new RequestParams("login", "login");
        params.putString("userId", userId);
        MainActivity.userId = userId;
        params.putString("password", password);
        params.putString("type", "10");

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                MainActivity.userType = response.getInt("type");
                MainActivity.headIconUrl = response.getString("profile_url");
                MainActivity.doctorId = response.getInt("doctor_id");
                // Any nonzero wx_binding counts as bound.
                MainActivity.wechatBound = response.getInt("wx_binding") != 0;

                // commit writes synchronously, so the credentials are stored before finish; a
                // later launch reads the same user_name and password keys.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString("user_name", userId);
                editor.putString("password", password);
                editor.commit();

                Intent intent = new Intent();
                // needAgreement is true whenever the key is present, whatever value it holds.
                intent.putExtra("needAgreement", response.has("need_agreement"));
                // An empty name gives infoInited false; getString throws if the name key is
                // missing entirely.
                intent.putExtra("infoInited", !response.getString("name").isEmpty());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    public void onLogin(View view) {
        // Both fields are read at the moment of the click, so values set by onActivityResult are
        // the ones sent.
        login(Utils.getTextFromEditText(this, R.id.loginId), Utils.getTextFromEditText(this, R.id.password));
    }

    public void onRegister(View view) {
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(new Intent(this, RegisterActivity.class), 1);
    }

    public void onResetPassword(View view) {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        intent.putExtra("userId", Utils.getTextFromEditText(this, R.id.loginId));
        // Request code 5 is matched in onActivityResult.
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Register answers 1 with user_name and password, reset answers 5 with the new password;
        // either way the user is logged in with them at once.
        if (requestCode == 1 && resultCode == 1) {
            Utils.setEditText(this, R.id.loginId, data.getStringExtra("user_name"));
            Utils.setEditText(this, R.id.password, data.getStringExtra("password"));
            // onLogin never reads its view, so null is passed.
            onLogin(null);
        } else if (requestCode == 5 && resultCode == 5) {
            // Reset replaces only the password; the phone already in the field, which was sent to
            // reset as userId, is kept.
            Utils.setEditText(this, R.id.password, data.getStringExtra("password"));
            onLogin(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Each extra is applied only when present, so a launch without them leaves that field as
        // the layout set it.
        Intent intent = getIntent();
        String userId = intent.getStringExtra("user_name");
        if (userId != null) {
            Utils.setEditText(this, R.id.loginId, userId);
        }
        String password = intent.getStringExtra("password");
        if (password != null) {
            Utils.setEditText(this, R.id.password, password);
        }
    }
}
