/*
 * Shows the doctor's earnings balance and a paged list of monthly income, and lets the doctor
 * withdraw the whole balance. On start it requests the balance and the first 20 months. Further
 * months load in pages of up to 10 through an endless scroll listener keyed by row offset. A
 * withdrawal needs a bound WeChat account, read from MainActivity.wechatBound; without one the
 * bind screen opens, and the withdrawal is sent after a successful return. Tapping a month opens
 * its details.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.EndlessScrollListener;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.NamedValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyActivity extends AppCompatActivity {
    private static String TAG = "Money";
    protected EndlessScrollListener scrollListener;

    protected ListView listView;
    /**
     * Last balance from the server and the amount a withdrawal asks for; reset to 0 after a
     * withdrawal succeeds.
     */
    double balance;
    /**
     * Total months reported by the server, read by the scroll listener.
     */
    protected int totalCount = 0;

    /**
     * A zero balance only shows a toast, so no empty withdrawal is sent.
     */
    private void onCashOutClicked() {
        if (balance == 0) {
            Toast.makeText(this, R.string.no_money, Toast.LENGTH_SHORT).show();
            return;
        }

        // Without a bound WeChat account the bind screen opens first. The withdrawal is sent when
        // it returns with the account bound.
        if (MainActivity.wechatBound) {
            submitWithdrawal();
        } else {
            Intent intent = new Intent(this, BindWechatActivity.class);
            startActivityForResult(intent, 15);
        }
    }

    /**
     * Each row needs a "date" string and a numeric "amount"; a missing one throws JSONException.
     */
    private NamedValue parseIncome(JSONObject jsonObject) throws JSONException {
        final String month = jsonObject.getString("date");
        final double amount = jsonObject.getDouble("amount");

        return new NamedValue(month, amount);
    }

    /**
     * Asks for the whole balance. On success the local balance and its label go to 0 and the
     * server's "msg" is shown in a dialog.
     */
    private void submitWithdrawal() {
        RequestParams params = new RequestParams("withdrawal", "submit_application");
        params.putDouble("amount", balance);

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject payload) throws JSONException {
                balance = 0;

                TextView totalBalance = (TextView) findViewById(R.id.total_balance);
                totalBalance.setText("0 元");

                AlertDialog.Builder builder = new AlertDialog.Builder(MoneyActivity.this);
                builder.setMessage(payload.getString("msg"));
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
            }
        });

    }


    /**
     * The balance is shown with the yuan suffix, e.g. 125.5 becomes "125.5 元".
     */
    private void loadBalance() {
        RequestParams params = new RequestParams("doctor", "get_earnings");

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject payload) throws JSONException {
                balance = payload.getDouble("earnings");
                TextView totalBalance = (TextView) findViewById(R.id.total_balance);
                totalBalance.setText(balance + " 元");
            }
        });
    }

    /**
     * The password is always removed, and the user name only when keepUserName is false; commit
     * writes synchronously, before the caller relaunches the app.
     */
    public void clearCredentials(boolean keepUserName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor editor = prefs.edit();
        if (!keepUserName) {
            editor.remove("user_name");
        }
        editor.remove("password");
        editor.commit();
    }

    /**
     * Builds a new adapter for the first page. The row loop and the adapter setup share one try,
     * so a parse error in any row leaves both the adapter and the click listener unset.
     */
    public void showIncomeList(JSONArray data) {
        Vector<NamedValue> newData = new Vector<>();
        try {
            for (int i = 0; i < data.length(); ++i) {
                newData.add(parseIncome(data.getJSONObject(i)));
            }

            IncomeAdapter incomes = new IncomeAdapter(this, newData);
            listView.setAdapter(incomes);

            // Each row opens the income details for its month name.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NamedValue selectedMonth = (NamedValue) parent.getItemAtPosition(position);
                    Intent intent = new Intent(getApplicationContext(), IncomeDetailsActivity.class);
                    intent.putExtra("month", selectedMonth.getName());
                    startActivity(intent);
                }
            });
        } catch (JSONException e) {
            Log.d(TAG, "initListData: exception" + e.getMessage());
        }
    }

    /**
     * Paging uses a row offset: offset 0 is the first page and builds a new list, and any other
     * offset appends to the adapter already set.
     */
    public void loadMonthlyIncome(final int offset, int limit) {
        RequestParams params = new RequestParams("finance", "get_doctor_monthly");
        params.putString("start", String.valueOf(offset));
        params.putString("limit", String.valueOf(limit));

        final boolean firstPage = (offset == 0);

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject payload) throws JSONException {
                totalCount = payload.getInt("total");
                if (totalCount > 0) {
                    JSONArray data = payload.getJSONArray("data");
                    if (firstPage) {
                        showIncomeList(data);
                        if (totalCount > data.length()) {
                            Log.d("MeasureData", "Set scroll listener");
                            scrollListener = new EndlessScrollListener() {

                                @Override
                                public boolean loadNextPage(int page, int loaded) {

                                    Log.d("MeasureData", "total=" + totalCount + ",current=" + loaded);
                                    // Page size is 10 or the remainder, e.g. a total of 27 with 20
                                    // rows loaded gives offset 20 and pageSize 7.
                                    if (loaded < totalCount) {
                                        int pageSize = 10;
                                        if (totalCount - loaded <= 10) {
                                            pageSize = totalCount - loaded;
                                        }
                                        loadMonthlyIncome(loaded, pageSize);
                                        return true;     //Keep scrolling.
                                    } else {
                                        // With every row loaded the listener is removed, so
                                        // scrolling sends no more requests.
                                        listView.setOnScrollListener(null);
                                        Log.d("MeasureData", "Unset scroll listener");
                                    }
                                    return false;
                                }
                            };
                            listView.setOnScrollListener(scrollListener);
                            scrollListener.setPreviousTotal(data.length());
                        }

                    } else {
                        Vector<NamedValue> newData = new Vector<>();
                        try {
                            for (int i = 0; i < data.length(); ++i) {
                                JSONObject jsonObject = data.getJSONObject(i);
                                newData.add(parseIncome(jsonObject));
                            }
                        } catch (JSONException e1) {
                            /*
                             * We don't expect exceptions here.
                             * Just keep the items parsed so far.
                             */
                        }

                        // Appends to the IncomeAdapter that showIncomeList installed for the first
                        // page.
                        if (newData.size() > 0) {
                            ((IncomeAdapter) listView.getAdapter()).addAll(newData);
                        }

                        listView.invalidate();
                    }

                }// if totalCount > 0
            }// onSuccess
        });
    }

    /**
     * Clears the password but keeps the user name, then relaunches the app's entry screen and
     * finishes this one.
     */
    public void logoff(View v) {
        clearCredentials(true); // keep username

        Intent launchIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);

        this.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a return after a successful binding (result code 15) submits the withdrawal.
        if (requestCode == 15 && resultCode == 15) {
            submitWithdrawal();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance restarts the app instead of rebuilding this screen.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_money);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // User type 30 gets no up button or icon in the toolbar.
        if (MainActivity.userType != 30) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);
        }

        listView = (ListView) findViewById(R.id.listView);
        loadBalance();
        loadMonthlyIncome(0, 20);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_money, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Finishes the screen, then leaves the switch to return true.
            case android.R.id.home:
                finish();
                break;
            case R.id.cashOut:
                onCashOutClicked();
                return true;
            case R.id.financialDetail:
                startActivity(new Intent(this, FinancialDetailActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
