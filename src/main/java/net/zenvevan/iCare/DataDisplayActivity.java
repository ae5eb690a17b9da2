/*
 * Shows a member's measurement history as a list that grows in both directions. loadRecords
 * fetches pages by offset. The first page fills the adapter and, if the server reports more rows,
 * installs an endless-scroll listener that requests further pages of at most 10. Pull-to-refresh
 * calls loadNewer, which asks for rows after the newest shown id and puts them on top. totalCount
 * is shared by the request callbacks and the scroll listener and holds the last total the server
 * reported; tapping a row opens a screen chosen by the record type.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Vector;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.EndlessScrollListener;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.MeasureRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataDisplayActivity extends AppCompatActivity {
    private ListView listView;
    private MeasurementListAdapter adapter;
    private String memberName;
    private int memberId;
    private SwipeRefreshLayout refreshLayout;

    /**
     * start is the offset and limit the page size; start 0 marks the first page, the only case
     * that sets up scrolling and stops the refresh spinner.
     */
    public void loadRecords(int start, int limit) {
        // memberId 0 is the intent default when no id was passed, so nothing is requested.
        if (memberId == 0) {
            Log.d("DataDisplay", "No member id");
            return;
        }

        RequestParams params = new RequestParams("userData", "getSummary");
        params.putString("member_id", String.valueOf(memberId));
        params.putString("start", String.valueOf(start));
        params.putString("limit", String.valueOf(limit));
        final boolean isFirstPage = (start == 0);
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                // Stored on every reply, so the scroll listener compares against the latest total.
                totalCount = json.getInt("total");
                if (totalCount > 0) {
                    JSONArray ja = json.getJSONArray("data");
                    if (isFirstPage) {
                        addRecords(memberId, ja);
                        // Paging is set up only when the first page did not hold everything; for
                        // example, total 15 with 15 rows returned installs no listener.
                        if (totalCount > ja.length()) {
                            Log.d("MeasureData", "Set scroll listener");
                            scrollListener = new EndlessScrollListener() {
                                @Override
                                public boolean loadNextPage(int page, int totalItemsCount) {
                                    Log.d("MeasureData", "total=" + totalCount + ",current=" + totalItemsCount);
                                    if (totalItemsCount < totalCount) {
                                        int loadCount = totalCount - totalItemsCount;
                                        if (loadCount > 10) {
                                            loadCount = 10;
                                        }
                                        loadRecords(totalItemsCount, loadCount);
                                        return true;
                                    } else {
                                        listView.setOnScrollListener(null);
                                        Log.d("MeasureData", "Unset scroll listener");
                                        return false;
                                    }
                                }
                            };
                            listView.setOnScrollListener(scrollListener);
                            // Seeds the listener with the first page's row count.
                            scrollListener.setPreviousTotal(ja.length());
                        }
                    } else {
                        Vector<MeasureRecord> records = new Vector<MeasureRecord>();
                        // Rows parsed before a malformed entry are kept and appended; the rest of
                        // that page is dropped without notice.
                        try {
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject j = ja.getJSONObject(i);
                                int type = j.getInt("type");
                                // Type 3 rows carry their level in health_level, every other type
                                // in quality.
                                int level = j.getInt(type == 3 ? "health_level" : "quality");
                                records.add(new MeasureRecord(j.getInt("id"), memberId, j.getInt("reference_id"), type, j.getString("create_time"), level));
                            }
                        } catch (JSONException e) {
                        }
                        // Later pages are appended below the rows already shown.
                        if (records.size() > 0) {
                            ((MeasurementListAdapter) listView.getAdapter()).addAll(records);
                        }
                        listView.invalidate();
                    }
                }
            }

            @Override
            public void onComplete() {
                // A pull to refresh on an empty list loads the first page through here.
                if (isFirstPage) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Shared with the scroll listener created in loadRecords; 0 until the first reply arrives.
     */
    int totalCount = 0;
    private EndlessScrollListener scrollListener;
    /**
     * The batch is added only after every row parses, so one bad entry means nothing from this
     * page is shown, unlike the later-page path.
     */
    public void addRecords(int memberId, JSONArray ja) {
        Vector<MeasureRecord> records = new Vector<MeasureRecord>();
        try {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject j = ja.getJSONObject(i);
                int type = j.getInt("type");
                int level = j.getInt(type == 3 ? "health_level" : "quality");
                records.add(new MeasureRecord(j.getInt("id"), memberId, j.getInt("reference_id"), type, j.getString("create_time"), level));
            }

            adapter.addAll(records);
        } catch (JSONException e) {
        }
    }

    public void loadNewer() {
        // With nothing shown there is no newest id to ask after, so a first-page load is done
        // instead, and its onComplete clears the spinner.
        if (adapter.getCount() == 0) {
            loadRecords(0, 20);
            return;
        }
        RequestParams params = new RequestParams("userData", "getSummary");
        params.putString("member_id", String.valueOf(this.memberId));
        // Item 0 is the top row; the server is asked for up to 10 rows after its id.
        params.putString("lastId", String.valueOf(adapter.getItem(0).getId()));
        params.putString("limit", "10");

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                // A zero total leaves the list untouched.
                if (json.getInt("total") == 0) {
                    return;
                }

                JSONArray ja = json.getJSONArray("data");
                int valid = 0;
                try {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject j = ja.getJSONObject(i);
                        int type = j.getInt("type");
                        MeasureRecord rec = new MeasureRecord(j.getInt("id"), DataDisplayActivity.this.memberId, j.getInt("reference_id"), type, j.getString("create_time"), j.getInt(type == 3 ? "health_level" : "quality"));
                        // Each row goes in at position 0, so the reply's order is reversed on
                        // screen: data [A, B] ends up as B, A above the old rows.
                        adapter.insert(rec, 0);
                        valid++;
                    }
                } catch (JSONException e) {
                    // Rows inserted before a parse error stay in the list.
                    Log.d("DataDisplay", e.toString());
                }

                if (valid > 0) {
                    listView.invalidate();
                }
            }

            @Override
            public void onComplete() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_data_display);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        Intent intent = getIntent();
        memberName = intent.getStringExtra("memberName");
        // A missing extra gives 0, which makes loadRecords request nothing.
        memberId = intent.getIntExtra("memberId", 0);
        setTitle(memberName + "的数据");
        loadRecords(0, 20);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // 添加新纪录
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNewer();
            }
        });
        // 配置刷新屏幕
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);

        listView = (ListView) findViewById(R.id.dataDisplayActions);
        adapter = new MeasurementListAdapter(this, new Vector<MeasureRecord>());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                final MeasureRecord rec = (MeasureRecord)parent.getItemAtPosition(position);
                // Type 2 needs a second request: the EKG samples arrive Base64-encoded and are
                // decoded to raw bytes before the chart screen opens.
                if (rec.getType() == 2) {
                    RequestParams params = new RequestParams("userData", "getEkgData");
                    params.putString("id", String.valueOf(rec.getReferenceId()));
                    ApiCallback.sendRequest(DataDisplayActivity.this, params, null, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject json) throws JSONException {
                            String values = json.getString("data");
                            String time = json.getString("measure_time");
                            byte[] bytes = Base64.decode(values, Base64.DEFAULT);
                            Intent intent = new Intent(DataDisplayActivity.this, EKGChartActivity.class);
                            intent.putExtra("time", time);
                            intent.putExtra("values", bytes);
                            intent.putExtra("heartRate", json.getInt("heart_rate"));
                            intent.putExtra("status", json.getInt("status"));
                            startActivity(intent);
                        }
                    });
                } else {
                    Intent intent;
                    // Types 1, 3, 4 and 5 open their screen straight from the row's reference id;
                    // any other type is ignored.
                    if (rec.getType() == 1) {
                        intent = new Intent(DataDisplayActivity.this, BloodPressureActivity.class);
                        intent.putExtra("memberId", rec.getMemberId());
                        intent.putExtra("recId", rec.getReferenceId());
                        intent.putExtra("date", rec.getCreateTime());
                    } else if (rec.getType() == 3) {
                        intent = new Intent(DataDisplayActivity.this, UserReportActivity.class);
                        intent.putExtra("memberName", memberName);
                        intent.putExtra("memberId", rec.getMemberId());
                        intent.putExtra("reportId", rec.getReferenceId());
                    } else if (rec.getType() == 4) {
                        intent = new Intent(DataDisplayActivity.this, DynamicBPDisplayActivity.class);
                        intent.putExtra("recId", rec.getReferenceId());
                        intent.putExtra("memberId", rec.getMemberId());
                        intent.putExtra("memberName", memberName);
                    } else if (rec.getType() == 5) {
                        intent = new Intent(DataDisplayActivity.this, BPScreenDisplayActivity.class);
                        intent.putExtra("recId", rec.getReferenceId());
                        intent.putExtra("memberId", rec.getMemberId());
                    } else {
                        return;
                    }
                    startActivity(intent);
                }
            }
        });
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
