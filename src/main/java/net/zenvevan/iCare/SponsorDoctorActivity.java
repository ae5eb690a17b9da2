/*
 * Invites a person by phone number and name and hands the server's new id back to the caller. The
 * save button calls onInvite, which checks both fields and sends the "login"/"invite_assistant"
 * request. On success it finishes with result code 8, carrying the returned id and the entered
 * name. Recreation from saved state restarts the app instead.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsorDoctorActivity extends AppCompatActivity {
    public void onInvite( final View view ) {
        RequestParams params = new RequestParams("login", "invite_assistant");

        EditText editText = (EditText)findViewById(R.id.loginId);
        final String phone = editText.getText().toString();
        // The phone must be exactly 11 characters long; a 10-character entry shows the toast
        // asking for 11 digits, and no request is sent.
        if( phone.length() != 11 ) {
            Toast.makeText(this, "手机号必须是11位数字", Toast.LENGTH_SHORT).show();
            return;
        }

        editText = (EditText)findViewById(R.id.name);
        final String name = editText.getText().toString();
        // A whitespace-only name passes, since only an empty string is refused.
        if( name.isEmpty() ) {
            Toast.makeText(this, "名字不能为空", Toast.LENGTH_SHORT).show();
            return;
        }


        params.putString("userId", phone);
        params.putString("name", name );

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                Intent intent = new Intent();
                // The response must carry an integer "id"; onSuccess reads it before setting the
                // result and finishing.
                intent.putExtra("id", response.getInt("id"));
                intent.putExtra("name", name);
                setResult( 8, intent );
                finish();
            }
        };
        ApiCallback.sendRequest(this, params, null, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_sponsor_doctor);
        Button button = (Button) findViewById(R.id.saveButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onInvite(view);
            }});

    }
}
