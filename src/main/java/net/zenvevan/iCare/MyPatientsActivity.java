/*
 * Shows the doctor's patients as a list filled page by page from the doctor/get_patient_list
 * request. onCreate sets up the toolbar, the pull-to-refresh spinner and the list, then asks for
 * the first 20 records. loadPatients treats offset 0 as a fresh load, which builds a new adapter
 * through showPatients, and treats any other offset as an append to that adapter. When the
 * server's total is larger than the first page, an EndlessScrollListener is attached that requests
 * further pages of at most 10 until the offset reaches totalCount. Tapping a row opens
 * PatientDetailActivity for that member.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Vector;

import net.zenvevan.iCare.common.MemberRecord;
import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.EndlessScrollListener;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPatientsActivity extends AppCompatActivity {
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Total number of patients reported by the most recent response; each response overwrites it,
     * and the scroll listener pages against it.
     */
    int totalCount = 0;
    /**
     * Created only when the first page is shorter than the total, and kept so setPreviousTotal is
     * called on the same instance that was attached.
     */
    private EndlessScrollListener scrollListener;

    /**
     * is_male and has_plan arrive as integers, and only the value 1 counts as true. A missing key
     * or a wrong type throws JSONException to the caller.
     */
    private MemberRecord parsePatient(JSONObject data) throws JSONException {
        return new MemberRecord(
                data.getInt("id"),
                data.getString("name"),
                data.getInt("age"),
                data.getInt("is_male") == 1,
                data.getInt("has_plan") == 1);
    }

    /**
     * Stops the spinner 5000 ms after the call, using a Handler bound to the calling thread, which
     * here is the UI thread from onRefresh.
     */
    public void hideRefreshAfterDelay() {
        new Handler().postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            },
            5000
        );
    }

    /**
     * Every row is parsed before a new MemberListAdapter is installed, so one bad row leaves the
     * previous adapter in place.
     */
    public void showPatients(JSONArray data) {
        Vector<MemberRecord> members = new Vector<>();
        try {
            for (int i=0; i<data.length(); ++i) {
                members.add(parsePatient(data.getJSONObject(i)));
            }

            MemberListAdapter mla = new MemberListAdapter(this, members);
            listView.setAdapter(mla);
        } catch (JSONException ignore) {
        }
    }

    public void loadPatients(final int offset, int limit) {
        RequestParams rp = new RequestParams("doctor", "get_patient_list");
        rp.putString("start", String.valueOf(offset));
        rp.putString("limit", String.valueOf(limit));

        // Captured here because the request completes asynchronously. Offset 0 replaces the
        // adapter and any other offset appends to it, so the first call must use offset 0.
        final boolean refresh = (offset == 0);

        ApiCallback.sendRequest(this, rp, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonResp) throws JSONException {
                totalCount = jsonResp.getInt("total");
                // With a total of 0 the rest of the response is ignored and the list keeps
                // whatever it showed.
                if (totalCount > 0) {
                    JSONArray data = jsonResp.getJSONArray("data");
                    if (refresh) {
                        showPatients(data);
                        // Paging is needed only when the first page did not hold every record,
                        // e.g. 20 rows of a total of 35.
                        if (totalCount > data.length()) {
                            Log.d("Patients", "Set scroll listener");

                            scrollListener = new EndlessScrollListener() {
                                @Override
                                public boolean loadNextPage(int page, int offset) {
                                    Log.d("Patients", "total=" + totalCount + ",current=" + offset);
                                    if (offset< totalCount) {
                                        final int MAX_RECORDS = 10;
                                        int leftRecords = totalCount - offset;
                                        if (leftRecords > MAX_RECORDS) {
                                            leftRecords = MAX_RECORDS;
                                        }
                                        loadPatients(offset, leftRecords);
                                        return true;
                                    } else {
                                        // Detaching the listener stops further page requests, and
                                        // returning false reports that no page was requested.
                                        listView.setOnScrollListener(null);
                                        Log.d("Patients", "Unset scroll listener");
                                        return false;
                                    }
                                }
                            };
                            listView.setOnScrollListener(scrollListener);
                            // Seeds the listener with the number of rows already on screen, which
                            // is the page showPatients just displayed.
                            scrollListener.setPreviousTotal(data.length());
                        }
                    } else {
                        // Rows parsed before a JSONException are still appended; the failing row
                        // and any rows after it are dropped.
                        Vector<MemberRecord> members = new Vector<>();
                        try {
                            for (int i=0; i<data.length(); ++i) {
                                JSONObject jo = data.getJSONObject(i);
                                members.add(parsePatient(jo));
                            }
                        } catch (JSONException ignore) {
                        }
                        // Empty batches leave the adapter untouched. The cast relies on an earlier
                        // offset-0 load having installed a MemberListAdapter.
                        if (members.size() > 0) {
                            ((MemberListAdapter) listView.getAdapter()).addAll(members);
                        }
                        listView.invalidate();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the system recreated this activity. It hands off to
        // Utils.restartApp and skips all setup below, so listView and swipeRefresh stay null on
        // that path.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
        } else {
            setContentView(R.layout.activity_my_patients);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
            // Pulling down only schedules the spinner to stop; no reload request is made from
            // here.
            swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        hideRefreshAfterDelay();
                    }
                }
            );
            swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

            listView = (ListView) findViewById(R.id.memberList);
            listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row's MemberRecord supplies the memberId extra that
                        // PatientDetailActivity reads.
                        MemberRecord selectedPatient = (MemberRecord) parent.getItemAtPosition(position);

                        Intent intent = new Intent(MyPatientsActivity.this, PatientDetailActivity.class);
                        intent.putExtra("memberId", selectedPatient.getMemberId());
                        startActivity(intent);
                    }
                }
            );

            // First page: offset 0 with 20 records, so loadPatients takes its refresh branch.
            loadPatients(0, 20);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
