/*
 * Lists financial records from the server a page at a time. onCreate requests the first 20 rows
 * from offset 0. The callback stores the reported total, builds the list adapter, and installs an
 * endless-scroll listener when more rows remain. The listener requests further pages of at most
 * 10, and their callback appends to the same adapter. total is shared between the callback, which
 * writes it, and the listener, which reads it. Swipe-to-refresh only clears its spinner. A
 * recreated instance restarts the app instead of rebuilding the screen.
 */
package net.zenvevan.iCare;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.Vector;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.EndlessScrollListener;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.FinancialRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinancialDetailActivity extends AppCompatActivity {
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private EndlessScrollListener scrollListener;
    /**
     * Written by every response and read by the scroll listener to decide whether more rows exist.
     */
    int total = 0;

    private FinancialRecord parseDetail(JSONObject jsonObj) throws JSONException {
        // A missing key throws JSONException, which the callers catch.
        return new FinancialRecord(jsonObj.getDouble("amount"),
                jsonObj.getString("name"), jsonObj.getString("date"));
    }

    /**
     * Clears the refresh spinner after duration milliseconds. Swiping does not reload any data.
     */
    public void stopRefreshingDelayed(int duration) {
        // The Handler is bound to the calling thread's Looper; here that is the UI thread, through
        // onRefresh.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, duration);
    }

    /**
     * Each call builds a new adapter that replaces the old one. A malformed entry jumps to the
     * catch before setAdapter, so the list keeps its previous contents.
     */
    public void showDetails(JSONArray data) {
        Vector<FinancialRecord> financialVect = new Vector<FinancialRecord>();
        try {
            for (int i = 0; i < data.length(); i++) {
                financialVect.add(parseDetail(data.getJSONObject(i)));
            }
            FinancialDetailAdapter adapter = new FinancialDetailAdapter(this, financialVect);
            listView.setAdapter(adapter);
        }
        catch (JSONException e) {
            Log.e("FinancialDetail", e.toString());
        }
    }

    public void loadDetails(int pos, int count) {
        RequestParams params = new RequestParams("doctor", "get_financial_detail");
        // pos is the offset of the first row wanted, and count is the page size. Both are sent as
        // strings.
        params.putString("start", String.valueOf(pos));
        params.putString("limit", String.valueOf(count));

        // Only offset 0 creates the adapter and the scroll listener. Every later page appends to
        // that adapter.
        final boolean isFirstPage = pos == 0;

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                total = response.getInt("total");
                // A total of 0 shows nothing and sets no adapter.
                if (total > 0) {
                    JSONArray records = response.getJSONArray("data");

                    if (isFirstPage) {
                        showDetails(records);

                        // The listener is needed only when the first page did not cover
                        // everything. For example, total 35 with 20 rows shown installs it.
                        if (total > records.length()) {
                            Log.d("FinancialDetail", "Set scroll listener");
                            scrollListener = new EndlessScrollListener() {
                                @Override
                                public boolean loadNextPage(int page, int totalItemsCount) {
                                    Log.d("FinancialDetail", "total=" + total + ",current=" + totalItemsCount);
                                    // Example: total 35 with 20 rows loaded requests 10 rows at
                                    // offset 20, then 5 rows at offset 30. At 35 the listener
                                    // removes itself.
                                    if (totalItemsCount < total) {
                                        int remaining = total - totalItemsCount;
                                        int requestNum = remaining > 10 ? 10 : remaining;
                                        loadDetails(totalItemsCount, requestNum);
                                    } else {
                                        listView.setOnScrollListener(null);
                                        Log.d("FinancialDetail", "Unset scroll listener");
                                        return false;
                                    }
                                    return true;
                                }
                            };
                            listView.setOnScrollListener(scrollListener);
                            // The listener is seeded with the row count already on screen.
                            scrollListener.setPreviousTotal(records.length());
                        }
                    } else {
                        // A malformed entry ends the loop in the empty catch, but rows parsed
                        // before it are still appended.
                        Vector<FinancialRecord> financialVect = new Vector<FinancialRecord>();
                        try {
                            for (int i = 0; i < records.length(); i++) {
                                financialVect.add(parseDetail(records.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                        }

                        if (financialVect.size() > 0) {
                            // The cast relies on the adapter that the first page installed.
                            FinancialDetailAdapter adapter = (FinancialDetailAdapter)listView.getAdapter();
                            adapter.addAll(financialVect);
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
        if (savedInstanceState!= null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_financial_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A zero delay clears the spinner at once. No data is reloaded.
                stopRefreshingDelayed(0);
            }
        });
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        listView = (ListView)findViewById(R.id.memberList);
        loadDetails(0, 20);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
