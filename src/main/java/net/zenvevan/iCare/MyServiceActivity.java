/*
 * Lists the doctor's services page by page from the doctor/get_services request, using the same
 * paging scheme as the patient list. Offset 0 builds a fresh ServiceListAdapter, and later offsets
 * append to it. An EndlessScrollListener requests pages of at most 10 while the offset is below
 * the server's total. A total of zero reveals a warning view instead of filling the list. The
 * options menu adds an entry that opens InvitedPatientActivity.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.Vector;

import net.zenvevan.iCare.common.Token;
import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.EndlessScrollListener;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyServiceActivity extends AppCompatActivity {
    /**
     * Total from the latest response; the request callback overwrites it and the scroll listener
     * pages against it.
     */
    int totalCount = 0;
    private EndlessScrollListener scrollListener;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;

    /**
     * Builds a Token from the row's name, level and date. A missing key or a wrong type throws
     * JSONException.
     */
    private Token parseService(JSONObject data) throws JSONException {
        return new Token(data.getString("name"), data.getInt("level"), data.getString("date"));
    }

    private void openInvitedPatients() {
        Intent intent = new Intent(this, InvitedPatientActivity.class);
        startActivity(intent);
    }

    /**
     * Stops the refresh spinner 5000 ms later on the thread that created the Handler, which here
     * is the UI thread.
     */
    public void hideRefreshAfterDelay() {
        new Handler().postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            },
            5000);
    }

    /**
     * The adapter is replaced only after every row parsed. On a parse error the exception is
     * logged and the old list stays.
     */
    public void showServices(JSONArray data) {
        Vector<Token> services = new Vector<>();
        try {
            for (int i=0; i<data.length(); ++i) {
                services.add(parseService(data.getJSONObject(i)));
            }

            ServiceListAdapter sla = new ServiceListAdapter(this, services);
            listView.setAdapter(sla);
        } catch (JSONException e) {
            Log.e("MyService", e.toString());
        }
    }

    public void loadServices(final int offset, int limit) {
        RequestParams rp = new RequestParams("doctor", "get_services");
        rp.putString("start", String.valueOf(offset));
        rp.putString("limit", String.valueOf(limit));

        // Captured before the asynchronous call. It is true only for offset 0, the load that
        // builds the adapter later appends depend on.
        final boolean refresh = (offset == 0);

        ApiCallback.sendRequest(this, rp, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonResp) throws JSONException {
                totalCount = jsonResp.getInt("total");
                if (totalCount > 0) {
                    JSONArray data = jsonResp.getJSONArray("data");

                    if (refresh) {
                        showServices(data);

                        // Paging is set up only when the first page fell short of the total, e.g.
                        // 20 rows of 26.
                        if (totalCount > data.length()) {
                            Log.d("MyService", "Set scroll listener");

                            scrollListener = new EndlessScrollListener() {
                                @Override
                                public boolean loadNextPage(int page, int offset) {
                                    Log.d("MyService", "total=" + totalCount + ",current=" + offset);
                                    if (offset< totalCount) {
                                        final int MAX_RECORDS = 10;
                                        int leftRecords = totalCount - offset;
                                        if (leftRecords > MAX_RECORDS) {
                                            leftRecords = MAX_RECORDS;
                                        }
                                        loadServices(offset, leftRecords);
                                        return true;
                                    } else {
                                        listView.setOnScrollListener(null);
                                        Log.d("MyService", "Unset scroll listener");
                                        return false;
                                    }
                                }
                            };
                            listView.setOnScrollListener(scrollListener);
                            // Tells the listener how many rows are already shown, which is the
                            // length of the page just displayed.
                            scrollListener.setPreviousTotal(data.length());
                        }
                    } else {
                        // Rows parsed before a JSONException are kept and appended; the rest of
                        // the batch is dropped without logging.
                        Vector<Token> services = new Vector<>();
                        try {
                            for (int i = 0; i < data.length(); ++i) {
                                JSONObject jo = data.getJSONObject(i);
                                services.add(parseService(jo));
                            }
                        } catch (JSONException ignore) {
                        }
                        // The cast assumes an offset-0 load already installed a
                        // ServiceListAdapter.
                        if (services.size() > 0) {
                            ((ServiceListAdapter) listView.getAdapter()).addAll(services);
                        }
                        listView.invalidate();
                    }
                } else {
                    // This is the only place the warning's visibility is changed; a later load
                    // that finds services does not hide it.
                    findViewById(R.id.warningText).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation from saved state, Utils.restartApp takes over and none of the views below
        // are looked up.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
        } else {
            setContentView(R.layout.activity_my_service);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Pulling down only starts the timer that ends the spinner; it does
                            // not reload the list.
                            hideRefreshAfterDelay();
                        }
                    }
            );
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            // No item click listener is set, so tapping a row here opens nothing.
            listView = (ListView) findViewById(R.id.memberList);

            // Starts with offset 0 and 20 records, taking the refresh path.
            loadServices(0, 20);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_customer_expand, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // The expand entry from menu_customer_expand opens the invited-patient list.
            case R.id.expand_menu:
                openInvitedPatients();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
