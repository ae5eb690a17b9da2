/*
 * Fetches one month's transactions from the server and lists them, and shows a dialog with a
 * transaction's detail when its row is tapped. onCreate reads the "month" extra and calls
 * loadTransactions, whose callback passes the "data" array to showTransactions. That method parses
 * every entry into a Reading, binds the list and installs the click handler. The click handler
 * sends the detail request with the tapped Reading's id. The up button closes the screen and is
 * shown for every user type except 30.
 */
package net.zenvevan.iCare;

import android.os.Bundle;
import android.support.v7.app.AlertDialog.Builder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvevan.iCare.common.Reading;
import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

public class IncomeDetailsActivity extends AppCompatActivity {
	
	/**
	 * The id is read back through getId for the detail request. A missing key throws JSONException.
	 */
	private Reading parseTransaction(JSONObject transaction) throws JSONException{
    	return new Reading(
				transaction.getInt("id"),
				transaction.getString("description"),
				transaction.getString("time"),
				transaction.getDouble("amount"));
    }

    /**
     * @param transactions array of objects with "id", "description", "time" and "amount"
     */
	public void showTransactions(final JSONArray transactions) {
    	// Entries are collected first and the adapter is built only after the whole array parses,
    	// so one bad entry leaves the list with no adapter and no click handler.
    	Vector<Reading> transactionVector = new Vector<Reading>();
    	
		try {
			for (int i=0; i<transactions.length(); ++i) {
				JSONObject transaction = transactions.getJSONObject(i);
				transactionVector.add(parseTransaction(transaction));
			}
			
	        IncomeDetailAdapter adapter = new IncomeDetailAdapter(IncomeDetailsActivity.this, transactionVector);
	        ListView transList = (ListView)findViewById(R.id.listView);
	        transList.setAdapter(adapter);
            transList.setOnItemClickListener(new OnItemClickListener() {
                @Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	RequestParams param = new RequestParams("finance", "get_transaction_detail");
                	// The item at the tapped position is the Reading built from the entry at the
                	// same index, so its id is that entry's "id" field.
                	param.putInt("transaction_id", ((Reading)parent.getItemAtPosition(position)).getId());
                	ApiCallback.sendRequest(IncomeDetailsActivity.this, param, null, new ApiCallback() {
                		@Override
            			public void onSuccess(JSONObject content) throws JSONException {
                			// The format arguments go in the order time, amount, description,
                			// detail_text, and the transaction_detail string must accept them in
                			// that order and with those types. A missing key throws out of
                			// onSuccess before any dialog is built.
                			String detail = getString(R.string.transaction_detail, content.getString("time"),
                					content.getDouble("amount"), content.getString("description"), content.getString("detail_text"));
                			Builder builder = new Builder(IncomeDetailsActivity.this);
                	        // A null listener means OK only dismisses the dialog.
                	        builder.setPositiveButton(R.string.ok, null);
                	        builder.setMessage(detail);
                	        builder.create().show();
                		}
                	});
                }
            });   			
		} catch (JSONException e) {
			Log.d("IncomeDetails", "initListData: exception" + e.getMessage());
		}
    }
    	
    public void loadTransactions(String month) {
    	RequestParams param = new RequestParams("doctor", "get_financial_detail");
    	param.putString("month", month);
    	ApiCallback.sendRequest(this, param, null, new ApiCallback() {
    		@Override
			public void onSuccess(JSONObject content) throws JSONException {
				showTransactions(content.getJSONArray("data"));
    		}
    	});
    }
    	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
        	Log.d(getLocalClassName(), "restarted, exiting");
        	Utils.restartApp(this);
        	return;
        }
        
        setContentView(R.layout.activity_income_details);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // Users of type 30 get neither the up arrow nor the app icon in the toolbar.
        if (MainActivity.userType != 30) {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        	getSupportActionBar().setDisplayShowHomeEnabled(true);
        	getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);
        }

        // If the extra is missing, null is passed to loadTransactions unchanged.
        String month = getIntent().getStringExtra("month");
        loadTransactions(month);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
	        // This is the up arrow, which onCreate enables only for users not of type 30.
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	        	break;
        }
        return super.onOptionsItemSelected(item);
    }

}
