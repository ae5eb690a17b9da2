/*
 * Fetches the service types for one fixed id and lists them, one row per type showing its name and
 * value. onCreate sets up the toolbar and calls loadServiceTypes. Its success callback hands the
 * response's "types" array to showServiceTypes, which turns each entry into a TypeItem and binds
 * the list through an ArrayAdapter. When the activity is recreated from saved state, it restarts
 * the app instead of rebuilding the page.
 */
package net.zenvevan.iCare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.TypeItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailActivity extends AppCompatActivity {

    /**
     * Sends the "service"/"getType" request with the id as a string. The list fills only when
     * onSuccess runs, and a response without a "types" array makes getJSONArray throw
     * JSONException there.
     */
    private void loadServiceTypes(int id ) {
        RequestParams params = new RequestParams("service", "getType");
        params.putString("id", String.valueOf(id) );

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                JSONArray items = response.getJSONArray("types");
                showServiceTypes(items);
            }
        });
    }

    /**
     * Each entry needs an integer "id" and string "name" and "value". One missing key throws
     * before setAdapter, so no rows appear at all, while an empty array gives an adapter with no
     * rows.
     */
    private void showServiceTypes(JSONArray serviceItems) throws JSONException {
        ListView typeListView = (ListView) findViewById(R.id.listView);
        Vector<TypeItem> svcTypeList = new Vector<>();
        for ( int j = 0 ; j < serviceItems.length(); j++) {
            JSONObject obj = serviceItems.getJSONObject(j);
            // The entry's id is passed as both of the first two constructor arguments.
            TypeItem item = new TypeItem(obj.getInt("id"), obj.getInt("id"), obj.getString("name"), obj.getString("value"));
            svcTypeList.add(item);
        }
        ArrayAdapter typeAdapter = new ArrayAdapter<TypeItem>(this, R.layout.service_type_list_item, svcTypeList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every position gets a freshly inflated row and the convertView argument is
                // overwritten, so no text carries over from an earlier row.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.service_type_list_item, parent, false);
                TypeItem typeItem = getItem(position);

                TextView textView;
                textView = (TextView) convertView.findViewById(R.id.name);
                textView.setText(typeItem.getName());

                textView = (TextView) convertView.findViewById(R.id.value);
                textView.setText(typeItem.getValue());
                return convertView;
            }
        };
        typeListView.setAdapter(typeAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreation from saved state goes to Utils.restartApp and returns before setContentView,
        // so nothing below runs.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_service_detail);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        // The list stays empty until the response arrives.
        loadServiceTypes(9);
    }

    // Respond to the action bar's Up/Home button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this page and returns to the one that launched it; every other item goes to
        // the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
