/*
 * Shows one health report for a member and, from the menu, opens the screen holding the data the
 * report was built from. loadReport reads the member and the report or task id from the launching
 * intent, requests the report and fills the page. The same response stores referenceId and
 * sourceType, which openDetailActivity later uses to pick the detail screen. Until that response
 * arrives sourceType is 0, so the menu action opens nothing.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserReportActivity extends AppCompatActivity
{
    /**
     * memberName and memberId come from the launching intent, while referenceId and sourceType
     * come from the report response.
     */
    String memberName;
    int reportId;
    int memberId;
    int referenceId;
    int sourceType;

    private void loadReport()
    {
        Intent intent = getIntent();
        memberName = intent.getStringExtra("memberName");
        memberId = intent.getIntExtra("memberId", 0);

        TextView nameTxt = (TextView)findViewById(R.id.nameTxt);
        nameTxt.setText(memberName);

        RequestParams params = new RequestParams("report", "get_user_report");
        reportId = intent.getIntExtra("reportId", 0);
        // A positive report id takes precedence; otherwise the report is looked up by task id,
        // which defaults to 0 when the extra is absent.
        if(reportId > 0)
        {
            params.putInt("id", reportId);
        }
        else
        {
            params.putInt("taskId", intent.getIntExtra("taskId", 0));
        }

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException
            {
                int healthLevel = json.getInt("health_level");
                String time = json.getString("time");
                // Drops the first five characters, for example the yyyy- prefix of a yyyy-MM-dd
                // HH:mm time; a time shorter than five characters throws.
                time = time.substring(5);

                referenceId = json.getInt("reference_id");
                sourceType = json.getInt("source_type");
                JSONArray problems = json.getJSONArray("problems");

                String problemText = "";
                for (int i = 0; i < problems.length(); i++) {
                    // Problems are joined by one newline, or by a blank line when sourceType is 3,
                    // so items a and b become a, newline, b or a, two newlines, b.
                    if(!problemText.isEmpty())
                    {
                        problemText += "\n";
                        if(sourceType == 3)
                            problemText += "\n";
                    }
                    problemText += problems.getString(i);
                }

                if(sourceType != 3) {
                    String suggestion = json.getString("suggestion");

                    TextView sugTxt = (TextView) findViewById(R.id.suggestion);
                    sugTxt.setText(suggestion);

                    // Health level 2 shows the abnormal view, 1 shows the normal view, and any
                    // other value shows the dangerous view.
                    int healthId = R.id.dangerousHealth;
                    if (healthLevel == 2)
                        healthId = R.id.abnormalHealth;
                    else if (healthLevel == 1)
                        healthId = R.id.normalHealth;

                    findViewById(healthId).setVisibility(View.VISIBLE);
                    // Source type 1 retitles the issues panel and tints both it and the suggestion
                    // panel; type 4 changes only the title; other types keep the layout's
                    // defaults.
                    if (sourceType == 1) {
                        TextView titleTxt = (TextView) findViewById(R.id.issuesTitle);
                        titleTxt.setBackgroundColor(Color.parseColor("#a0f0ce25"));
                        titleTxt.setText(R.string.heartCondition);

                        findViewById(R.id.suggestionPanel).setBackgroundColor(Color.parseColor("#a0f0ce25"));
                    } else if (sourceType == 4) {
                        TextView titleTxt = (TextView) findViewById(R.id.issuesTitle);
                        titleTxt.setText(R.string.bp_screen_result);
                    }
                }
                else
                {
                    // Source type 3 shows no suggestion or health level: both panels are hidden
                    // and the suggestion key is never read.
                    TextView titleTxt = (TextView)findViewById(R.id.issuesTitle);
                    titleTxt.setText(R.string.dynBPCondition);
                    findViewById(R.id.healthConditionPanel).setVisibility(View.GONE);
                    findViewById(R.id.suggestionPanel).setVisibility(View.GONE);
                }

                TextView problemsTxt = (TextView)findViewById(R.id.abnormalConditions);
                problemsTxt.setText(problemText);

                TextView timeView = (TextView)findViewById(R.id.reportTime);
                timeView.setText(time);
            }
        });
    }

    /**
     * Source type 1 first fetches the EKG record by referenceId and starts the chart screen only
     * once that request succeeds. Types 2, 3 and 4 start their screen at once with the ids. Any
     * other type, including the 0 before the report loads, does nothing.
     */
    private void openDetailActivity()
    {
        if(sourceType == 1)
        {
            final Intent ekgIntent = new Intent(this, EKGChartActivity.class);

            RequestParams params = new RequestParams("userData", "getEkgData");
            params.putString("id", String.valueOf(referenceId));

            ApiCallback.sendRequest(this, params, null, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject json) throws JSONException
                {
                    String valuesStr = json.getString("data");
                    String time = json.getString("measure_time");

                    // The data field arrives as Base64 text and is passed on as the decoded bytes.
                    byte[] values = Base64.decode(valuesStr, Base64.DEFAULT);

                    ekgIntent.putExtra("time", time);
                    ekgIntent.putExtra("values", values);
                    ekgIntent.putExtra("heartRate", json.getInt("heart_rate"));
                    ekgIntent.putExtra("status", json.getInt("status"));

                    startActivity(ekgIntent);
                }
            });
        }
        else
        {
            Intent intent = null;
            if(sourceType == 2)
            {
                intent = new Intent(this, BloodPressureActivity.class);
                intent.putExtra("memberId", memberId);
                intent.putExtra("memberName", memberName);
                intent.putExtra("recId", referenceId);
            }
            else if(sourceType == 3)
            {
                intent = new Intent(this, DynamicBPDisplayActivity.class);
                intent.putExtra("recId", referenceId);
                intent.putExtra("memberId", memberId);
                intent.putExtra("memberName", memberName);
            }
            else if (sourceType == 4)
            {
                intent = new Intent(this, BPScreenDisplayActivity.class);
                intent.putExtra("recId", referenceId);
                intent.putExtra("memberName", memberName);
                intent.putExtra("memberId", memberId);
            }

            if(intent != null)
                startActivity(intent);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated; Utils.restartApp is called
        // instead, and the return skips the setup so no view is set and no request is made.
        if(savedInstanceState != null)
        {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_user_report);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        loadReport();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_report_simple, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home)
        {
            finish();
            return true;
        }

        // Opening the detail screen still falls through to the superclass, and its result is
        // returned.
        if (id == R.id.show_data_menu)
        {
            openDetailActivity();
        }

        return super.onOptionsItemSelected(item);
    }
}
