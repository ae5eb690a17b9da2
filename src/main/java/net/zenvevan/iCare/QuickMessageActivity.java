/*
 * Lets the user pick one entry from the list in its layout and hands it back to the calling
 * screen. Tapping an item returns the item's text under the "msg" extra with RESULT_OK and closes
 * the screen. As on the other screens, a recreated instance restarts the app instead of showing
 * the list.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import net.zenvevan.iCare.api.Utils;

public class QuickMessageActivity extends AppCompatActivity {
    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_quick_message);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ListView listView = findViewById(R.id.message_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The result is the item's toString(), so for a list of strings it is the message
                // text itself.
                String msg = parent.getItemAtPosition(position).toString();
                Log.d("qm", msg);
                Intent result = new Intent();
                result.putExtra("msg", msg);
                // The Up button finishes without a result, and the caller then sees
                // RESULT_CANCELED.
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("ServiceList", "MenuItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
