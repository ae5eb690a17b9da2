/*
 * Closes itself as soon as it is created, without showing anything.
 */
package net.zenvevan.iCare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DummyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();

    }
}
