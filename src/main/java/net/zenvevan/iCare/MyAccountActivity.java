/*
 * Shows the signed-in doctor's profile. onCreate fills the fields from a "doctor"/"getDetail"
 * request and keeps each value in a field, and openEditActivity hands those fields to the editor
 * screen as intent extras. Replies come back through onActivityResult, keyed by request code: 2
 * for the profile editor, 3 for the login change and 4 for the password change. The editor's
 * extras replace the fields and every label is redrawn, while login and password changes also
 * update the stored credentials. The edit menu item is shown only for one user type, and it is the
 * only way to reach the editor.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends AppCompatActivity
{
    /**
     * Profile values come from the detail request or from the editor's reply. They are the only
     * copy passed to the editor, so opening the editor before the request finishes sends nulls and
     * zeros.
     */
    private String name;
    private int level;
    private int cityId;
    private String cityName;
    private int provinceId;
    private String hospital;
    private boolean isMale;
    private String department;
    private String expertise;
    private String honors;
    private boolean allowCall;

    /**
     * Stays null until the detail request returns, and is an empty string when the server has no
     * picture; the editor tests it for emptiness.
     */
    private String iconUrl;

    /**
     * Sends every field except cityName. The editor rebuilds the city from cityId and provinceId
     * and returns the name in its reply.
     */
    private void openEditActivity() {
        Intent intent = new Intent(this, MyInfoEditActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("level", level);
        intent.putExtra("cityId", cityId);
        intent.putExtra("provinceId", provinceId);
        intent.putExtra("hospital", hospital);
        intent.putExtra("isMale", isMale);
        intent.putExtra("department", department);
        intent.putExtra("expertise", expertise);
        intent.putExtra("honors", honors);
        intent.putExtra("allowCall", allowCall);
        // Before the detail request finishes, iconUrl is null, so the extra is left out.
        if (iconUrl != null) {
            intent.putExtra("iconUrl", iconUrl);
        }
        // Request code 2 routes the editor's reply to the first case of onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is checked. A screen closed without setResult delivers null data,
        // so the null checks are what skip a cancelled screen.
        switch (requestCode) {
            case 2:
                if (data != null) {
                    name = data.getStringExtra("name");
                    // Missing extras fall back to 0 or true, so a reply that lacks a key resets
                    // that value instead of keeping the old one.
                    level = data.getIntExtra("level", 0);
                    cityId = data.getIntExtra("cityId", 0);
                    cityName = data.getStringExtra("cityName");
                    provinceId = data.getIntExtra("provinceId", 0);
                    hospital = data.getStringExtra("hospital");
                    isMale = data.getBooleanExtra("isMale", true);
                    department = data.getStringExtra("department");
                    expertise = data.getStringExtra("expertise");
                    honors = data.getStringExtra("honors");
                    allowCall = data.getBooleanExtra("allowCall", true);

                    // Every label is rewritten from the values just read from the reply, so the
                    // screen matches what the editor saved.
                    Utils.setTextView(this, R.id.phone_number, MainActivity.userId);
                    Utils.setTextView(this, R.id.name, name);
                    Utils.setTextView(this, R.id.level, Utils.getDoctorTitle(level));
                    Utils.setTextView(this, R.id.city, cityName);
                    Utils.setTextView(this, R.id.hospital, hospital);
                    Utils.setTextView(this, R.id.sex, Utils.getGenderText(isMale));
                    Utils.setTextView(this, R.id.department, department);
                    Utils.setTextView(this, R.id.expertise, expertise);
                    Utils.setTextView(this, R.id.honors, honors);
                    Utils.setTextView(this, R.id.allowPhoneCall,
                            allowCall? getString(R.string.yes) : getString(R.string.no));
                    // The editor includes iconUrl only after uploading a new picture; without it,
                    // the current icon and URL are kept.
                    String url = data.getStringExtra("iconUrl");
                    if (url != null) {
                        iconUrl = url;
                        Utils.loadImage((ImageView)findViewById(R.id.headIcon), iconUrl);
                    }
                }
                break;
            case 3:
                if (data != null) {
                    // The new login id becomes the app-wide user id at once.
                    MainActivity.userId = data.getStringExtra("userId");
                    Utils.setTextView(this, R.id.phone_number, MainActivity.userId);
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                    String oldUserId = sharedPrefs.getString("user_name", "");
                    SharedPreferences.Editor prefsEd = sharedPrefs.edit();
                    // The stored user name is replaced only if one was saved earlier, so nothing
                    // is written for a user who never stored credentials.
                    if (oldUserId.length() > 0) {
                        prefsEd.putString("user_name", MainActivity.userId);
                        prefsEd.commit();
                    }
                }
                break;
            case 4:
                if (data != null) {
                    String newPassword = data.getStringExtra("password");
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                    String oldPass = sharedPrefs.getString("password", "");
                    SharedPreferences.Editor prefsEd = sharedPrefs.edit();
                    // Likewise, the password is saved only when a password was already stored.
                    if (oldPass.length() > 0) {
                        prefsEd.putString("password", newPassword);
                        prefsEd.commit();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onChangePassword(View view) {
        Intent intent = new Intent(this, ChangePwActivity.class);
        startActivityForResult(intent, 4);
    }

    public void onModifyUserId(View view) {
        Intent intent = new Intent(this, ChangeLoginActivity.class);
        startActivityForResult(intent, 3);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An activity recreated from saved state restarts the app instead of rebuilding itself.
        // Returning here skips setContentView and the detail request.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_my_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        Utils.setTextView(this, R.id.phone_number, MainActivity.userId);

        // The reply fills each field and its label in turn. sex and allow_call arrive as integers
        // and only 1 counts as true, so sex 2 gives isMale false.
        RequestParams params = new RequestParams("doctor", "getDetail");
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                name = result.getString("name");
                Utils.setTextView(MyAccountActivity.this, R.id.name, name);
                iconUrl = result.getString("profile_url");
                // An empty profile_url skips loading and leaves the layout's head icon as it is.
                if (!iconUrl.isEmpty()) {
                    Utils.loadImage((ImageView)findViewById(R.id.headIcon), iconUrl);
                }
                level = result.getInt("level");
                Utils.setTextView(MyAccountActivity.this, R.id.level, Utils.getDoctorTitle(level));
                cityName = result.getString("city_name");
                Utils.setTextView(MyAccountActivity.this, R.id.city, cityName);
                cityId = result.getInt("city_id");
                provinceId = result.getInt("province_id");
                hospital = result.getString("hospital");
                Utils.setTextView(MyAccountActivity.this, R.id.hospital, hospital);
                isMale = result.getInt("sex") == 1;
                Utils.setTextView(MyAccountActivity.this, R.id.sex, Utils.getGenderText(isMale));
                department = result.getString("department");
                Utils.setTextView(MyAccountActivity.this, R.id.department, department);
                expertise = result.getString("specialty");
                Utils.setTextView(MyAccountActivity.this, R.id.expertise, expertise);
                honors = result.getString("honors");
                Utils.setTextView(MyAccountActivity.this, R.id.honors, honors);
                allowCall = result.getInt("allow_call") == 1;
                String yesOrNo = getString(allowCall ? R.string.yes : R.string.no);
                Utils.setTextView(MyAccountActivity.this, R.id.allowPhoneCall, yesOrNo);

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_info, menu);
        int size = menu.size();
        for (int i = 0; i < size; ++i) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.modify_menu) {
                // The edit entry is visible only when MainActivity.userType equals 10; all other
                // users cannot open the editor.
                item.setVisible(MainActivity.userType == 10);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow just finishes, returning to the calling screen.
        if (id == R.id.modify_menu) {
            openEditActivity();
            return true;
        } else if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
