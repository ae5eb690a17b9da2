/*
 * Lets a doctor fill in or edit a report on one member's EKG task. onCreate reads the task,
 * member, report and data ids from the intent, then binds five spinners and ten check boxes to
 * Catalog categories through initCategoryViews. For an existing report it also restores the chosen
 * conditions, the health level and the suggestion. Submitting collects the codes of the selected
 * conditions into a JSON report and posts it; on success the task state is set to 3, while
 * quitting sets state 1 directly. sendTaskState then returns that state as the result code and
 * closes the page, and back and up only show a hint.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.Catalog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity {
    private int reportId;
    private int taskId;
    private int memberId;
    /**
     * Maps a view id to the category it shows. Group 0 categories sit on spinners, and all others
     * sit on check boxes.
     */
    HashMap<Integer, Catalog.Category> categoryViews = new HashMap<>();
    /**
     * Reverse lookup from a condition's type to its view id. Each key is one more than the
     * CATEGORIES index; for example, type 5 is categories[4] on ekgsp1.
     */
    HashMap<Integer, Integer> viewIdByCategory = new HashMap<>();
    private String memberName;
    private int healthLevel;
    private String suggestion;
    private int dataId;
    /**
     * Condition codes of an existing report, read from the intent only when reportId is above
     * zero.
     */
    private int[] problems;

    /**
     * Posts the new task status. Only a successful reply finishes the page, using the state as the
     * result code and handing back taskId, memberId and askInteraction set to true.
     */
    private void sendTaskState(final int state) {
        RequestParams params = new RequestParams("task", "task_state");
        params.putString("status", String.valueOf(state));
        params.putString("id", String.valueOf(taskId));
        ApiCallback.sendRequest(ReportActivity.this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                Intent intent = new Intent();
                intent.putExtra("id", taskId);
                intent.putExtra("memberId", memberId);
                intent.putExtra("askInteraction", true);
                setResult(state, intent);
                finish();
            }
        });
    }

    private void initCategoryViews() {
        // The two maps must agree: categories[i] sits on the view that viewIdByCategory stores
        // under key i + 1. Indexes 0 to 3 have no view on this page.
        Catalog.Category[] categories = Catalog.CATEGORIES;
        categoryViews.put(R.id.ekgsp1, categories[4]);
        categoryViews.put(R.id.ekgsp2, categories[5]);
        categoryViews.put(R.id.ekgsp3, categories[6]);
        categoryViews.put(R.id.ekgsp4, categories[7]);
        categoryViews.put(R.id.ekgsp5, categories[8]);

        categoryViews.put(R.id.checkBox1, categories[9]);
        categoryViews.put(R.id.checkBox2, categories[10]);
        categoryViews.put(R.id.checkBox3, categories[11]);
        categoryViews.put(R.id.checkBox4, categories[12]);
        categoryViews.put(R.id.checkBox5, categories[13]);
        categoryViews.put(R.id.checkBox6, categories[14]);
        categoryViews.put(R.id.checkBox7, categories[15]);
        categoryViews.put(R.id.checkBox8, categories[16]);
        categoryViews.put(R.id.checkBox9, categories[17]);
        categoryViews.put(R.id.checkBox10, categories[18]);

        viewIdByCategory.put(5, R.id.ekgsp1);
        viewIdByCategory.put(6, R.id.ekgsp2);
        viewIdByCategory.put(7, R.id.ekgsp3);
        viewIdByCategory.put(8, R.id.ekgsp4);
        viewIdByCategory.put(9, R.id.ekgsp5);

        viewIdByCategory.put(10, R.id.checkBox1);
        viewIdByCategory.put(11, R.id.checkBox2);
        viewIdByCategory.put(12, R.id.checkBox3);
        viewIdByCategory.put(13, R.id.checkBox4);
        viewIdByCategory.put(14, R.id.checkBox5);
        viewIdByCategory.put(15, R.id.checkBox6);
        viewIdByCategory.put(16, R.id.checkBox7);
        viewIdByCategory.put(17, R.id.checkBox8);
        viewIdByCategory.put(18, R.id.checkBox9);
        viewIdByCategory.put(19, R.id.checkBox10);
    }

    @Override
    public void onBackPressed() {
        // Back only shows a hint. The page closes through the quit or submit menu actions.
        Toast.makeText(this, "请在右上方点击完成或放弃", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // On recreation the app is restarted, and nothing below runs.
        if( savedInstanceState != null ) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        Intent intent = getIntent();
        memberName = intent.getStringExtra("memberName");
        // Missing extras read as 0. A reportId of 0 means a new report, so nothing is restored
        // below.
        memberId = intent.getIntExtra("memberId", 0);
        taskId = intent.getIntExtra("taskId", 0);
        TextView nameTxt = (TextView)findViewById(R.id.nameTxt);
        nameTxt.setText(memberName);

        reportId = intent.getIntExtra("id", 0);
        dataId = intent.getIntExtra("dataId", 0);

        initCategoryViews();

        HashMap<Integer, Vector<Catalog.Condition>> byType = Catalog.getConditionsByType();
        // Each group 0 view becomes a spinner filled with its category's conditions. Every other
        // view is a check box tagged with the first condition of its category, which submitReport
        // reads back as the checked condition.
        for( Map.Entry<Integer, Catalog.Category> entry : categoryViews.entrySet() ) {
            View view = findViewById(entry.getKey());
            Catalog.Category category = entry.getValue();
            if( category.group == 0 ) {
                Spinner spinner = (Spinner)view;
                final ArrayAdapter<Catalog.Condition> conditionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
                Vector<Catalog.Condition> conditions = byType.get(category.id);
                // add empty entry for optional spinners
                if( conditions.get(0).sortOrder > 0 )
                    conditions.add(0, new Catalog.Condition(0, 0, "", 0, 0, 0));

                // Position 0 then holds either the blank entry or the first real condition, and
                // submitReport treats position 0 as nothing chosen.
                conditionAdapter.addAll(conditions);
                spinner.setAdapter(conditionAdapter);
            } else {
                view.setTag(byType.get(category.id).get(0));
            }
        }

        // Restores an existing report. Each stored code is looked up in Catalog, and its type
        // picks the view: the matching spinner entry is selected, or the check box is ticked.
        if( reportId > 0 ) {
            problems = intent.getIntArrayExtra("problems");
            suggestion = intent.getStringExtra("suggestion");
            if( !suggestion.isEmpty() ) {
                EditText txt = (EditText)findViewById(R.id.suggestion);
                txt.setText(suggestion);
            }
            // healthLevel is 1-based and defaults to 2, while the overall health spinner is
            // 0-based, so level 2 selects position 1. submitReport adds the 1 back.
            healthLevel = intent.getIntExtra("healthLevel", 2);
            ((Spinner) findViewById(R.id.overrallHealth)).setSelection(healthLevel - 1);

            for( int i = 0; i < problems.length; ++i ) {
                Catalog.Condition condition = Catalog.findCondition(problems[i]);
                // condition.type is 1-based into CATEGORIES; for example, type 10 reads
                // CATEGORIES[9].
                Catalog.Category category = Catalog.CATEGORIES[condition.type-1];
                Integer viewId = viewIdByCategory.get(condition.type);
                // A category with no view here (types 1 to 4) is logged and not shown.
                if( viewId == null ) {
                    Log.e("ReportActivity", "invalid category id:" + condition.type);
                    continue;
                }
                if( category.group == 0 ) {
                    Spinner spinner = (Spinner)findViewById(viewId);
                    // Conditions of one type may share a sortOrder, so the condition's own
                    // position in the spinner is selected.
                    spinner.setSelection(((ArrayAdapter<Catalog.Condition>) spinner.getAdapter()).getPosition(condition));
                } else {
                    CheckBox cb = (CheckBox)findViewById(viewId);
                    cb.setChecked(true);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up is blocked like back: the page closes only through quit or submit.
                onBackPressed();
                return true;
            // Loads the EKG record for dataId, decodes its Base64 samples with Base64.DEFAULT,
            // and opens the chart page.
            case R.id.history_action:
                RequestParams params = new RequestParams("userData", "getEkgData");
                params.putString("id", String.valueOf(dataId));
                ApiCallback.sendRequest(ReportActivity.this, params, null, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject res) throws JSONException {
                        String data = res.getString("data");
                        String time = res.getString("measure_time");
                        byte[] values = Base64.decode(data, Base64.DEFAULT);

                        // The chart page receives the decoded bytes along with the measure time,
                        // heart rate and status from the same reply; getInt throws JSONException
                        // if either number is missing.
                        Intent intent = new Intent(ReportActivity.this, EKGChartActivity.class);
                        intent.putExtra("time", time);
                        intent.putExtra("values", values);
                        intent.putExtra("heartRate", res.getInt("heart_rate"));
                        intent.putExtra("status", res.getInt("status"));
                        startActivity(intent);
                    }
                });
                break;
            case R.id.quit_action:
                // Quitting skips the report and sends state 1 straight away.
                sendTaskState(1);
                return true;
            case R.id.submit_action:
                // Submitting posts the report first, and state 3 is sent only after that post
                // succeeds.
                submitReport();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the report JSON from the current views. Each spinner past position 0 and each checked
     * box adds its condition's code to problems, in HashMap iteration order rather than screen
     * order.
     */
    private void submitReport() {

        Iterator<Map.Entry<Integer, Catalog.Category>> it = categoryViews.entrySet().iterator();
        JSONObject report = new JSONObject();
        try {
            JSONArray problems = new JSONArray();
            while (it.hasNext()) {
                HashMap.Entry<Integer, Catalog.Category> entry = it.next();
                View view = findViewById(entry.getKey());
                Catalog.Category category = entry.getValue();
                Catalog.Condition c;
                if( category.group == 0 ) {
                    Spinner spinner = (Spinner)view;
                    // Position 0 counts as nothing chosen, and -1 means no selection at all.
                    if( spinner.getSelectedItemPosition() <= 0 )
                        continue;

                    c = (Catalog.Condition)spinner.getSelectedItem();
                    problems.put(c.code);
                } else {
                    CheckBox cb = (CheckBox)view;
                    if( !cb.isChecked() )
                        continue;

                    // The tag, set in onCreate, holds the category's first condition.
                    c = (Catalog.Condition)cb.getTag();
                    problems.put(c.code);
                }

            }
            // reportId is 0 for a new report and is sent as 0.
            report.put("id", reportId);
            report.put("memberId", memberId);
            report.put("taskId", taskId);

            report.put("problems", problems);
            // The spinner position is 0-based, so adding 1 gives the 1-based level; for example,
            // position 1 is sent as level 2.
            report.put("healthLevel", ((Spinner)findViewById(R.id.overrallHealth)).getSelectedItemPosition() + 1);
            report.put("suggestion", ((EditText)findViewById(R.id.suggestion)).getText().toString());
        } catch (JSONException ex) {
            Log.e("ReportActivity", "Cant create report json data");
        }

        Log.d("ReportActivity", "Report out:" + report.toString());

        RequestParams params = new RequestParams("report", "doctor_add");
        // The report JSON is passed separately from the params, and only a successful reply moves
        // the task to state 3.
        ApiCallback.sendRequest(ReportActivity.this, params, report, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                sendTaskState(3);
            }
        });
    }
}
