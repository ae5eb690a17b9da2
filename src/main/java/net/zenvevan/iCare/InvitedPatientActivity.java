/*
 * Loads invited names page by page from member/get_customer_invites into an ArrayAdapter. The
 * scroll listener asks for the next page, starting at the number of rows already shown, until that
 * number reaches the server's total. totalCount is shared by three methods: the load callback sets
 * it, the listener reads it, and onActivityResult raises it by one for each invite made from this
 * screen. The menu's invite action opens CreateCustomerInviteActivity with request code 7.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.EndlessScrollListener;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Names of the customers this doctor invited, 20 a page; the menu invites another one, who is
 * put at the top.
 */
public class InvitedPatientActivity extends AppCompatActivity {
    /**
     * The total the server last reported. It stays 0 until the first page answers, so until then
     * the listener sees every row count as complete.
     */
    int totalCount = 0;
    private ArrayAdapter<String> adapter;

    /**
     * Fetches up to 20 invites from offset start and appends their names in server order.
     */
    public void loadInvites(int start) {
        RequestParams params = new RequestParams("member", "get_customer_invites");
        params.putInt("start", start);
        params.putInt("limit", 20);
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                // Every page overwrites the total, so a count that changed on the server is picked
                // up on the next page.
                totalCount = json.getInt("total");
                JSONArray data = json.getJSONArray("data");
                // An empty data array adds nothing and leaves the list as it was.
                for (int i = 0; i < data.length(); i++) {
                    adapter.add(data.getJSONObject(i).getString("name"));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 7 gets result 7 with the new invite's id and name.
        if (requestCode == 7 && resultCode == 7) {
            // Index 0 puts the new name first, while the older rows keep their order below it.
            adapter.insert(data.getStringExtra("name"), 0);
            // The server counts the new invite too, so later pages start one row further.
            totalCount++;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_invited_patient);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.invitedList);
        listView.setAdapter(adapter);
        // The next page starts after the rows shown; the listener stops asking once all are in.
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean loadNextPage(int page, int totalItemsCount) {
                // Example: with 20 rows shown and a total of 20, nothing more is loaded; with a
                // total of 45, the next request starts at offset 20.
                if (totalItemsCount >= totalCount) {
                    return false;
                }
                loadInvites(totalItemsCount);
                return true;
            }
        });
        // Only the first page is requested here; every later page comes from the scroll listener.
        loadInvites(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_invited_patient, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.invite_customer_action:
                // Request code 7 must match the check in onActivityResult, or the new invite is
                // never added.
                startActivityForResult(new Intent(this, CreateCustomerInviteActivity.class), 7);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
