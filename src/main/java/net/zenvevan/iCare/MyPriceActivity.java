/*
 * Lets the doctor view and edit the price of one one-time service and of three plans. loadPrices
 * fetches doctor/get_service_prices, divides each amount by 100, writes it into the matching edit
 * field and remembers it in oneTimePrice and planPrices. When saving, savePrices compares each
 * field with those remembered values and sends only the differences through
 * doctor/set_service_prices. After a successful save, the sent values become the new baseline.
 */
package net.zenvevan.iCare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPriceActivity extends AppCompatActivity {
    /**
     * Lets anonymous callbacks reach the activity, since inside them this means the callback.
     */
    private final Activity activity = this;
    private int oneTimePrice;
    /**
     * Last loaded or saved whole-unit price for each plan. Index i pairs with priceViewIds[i],
     * with the i-th entry of the server's plans array, and with plan id i + 1 when saving.
     */
    private int planPrices[] = new int[3];
    private int priceViewIds[] = new int[] {
            R.id.quarterlyPrice,
            R.id.halfYearPrice,
            R.id.yearlyPrice,
    };

    /**
     * The response must hold at least one one-time service and three plans, because getJSONObject
     * throws JSONException for a missing index.
     */
    private void loadPrices() {
        ApiCallback.sendRequest(this, new RequestParams("doctor", "get_service_prices"), null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonResp) throws JSONException {
                JSONArray oneTimeServices = jsonResp.getJSONArray("one_time_services");
                JSONArray plans = jsonResp.getJSONArray("plans");

                // Integer division drops the remainder, so a stored 12345 shows as 123. Only the
                // first one-time service is read.
                oneTimePrice = oneTimeServices.getJSONObject(0).getInt("price") / 100;
                Utils.setEditText(activity, R.id.onetimePrice, oneTimePrice+"");

                for (int i=0; i<planPrices.length; ++i) {
                    planPrices[i] = plans.getJSONObject(i).getInt("price") / 100;
                    Utils.setEditText(activity, priceViewIds[i], planPrices[i]+"");
                }
            }
        });
    }

    private void showMessage(int resourceId) {
        new AlertDialog.Builder(activity)
                .setPositiveButton(R.string.ok, null)
                .setMessage(resourceId)
                .create()
                .show();
    }

    /**
     * Sends only the fields whose value differs from the last loaded or saved one. A field set to
     * 150 goes out as 15000. With no differences nothing is sent and the no-change message shows.
     */
    private void savePrices() throws JSONException {
        RequestParams rp = new RequestParams("doctor", "set_service_prices");
        JSONObject data = new JSONObject();
        JSONArray oneTimeServices = new JSONArray();
        JSONArray plans = new JSONArray();

        int newValue = Utils.getIntFromEditText(activity, R.id.onetimePrice);
        // The field values are kept in finals so the success callback can adopt them as the new
        // baseline.
        final int sentOneTimePrice = newValue;
        final int[] sentPlanPrices = new int[planPrices.length];
        if (newValue != oneTimePrice) {
            JSONObject jo = new JSONObject();
            jo.put("id", 2); // fixed value
            // Multiplying by 100 converts the value back to the server's unit.
            jo.put("price", newValue*100);
            oneTimeServices.put(jo);
        }

        for(int i=0; i<planPrices.length; ++i) {
            newValue = Utils.getIntFromEditText(activity, priceViewIds[i]);
            sentPlanPrices[i] = newValue;
            if (newValue != planPrices[i]) {
                JSONObject jo = new JSONObject();
                // Plan ids follow position: index 0 is sent as id 1 and index 2 as id 3.
                jo.put("id", i + 1);
                jo.put("price", newValue*100);
                plans.put(jo);
            }
        }

        if (oneTimeServices.length() > 0) {
            data.put("one_time_services", oneTimeServices);
        }

        if (plans.length() > 0) {
            data.put("plans", plans);
        }

        // Each array is added only when it is non-empty, so an empty data object means every field
        // matched its baseline.
        if (data.length() == 0) {
            showMessage(R.string.no_change);
        } else {
            ApiCallback.sendRequest(this, rp, data, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject jsonResp) {
                    showMessage(R.string.priceSaved);
                    // what was saved is what later saves compare with
                    oneTimePrice = sentOneTimePrice;
                    // The whole array is replaced, including unchanged entries, which already
                    // equal the old values.
                    planPrices = sentPlanPrices;
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
        } else {
            setContentView(R.layout.activity_my_price);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

            loadPrices();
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

    /**
     * Any exception thrown while reading the fields or building the request shows the
     * system-problem dialog instead of propagating.
     */
    public void onSaveClicked(View view) {
        try {
            savePrices();
        } catch(Exception e) {
            showMessage(R.string.system_problem);
        }
    }

    /**
     * Opens ServiceDetailActivity with no extras.
     */
    public void onInfoClikced(View view) {
        Intent intent = new Intent(this, ServiceDetailActivity.class);
        startActivity(intent);
    }
}
