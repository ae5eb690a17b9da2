/*
 * Shows one member's profile to the doctor and offers two actions from its menu. onCreate reads
 * memberId from the launching intent. loadMemberDetail then fetches member/doctor_get, fills the
 * text views and keeps memberName and iconIdx for later use. The data entry opens
 * DataDisplayActivity in display-only mode. The interaction entry asks task/start_doctor_session
 * for a task id before opening MessageActivity with the member's details.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientDetailActivity extends AppCompatActivity {
    /**
     * Read from the memberId extra; it is 0 when the intent carries none.
     */
    int memberId;
    /**
     * memberName and iconIdx are set only when the detail response arrives, so menu actions taken
     * before that pass null and 0.
     */
    String memberName;
    int iconIdx;

    private void loadMemberDetail() {
        RequestParams rp = new RequestParams("member", "doctor_get");
        rp.putInt("memberId", memberId);
        ApiCallback.sendRequest(this, rp, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonResp) throws JSONException {
                TextView textView = (TextView) findViewById(R.id.phone_number);
                textView.setText(jsonResp.getString("login_id"));

                memberName = jsonResp.getString("name");
                textView = (TextView) findViewById(R.id.name);
                textView.setText(memberName);

                String area = jsonResp.getString("area");
                textView = (TextView) findViewById(R.id.city);
                // An empty area shows a fixed placeholder string instead of the raw value, and so
                // does an age, height or weight of 0 below.
                textView.setText(area.isEmpty() ? "未知" : area);

                int value = jsonResp.getInt("age");
                textView = (TextView) findViewById(R.id.age);
                textView.setText(value == 0 ? "未知" : (""+value));

                value = jsonResp.getInt("is_male");
                textView = (TextView) findViewById(R.id.sex);
                // Only is_male equal to 1 selects the first label; every other value selects the
                // second.
                textView.setText(value == 1 ? "男" : "女");

                value = jsonResp.getInt("height");
                textView = (TextView) findViewById(R.id.height);
                textView.setText(value == 0 ? "未知" : (""+value));

                value = jsonResp.getInt("weight");
                textView = (TextView) findViewById(R.id.weight);
                textView.setText(value == 0 ? "未知" : (""+value));

                iconIdx = jsonResp.getInt("icon_idx");
            }
        });
    }

    private void openDataDisplay() {
        Intent intent = new Intent(this, DataDisplayActivity.class);
        // The member's id and name go along with displayOnly set to true.
        intent.putExtra("displayOnly", true);
        intent.putExtra("memberId", memberId);
        intent.putExtra("memberName", memberName);
        startActivity(intent);
    }

    private void startDoctorSession() {
        // The message screen opens only after the server starts the session. Its taskId is
        // forwarded, with isTask set to false.
        RequestParams rp = new RequestParams("task", "start_doctor_session");
        rp.putInt("memberId", memberId);
        ApiCallback.sendRequest(this, rp, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonResp) throws JSONException {
                // The intent is built from the application context, but this activity starts it.
                Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
                intent.putExtra("memberId", memberId);
                intent.putExtra("memberName", memberName);
                intent.putExtra("iconIdx", iconIdx);
                intent.putExtra("isTask", false);
                intent.putExtra("taskId", jsonResp.getInt("taskId"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation from saved state, control goes to Utils.restartApp and memberId is never
        // read.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
        } else {
            setContentView(R.layout.activity_patient_detail);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

            // Must be set before loadMemberDetail, which sends it as the memberId parameter.
            memberId = getIntent().getIntExtra("memberId", 0);
            loadMemberDetail();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_member, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.patientInfo:
                openDataDisplay();
                return true;
            case R.id.patientInteraction:
                startDoctorSession();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
