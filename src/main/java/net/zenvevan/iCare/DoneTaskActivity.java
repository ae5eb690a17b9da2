/*
 * Puts PatientListActivity's views and loading on its own layout, and the up button closes it.
 */
package net.zenvevan.iCare;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import net.zenvevan.iCare.api.Utils;

/**
 * The doctor's finished tasks, as loaded and shown by PatientListActivity.
 */
public class DoneTaskActivity extends PatientListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means Android is recreating this screen, so the app is restarted instead
        // and onCreate returns before any layout is set.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        // The layout is set before setupViews runs, so the inherited setup works on this screen's
        // views.
        setContentView(R.layout.activity_done_task);
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
