/*
 * Edits the doctor's profile. populateForm fills the form from intent extras when a name is
 * present, then setupProvinceSpinner picks a province, and each province selection calls
 * loadCities to refill the city spinner. Tapping the icon opens an image picker, whose result is
 * downscaled and kept as iconBitmap. saveDoctorInfo reads the widgets and sends an "update_doctor"
 * request, with the picture as Base64 when one was chosen. On success it returns the saved values
 * under result code 2 and finishes.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.zenvevan.iCare.common.Province;
import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoEditActivity extends AppCompatActivity
{
    /**
     * Seeded from intent extras. cityId and provinceId later choose the initial spinner entries,
     * while saving reads the widgets directly.
     */
    private String name;
    private int level;
    private int cityId;
    private int provinceId;
    private String hospital;
    private boolean isMale;
    private String department;
    private String expertise;
    private String honors;
    private boolean allowCall;

    private int iconIdx;
    /**
     * Null until a picture is picked. Whether it is null decides both whether profileImg is sent
     * and whether the reply's profile_url is returned.
     */
    private Bitmap iconBitmap;

    /**
     * Request code 2 ties the chooser's reply to onActivityResult.
     */
    private void openImagePicker() {

        Intent intent = new Intent();
        /* 开启Pictures画面Type设定为image */
        intent.setType("image/*");
        /* 使用Intent.ACTION_GET_CONTENT　这个Action */
        intent.setAction(Intent.ACTION_GET_CONTENT);
        /* 取得相片后返回本画面 */
        startActivityForResult(Intent.createChooser(intent, "请选择图片"), 2);
    }

    /**
     * Compresses as JPEG at quality 100, then encodes as Base64 with the DEFAULT flag, which wraps
     * the output with newlines.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Asks the server for the cities of a 1-based province id and rebuilds the city spinner from
     * the reply.
     */
    private void loadCities(int provinceId) {
        RequestParams params = new RequestParams("city");
        params.putString("provinceId", String.valueOf(provinceId));
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                Vector<Province> allCities = new Vector<>();
                JSONArray cities = result.getJSONArray("cities");
                int index = 0;
                for (int i = 0; i < cities.length(); ++i) {
                    JSONObject cityJson = cities.getJSONObject(i);
                    // City entries reuse Province, with the city id stored as code.
                    Province city = new Province(cityJson.getInt("id"), cityJson.getString("name"),
                            cityJson.getInt("province_id"), (float) cityJson.getDouble("price_factor"));
                    allCities.add(city);
                    // Selects the city that matches cityId. If none matches, as with cityId 0 on a
                    // blank form, index stays 0 and the first city is selected.
                    if (city.code == cityId)
                        index = i;
                }
                ArrayAdapter<Province> adapter = new ArrayAdapter<>(MyInfoEditActivity.this,
                        android.R.layout.simple_list_item_1, allCities);

                Spinner spinner = ((Spinner) findViewById(R.id.city));
                spinner.setAdapter(adapter);
                spinner.setSelection(index);
            }
        });
    }

    private void populateForm() {
        ((Button)findViewById(R.id.saveButton)).setText(R.string.save);
        ((Button)findViewById(R.id.saveButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDoctorInfo();
            }
        });

        Intent intent = getIntent();

        // A null name means no profile was passed, so the form stays blank and only the province
        // spinner is set up.
        name = intent.getStringExtra("name");
        if (name != null) {
            Utils.setEditText(this, R.id.name, name);

            String iconUrl = intent.getStringExtra("iconUrl");
            // MyAccountActivity passes an empty string when there is no picture, and an empty URL
            // skips loading.
            if (!iconUrl.isEmpty()) {
                Utils.loadImage((ImageView) findViewById(R.id.icon), iconUrl);
            }

            level = intent.getIntExtra("level", 0);
            cityId = intent.getIntExtra("cityId", 0);
            provinceId = intent.getIntExtra("provinceId", 0);
            hospital = intent.getStringExtra("hospital");
            isMale = intent.getBooleanExtra("isMale", true);
            department = intent.getStringExtra("department");
            expertise = intent.getStringExtra("expertise");
            honors = intent.getStringExtra("honors");
            allowCall = intent.getBooleanExtra("allowCall", true);
            // The level spinner is 0-based while level is 1-based, so level 3 selects position 2;
            // saveDoctorInfo adds 1 back. Only the female button is set from isMale.
            Utils.setEditText(this, R.id.hospital, hospital);
            ((RadioButton)findViewById(R.id.female)).setChecked(!isMale);
            ((Spinner)findViewById(R.id.levelChoice)).setSelection(level - 1);
            Utils.setEditText(this, R.id.department, department);
            Utils.setEditText(this, R.id.expertise, expertise);
            Utils.setEditText(this, R.id.honors, honors);
            ((Switch)findViewById(R.id.allowPhoneCall)).setChecked(allowCall);
        }

        // Runs even without extras, so the province spinner and its city list appear on a blank
        // form too.
        setupProvinceSpinner();
    }

    private void setupProvinceSpinner() {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                Province.provinces);
        Spinner spinner = ((Spinner) findViewById(R.id.province));
        spinner.setAdapter(adapter);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // A known provinceId becomes a 0-based index (5 gives 4) and is stored under "provinceId".
        // Otherwise the last stored index is reused, or 0 when none was stored.
        int provinceIndex = provinceId > 0 ? provinceId - 1 : preferences.getInt("provinceId", 0);
        if (provinceId > 0) {
            preferences.edit().putInt("provinceId", provinceIndex).commit();
        }
        spinner.setSelection(provinceIndex);
        // Each selection clears the city list and reloads it for position + 1. Until the reply
        // arrives, saveDoctorInfo finds no city and does nothing.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((Spinner) findViewById(R.id.city)).setAdapter(null);
                loadCities(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void saveDoctorInfo() {
        RequestParams params = new RequestParams("doctor", "update_doctor");

        Map<String, String> args = new HashMap<>();

        // An empty name stops the save with a toast, and no request is sent.
        final String name = ((EditText)findViewById(R.id.name)).getText().toString();
        if (name.isEmpty()) {
            Toast.makeText(MyInfoEditActivity.this, R.string.name_is_empty, Toast.LENGTH_LONG).show();
            return;
        }

        args.put("name", name);
        args.put("iconIdx", "" + iconIdx);

        if (iconBitmap != null) {
            args.put("profileImg", bitmapToBase64(iconBitmap));
        }

        RadioGroup group = (RadioGroup)findViewById(R.id.radioGrp);
        final boolean isMale = group.getCheckedRadioButtonId() == R.id.male;
        // Booleans are sent as strings: isMale as "true" or "false", allowCall as "1" or "0".
        args.put("isMale", "" + isMale);

        // Adding 1 to the position restores the 1-based level.
        final int level = ((Spinner) findViewById(R.id.levelChoice)).getSelectedItemPosition() + 1;
        args.put("level", "" + level);

        final Province city = (Province)((Spinner) findViewById(R.id.city)).getSelectedItem();
        // With no city selected, for instance while the list is reloading, the save silently does
        // nothing.
        if (city == null) {
            return;
        }
        args.put("city", "" + city.code);

        final String hospital = ((EditText) findViewById(R.id.hospital)).getText().toString();
        final String department = ((EditText) findViewById(R.id.department)).getText().toString();
        final String expertise = ((EditText) findViewById(R.id.expertise)).getText().toString();
        final String honors = ((EditText) findViewById(R.id.honors)).getText().toString();
        final boolean allowCall = ((Switch)findViewById(R.id.allowPhoneCall)).isChecked();
        args.put("hospital", hospital);
        args.put("department", department);
        args.put("specialty", expertise);
        args.put("honors", honors);
        args.put("allowCall", allowCall ? "1" : "0");

        // All values travel as a single JSON object built from the string map.
        ApiCallback.sendRequest(this, params, new JSONObject(args), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                Intent intent = new Intent();
                intent.putExtra("level", level);
                intent.putExtra("cityId", city.code);
                intent.putExtra("cityName", city.name);
                // provinceId is recomputed from the province spinner's position, so it matches the
                // chosen city.
                intent.putExtra("provinceId", ((Spinner) findViewById(R.id.province)).getSelectedItemPosition() + 1);
                intent.putExtra("hospital", hospital);
                intent.putExtra("isMale", isMale);
                intent.putExtra("name", name);
                intent.putExtra("department", department);
                intent.putExtra("expertise", expertise);
                intent.putExtra("honors", honors);
                intent.putExtra("allowCall", allowCall);
                // Only an upload yields a new profile_url, and the URL is also stored in
                // MainActivity.headIconUrl.
                if (iconBitmap != null) {
                    String iconUrl = result.getString("profile_url");
                    MainActivity.headIconUrl = iconUrl;
                    intent.putExtra("iconUrl", iconUrl);
                }

                // Returns result code 2 with data, but the caller switches on its own request
                // code. Leaving with the up arrow finishes without data.
                setResult(2, intent);

                finish();
            }
        });
    }

    /**
     * Reads the image twice: once for its size only, then again to decode it with a power-of-two
     * sample size. The loop doubles the sample size while the image, halved once more, still meets
     * both targets. For example, a 1000 by 800 image with 100 by 100 targets gives 8, which
     * decodes to about 125 by 100.
     */
    public Bitmap decodeScaledBitmap(Uri imageUri, int reqWidth, int reqHeight) throws IOException {
        InputStream in = getContentResolver().openInputStream(imageUri);
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded.
        BitmapFactory.decodeStream(in, null, options);

        // Calculate inSampleSize
        int inSampleSize = 1;
        while (options.outWidth /inSampleSize / 2 >= reqWidth
                && options.outHeight /inSampleSize / 2 >= reqHeight) {
            inSampleSize *= 2;
        }

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = inSampleSize;

        // The first stream was consumed by the bounds pass, so a fresh stream is opened for the
        // real decode.
        in.close();

        try (InputStream input = getContentResolver().openInputStream(imageUri)) {
            // Decode bitmap with inSampleSize set
            options2.inJustDecodeBounds = false;

            return BitmapFactory.decodeStream(input, null, options2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only a confirmed pick that returns data is decoded. A read error is logged, and
        // iconBitmap and the icon keep their previous state.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK)
                if (imageReturnedIntent != null) {
                    Uri selectedImage = imageReturnedIntent.getData();

                    try {
                        iconBitmap = decodeScaledBitmap(selectedImage, 100, 100);

                        ((ImageView) findViewById(R.id.icon)).setImageBitmap(iconBitmap);
                    } catch (IOException e) {
                        Log.e("Scale", "onActivityResult: " + e.toString());
                    }
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An activity recreated from saved state restarts the app, and returning here skips
        // building the form.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_my_info_edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        // Must run after setContentView, because populateForm looks up views in the layout.
        populateForm();
    }

    public void onIconClick(View view) {
        openImagePicker();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
