/*
 * Handles registration by phone number. onConfirmationNumber asks the server to send a code to the
 * typed phone, and onRegister then submits the phone, password and that code. Both check the phone
 * with Utils.isValidPhone before any request is made. Results go back to the caller through
 * setResult: code 3 with userId after a code is sent, and code 1 with the password and user name
 * after a successful registration, which also closes the page.
 */
package net.zenvevan.iCare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONObject;

/**
 * Class to manage register page, includes send confirmation number and register by phone number.
 */
public class RegisterActivity extends Activity {

    /**
     * Display corresponding error message based on error code.
     *
     * @param errorCode int
     */
    private void showRegisterError(int errorCode) {
        // Server codes 2, 3 and 4 each get their own message. Any other code, including 0 or a
        // negative value, gets the generic try-again text.
        String error;
        switch (errorCode) {
            case 2:
                error = getString(R.string.registration_failed_code);
                break;
            case 3:
                error = getString(R.string.registration_failed_bound);
                break;
            case 4:
                error = getString(R.string.registration_failed_invalid);
                break;
            default:
                error = getString(R.string.registration_failed_try_again);
                break;
        }
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
    }

    public void onConfirmationNumber(final View button) {

        final String phone = ((EditText)findViewById(R.id.loginId)).getText().toString();
        if (!Utils.isValidPhone(phone)) {
            Toast.makeText(this, "非法手机号，请重新正确填写", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled while the request is pending, and onComplete enables it again.
        button.setEnabled(false);
        RequestParams req = new RequestParams("login", "send_register_confirmation_number");
        req.putString("userId", phone);
        ApiCallback.sendRequest(RegisterActivity.this, req, null, new ApiCallback() {


            @Override
            public void onComplete() {
                button.setEnabled(true);
            }

            @Override
            public void onSuccess(JSONObject res) {
                Intent intent = new Intent();
                intent.putExtra("userId", phone);
                // Result code 3 carries the phone back, but the page stays open so the user can
                // type the code and register. A later onRegister success replaces this result with
                // code 1.
                setResult(3, intent);
                Toast.makeText(RegisterActivity.this, "验证码已发送，请注意查看短信", Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Button confirmationNumButton = (Button)findViewById(R.id.getConfirmationNum);
        // Both listeners are wired in code and pass the clicked button on to their handler.
        confirmationNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmationNumber(v);
            }
        });
        Button registerSubmit = (Button)findViewById(R.id.saveButton);
        registerSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegister(v);
            }
        });
    }

    public void onRegister(View view) {
        final String phone = ((EditText)findViewById(R.id.loginId)).getText().toString();
        if (!Utils.isValidPhone(phone)) {
            Toast.makeText(this, "非法手机号，请重新正确填写", Toast.LENGTH_SHORT).show();
            return;
        }

        final String password = ((EditText)findViewById(R.id.password)).getText().toString();

        // Passwords shorter than six characters are refused before any request; an empty password
        // has length 0 and stops here.
        if (password.length() < 6) {
            Toast.makeText(RegisterActivity.this, "密码至少6个字", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams("login", "register");
        params.putString("userId", phone);
        params.putString("password", password);
        // The confirmation number is sent as typed, with no local check; the server decides
        // whether it matches.
        params.putString("confirmationNumber", ((EditText)findViewById(R.id.confirmationNum)).getText().toString());
        // The type value 10 is fixed for every registration sent from this page.
        params.putInt("type", 10);

        ApiCallback.sendRequest(RegisterActivity.this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                Intent intent = new Intent();
                intent.putExtra("password", password);
                intent.putExtra("user_name", phone);


                setResult(1, intent);
                finish();
            }

            @Override
            public void showError(Context context, int errorCode, String msg) {
                showRegisterError(errorCode);
            }
        });
    }
}
