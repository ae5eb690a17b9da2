/*
 * Shows a paged list of trial records fetched from the server and lets the user grant, reject or
 * end each one. onCreate calls loadTrials(0, 20), whose reply goes to showTrials to build a
 * TrialListAdapter on memberList. When the server reports more rows, an EndlessScrollListener then
 * calls loadTrials with the loaded item count to append further pages of at most 10 rows until the
 * total is reached. The field total is shared between each reply and that listener. The click
 * handlers read the Detail from the clicked view's tag, send one request, and on success update or
 * remove that row through the adapter the first page set.
 */
package net.zenvevan.iCare;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.EndlessScrollListener;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.Detail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientTrialActivity extends AppCompatActivity {
    private ListView memberList;
    private SwipeRefreshLayout refreshLayout;
    private EndlessScrollListener scrollListener;
    /**
     * Row count the server last reported, or the page length when a reply has no "total". Every
     * reply overwrites it, and the scroll listener compares the loaded item count against it.
     */
    int total = 0;

    /**
     * Every key is required, so a missing or mistyped key throws JSONException. is_active counts
     * as true only when it equals 1.
     */
    private Detail parseTrial(JSONObject json) throws JSONException {
        return new Detail(json.getInt("id"),
                json.getString("name"),
                json.getString("phone"),
                json.getString("startDate"), json.getString("createDate"),
                json.getInt("is_active") == 1);
    }

    /**
     * Only clears the pull-to-refresh spinner, five seconds after the pull; the list is not
     * fetched again. The Handler is bound to the calling thread's looper, which for onRefresh is
     * the UI thread.
     */
    public void stopRefreshDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 5000);
    }

    /**
     * Each call replaces the list's adapter with a new one holding these rows. If any row fails to
     * parse, the catch also skips setAdapter, so memberList keeps the adapter it had, which is
     * none on the first page.
     */
    public void showTrials(JSONArray trial) {
        Vector<Detail> trialDetails = new Vector<Detail>();
        try {
            for (int i = 0; i < trial.length(); ++i) {
                JSONObject one = trial.getJSONObject(i);
                Detail detail = parseTrial(one);
                trialDetails.add(detail);
            }
            TrialListAdapter adapter = new TrialListAdapter(this, trialDetails);
            memberList.setAdapter(adapter);
        } catch (JSONException e) {

        }
    }

    /**
     * offset is the number of rows already loaded, and 0 marks the first page. The first page
     * builds the adapter and the scroll listener, and later pages append to that adapter.
     */
    public void loadTrials(int offset, int limit) {
        // The offset goes out as "lastId", so the server receives the number of rows already
        // loaded, not a row id.
        RequestParams params = new RequestParams("service", "get_trial_list");
        params.putString("lastId", String.valueOf(offset));
        params.putString("limit", String.valueOf(limit));
        // Captured now because the reply arrives later, after further calls may have started with
        // other offsets.
        final boolean first = (offset == 0);
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override public void onSuccess(JSONObject result) throws JSONException {
                JSONArray trial = result.getJSONArray("trial");
                // Without "total" the page length is used, so total equals trial.length() and the
                // paging condition below fails: that reply's rows are all that show.
                total = result.has("total")
                        ? result.getInt("total") : trial.length();
                // A total of 0 changes nothing, so an empty first reply leaves the list with no
                // adapter.
                if (total > 0) {
                    if (first) {
                        showTrials(trial);
                        // Paging is needed only when the server reports more rows than the first
                        // page, and only once that page has set the adapter that later pages
                        // append to. With total 45 and a first page of 20, the listener starts
                        // with an item count of 20.
                        if (total > trial.length() && memberList.getAdapter() != null) {
                            Log.d("Patients", "Set scroll listener");
                            scrollListener = new EndlessScrollListener() {
                                @Override public boolean loadNextPage(int page,
                                        int itemCount) {
                                    Log.d("Patients",
                                            "total=" + total + ",current="
                                                    + itemCount);
                                    // With total 45 the listener asks at itemCount 20, giving
                                    // remain 25 and a page of 10, so loadTrials(20, 10). At 30 the
                                    // page is again 10, and at 40 remain is 5, so loadTrials(40,
                                    // 5). At 45 the branch is skipped.
                                    if (itemCount < total) {
                                        int remain = total - itemCount;
                                        int pageSize = remain > 10 ? 10 : remain;
                                        loadTrials(itemCount, pageSize);
                                        return true;
                                    }
                                    // Once every reported row is loaded, the listener is detached
                                    // so further scrolling sends no more requests.
                                    memberList.setOnScrollListener(null);
                                    Log.d("Patients", "Unset scroll listener");
                                    return false;
                                }
                            };
                            memberList.setOnScrollListener(scrollListener);
                            scrollListener.setPreviousTotal(trial.length());
                        }
                    } else {
                        // Later pages parse like showTrials but append to the existing adapter. A
                        // parse error keeps the rows parsed before it and drops the rest of that
                        // page.
                        Vector<Detail> trialDetails = new Vector<Detail>();
                        try {
                            for (int i = 0; i < trial.length(); ++i) {
                                JSONObject one = trial.getJSONObject(i);
                                Detail detail = parseTrial(one);
                                trialDetails.add(detail);
                            }
                        } catch (JSONException e) {

                        }
                        if (trialDetails.size() > 0) {
                            // Relies on the adapter the first page set through showTrials.
                            ((TrialListAdapter) memberList.getAdapter()).addAll(trialDetails);
                        }
                        memberList.invalidate();
                    }
                }
            }
        });
    }

    /**
     * A non-null saved state means the system recreated this screen. The app is restarted through
     * Utils.restartApp, and the method returns before any view is set up.
     */
    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_patient_trial);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        // Lookup the refresh layout
        refreshLayout = findViewById(R.id.swipeContainer);

        // Stop the refresh indicator after a delay
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                stopRefreshDelayed();
            }
        });
        // Configure the refreshing colors
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        memberList = findViewById(R.id.memberList);
        // The first page is 20 rows. Pages fetched while scrolling hold at most 10.
        loadTrials(0, 20);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The view's tag must carry the row's Detail, and its getRank() value is sent as serviceId. On
     * success the row is marked selected, its value is set to today's date as yyyy-MM-dd, and the
     * list redraws. If the request fails, nothing changes here.
     */
    public void onAcceptClick(final View view) {
        final Detail member = (Detail) view.getTag();
        RequestParams params = new RequestParams("service", "grant_trial");
        params.putInt("serviceId", member.getRank());
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override public void onSuccess(JSONObject result) {
                member.setSelected(true);
                member.setValue(
                        new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                ((TrialListAdapter) memberList.getAdapter()).notifyDataSetChanged();
                memberList.invalidate();
            }
        });
    }

    /**
     * On success the row is removed from the adapter and the list redraws. The row stays if the
     * request fails.
     */
    public void onRejectClick(final View view) {
        final Detail member = (Detail) view.getTag();
        RequestParams params = new RequestParams("service", "reject_trial");
        params.putInt("serviceId", member.getRank());
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override public void onSuccess(JSONObject result) {
                ((TrialListAdapter) memberList.getAdapter()).remove(member);
                ((TrialListAdapter) memberList.getAdapter()).notifyDataSetChanged();
                memberList.invalidate();
            }
        });
    }

    /**
     * Same flow as onRejectClick, but it sends terminate_trial, and the row is removed once the
     * server accepts.
     */
    public void onRevokeClick(final View view) {
        final Detail member = (Detail) view.getTag();
        RequestParams params = new RequestParams("service", "terminate_trial");
        params.putInt("serviceId", member.getRank());
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override public void onSuccess(JSONObject result) {
                ((TrialListAdapter) memberList.getAdapter()).remove(member);
                ((TrialListAdapter) memberList.getAdapter()).notifyDataSetChanged();
                memberList.invalidate();
            }
        });
    }
}
