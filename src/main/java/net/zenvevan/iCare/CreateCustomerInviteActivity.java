/*
 * Builds an invitation for a new customer member from a form: name, phone, optional age, sex,
 * height, weight and a chosen head icon. The save handler checks the form, packs the values into
 * an ExtendedItem and passes it to createInvite. createInvite sends the values to the server and
 * returns the new id and name to the caller with result code 7. The icon is picked on a separate
 * screen, whose result updates the iconIdx field that the save handler reads.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.ExtendedItem;

public class CreateCustomerInviteActivity extends AppCompatActivity {
    public void onSaveInviteClick(View view) {
        String memberName = ((EditText)findViewById(R.id.member_name)).getText().toString();
        // Name must be non-empty; text made only of spaces still passes, since it is not trimmed.
        if (memberName.isEmpty()) {
            Toast.makeText(this, "姓名必填！", Toast.LENGTH_SHORT).show();
            return;
        }

        String phoneNum = ((EditText)findViewById(R.id.phone)).getText().toString();
        if (!Utils.isValidPhone(phoneNum)) {
            Toast.makeText(this, "手机号必需11位！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Blank optional fields become "0" before Integer.valueOf, so an empty age field sends age
        // 0; the same applies to height and weight below.
        String ageStr = ((EditText)findViewById(R.id.member_age)).getText().toString();
        if (ageStr.isEmpty()) {
            ageStr = "0";
        }
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.member_sex);
        int genderId = radioGroup.getCheckedRadioButtonId();
        // isMale is true only when the male button is checked; no selection counts as not male.
        boolean isMale = (genderId == R.id.male_radio);

        String heightStr = ((TextView)findViewById(R.id.member_height)).getText().toString();
        if (heightStr.isEmpty()) {
            heightStr = "0";
        }
        String weightStr = ((TextView)findViewById(R.id.member_weight)).getText().toString();
        if (weightStr.isEmpty()) {
            weightStr = "0";
        }
        final ExtendedItem item = new ExtendedItem(0, memberName, iconIdx, Integer.valueOf(ageStr), isMale, Integer.valueOf(heightStr), Integer.valueOf(weightStr), 0);
        createInvite(item, phoneNum);
    }

    public void createInvite(final ExtendedItem item, String phoneNum) {
        RequestParams params = new RequestParams("member", "create_customer_invite");
        params.putString("userId", phoneNum);
        params.putString("name", item.getLabel());
        params.putInt("age", item.getAge());
        params.putString("is_male", item.isMale() ? "1" : "0");
        params.putInt("height", item.getHeight());
        params.putInt("weight", item.getWeight());
        // The icon index is sent under iconIdx but read from the item's code.
        params.putInt("iconIdx", item.getCode());
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject json) throws JSONException {
                    Intent intent = new Intent();
                    // The reply must contain an integer "id"; otherwise getInt throws
                    // JSONException before any result is set.
                    intent.putExtra("id", json.getInt("id"));
                    intent.putExtra("name", item.getLabel());
                    setResult(7, intent);
                    finish();
                }
        });
    }

    /**
     * Defaults to 1 until the icon screen returns a choice.
     */
    int iconIdx = 1;
    public void onIconClick(View view) {
        Intent intent = new Intent(this, IconChoiceActivity.class);
        intent.putExtra("iconIdx", iconIdx);
        intent.putExtra("type", 1);
        // Request code 2 is matched in onActivityResult below; type 1 is passed to the icon
        // screen.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 2:
                // A null intent, such as when the picker is left with back, keeps the current
                // icon; a result without the extra sets index 0.
                if (intent != null) {
                    iconIdx = intent.getIntExtra("iconIdx", 0);
                    ((ImageView)findViewById(R.id.headIcon)).setImageResource(Utils.getHeadIcon(iconIdx));
                }
                break;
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
        setContentView(R.layout.activity_create_customer_invite);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
