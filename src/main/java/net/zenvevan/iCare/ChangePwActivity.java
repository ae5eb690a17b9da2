/*
 * Changes the account password: the user types the old and new password, the new one is checked
 * locally for a minimum length, and both are sent to the server. The button stays disabled while
 * the request runs. On success the new password is returned to the caller with result code 4 and
 * the screen closes.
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

public class ChangePwActivity extends AppCompatActivity {
    public void changePassword(final View view) {
        // The old password gets no local check; only the server can verify it.
        String oldPassword = ((EditText)findViewById(R.id.oldPassword)).getText().toString();
        final String newPassword = ((EditText)findViewById(R.id.newPassword)).getText().toString();

        // Length is counted in chars, so "abc12" (5) is rejected and "abc123" (6) passes.
        if (newPassword.length() < 6) {
            Toast.makeText(this, "密码至少6个字", Toast.LENGTH_SHORT).show();
            return;
        }
        view.setEnabled(false);

        RequestParams params = new RequestParams("login", "change_password");
        params.putString("oldPassword", oldPassword);
        params.putString("newPassword", newPassword);
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Intent intent = new Intent();
                // The plain new password is returned in the result intent under "password".
                intent.putExtra("password", newPassword);
                setResult(4, intent);
                finish();
            }
            @Override
            public void onComplete() {
                view.setEnabled(true);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation from saved state the app restarts and no layout is built.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_change_pw);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
