/*
 * Shows one member's health report and lets the user close it only by quitting or submitting the
 * related task. loadReport reads the member, task and report ids from the launching intent. It
 * then either parses a report passed in as a JSON string or fetches the report by id. showReport
 * fills the issues, time, suggestion and health-level views, with sourceType choosing which panels
 * appear. Quit and submit send the task's new status and finish with that status as the result
 * code, while the history action opens a blood-pressure page picked by sourceType.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleRptActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * loadReport fills these from the launching intent, except recordId and sourceType, which
     * showReport sets from the report. Until a report loads those two stay 0, so the history
     * action opens DynamicBPDisplayActivity with recId 0.
     */
    String memberName;
    int memberId = 0;
    int reportId = 0;
    int recordId = 0;
    int sourceType = 0;
    int taskId = 0;

    /**
     * The status goes to the server and, once onSuccess runs, becomes the result code given to the
     * caller along with the task and member ids. The page finishes only from onSuccess, so it
     * stays open when the request does not succeed.
     */
    private void sendTaskState(final int status) {

        RequestParams params = new RequestParams("task", "task_state" );
        params.putString("status", String.valueOf(status));
        params.putString("id", String.valueOf(taskId));

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Intent intent = new Intent();
                intent.putExtra("id", taskId);
                intent.putExtra("memberId", memberId);
                intent.putExtra("askInteraction", true);
                setResult(status, intent);
                finish();
            }
        };
        ApiCallback.sendRequest(this, params, null, callback);
    }

    private void showReport(JSONObject response) throws JSONException {
        int level = response.getInt("health_level");
        // Drops the first five characters of the time text; a string shorter than five characters
        // throws StringIndexOutOfBoundsException.
        String time = response.getString("time").substring(5);
        recordId = response.getInt("reference_id");
        sourceType = response.getInt("source_type");

            JSONArray issues = response.getJSONArray("problems");
            // Joins the problems with newlines and no trailing one: ["a","b"] gives "a\nb", and an
            // empty array leaves the issues text empty.
            String issueText = "";
            for (int  i = 0 ; i < issues.length(); i++) {
                if (!issueText.isEmpty() ) issueText += "\n";
                issueText += issues.getString(i);
            }

        // Source type 3 hides the health-level and suggestion panels and only recolors the issues
        // title; every other type shows the suggestion and one level marker.
        if( sourceType != 3 ) {
            String suggestion = response.getString("suggestion");
            TextView view = (TextView) findViewById(R.id.suggestion);
            view.setText(suggestion);

            // Level 1 marks normal, 2 abnormal, and any other value, such as 0 or 3, dangerous.
            // Only the chosen marker is made visible; the others keep their layout visibility.
            int levelId = R.id.dangerousHealth;

            if( level == 1 )
                levelId = R.id.normalHealth;
            else if( level == 2 )
                levelId = R.id.abnormalHealth;
            findViewById(levelId).setVisibility(View.VISIBLE);

            // Source type 2 also gives both section titles the same blue as the type-3 issues
            // title.
            if (sourceType == 2) {
                findViewById(R.id.issuesTitle).setBackgroundColor(Color.parseColor("#00BFFF"));
                findViewById(R.id.suggestionTitle).setBackgroundColor(Color.parseColor("#00BFFF"));
            }
        } else {
            findViewById(R.id.issuesTitle).setBackgroundColor(Color.parseColor("#00BFFF"));
            findViewById(R.id.healthConditionPanel).setVisibility(View.GONE);
            findViewById(R.id.suggestionPanel).setVisibility(View.GONE);
        }
        TextView view = (TextView) findViewById(R.id.abnormalConditions);
        view.setText(issueText);
        view = (TextView) findViewById(R.id.reportTime);
        view.setText(time);
    }

    private void loadReport() {
        Intent intent =getIntent();
        memberName = intent.getStringExtra("memberName");
        memberId = intent.getIntExtra("memberId", 0);
        taskId = intent.getIntExtra("taskId",0);
        reportId = intent.getIntExtra("id", 0);

        TextView nameTxt = (TextView) findViewById(R.id.nameTxt);
        nameTxt.setText(memberName);

        // A caller that already holds the report JSON passes it here and skips the request. A
        // parse error is only logged, leaving the page with just the member name.
        String response = intent.getStringExtra("response");
        if( response != null ) {
            try {
                showReport(new JSONObject(response));
            } catch (JSONException e) {
                Log.d("ReportActivity", e.toString());
            }
        } else {
            // Otherwise the report is fetched by the "id" extra, which is 0 when absent.
            RequestParams params = new RequestParams("report", "get_user_report");
            params.putString("id", String.valueOf(reportId));

            ApiCallback callback = new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) throws JSONException {
                    showReport(response);
                }
            };
            ApiCallback.sendRequest(this, params, null, callback);
        }
    }
    @Override
    public void onBackPressed() {
        // Back never closes this page; the toast tells the user to use the finish or give-up
        // action at the top right.
        Toast.makeText(this, "请在右上方点击完成或放弃", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_simple_rpt);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        loadReport();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.menu_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d( "ServiceList", "MenuItemSelected" );
        Intent intent;
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up is blocked like back: the page closes only through quit or submit.
                onBackPressed();
                return true;
            // Quit reports status 1 and submit status 3, and the same numbers reach the caller as
            // result codes.
            case R.id.quit_action:
                sendTaskState(1);
                return true;
            case R.id.submit_action:
                sendTaskState(3);
                return true;
            case R.id.history_action:
                // Source type 2 opens BloodPressureActivity, 4 opens BPScreenDisplayActivity, and
                // anything else, including 3 and 0, opens DynamicBPDisplayActivity. Each gets the
                // record id, member name and member id.
                if (sourceType == 2) {
                    intent = new Intent(this, BloodPressureActivity.class);
                    intent.putExtra("recId", recordId);
                    intent.putExtra("memberName", memberName);
                    intent.putExtra("memberId", memberId);
                } else if (sourceType == 4) {
                    intent = new Intent(this, BPScreenDisplayActivity.class);
                    intent.putExtra("recId", recordId);
                    intent.putExtra("memberName", memberName);
                    intent.putExtra("memberId", memberId);
                } else {
                    intent = new Intent(this, DynamicBPDisplayActivity.class);
                    intent.putExtra("memberId", memberId);
                    intent.putExtra("memberName", memberName);
                    intent.putExtra("recId", recordId);
                }
                // This case has no return, so after starting the page it falls through to the
                // superclass call.
                startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
