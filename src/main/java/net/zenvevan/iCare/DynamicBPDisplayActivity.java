/*
 * Fetches one member's blood pressure readings from the server and shows them both as a list and
 * as a two-line chart. onCreate sets up the list and its adapter, and then readIntent takes the
 * record id and member name. fetchRecords sends the request, and its callback hands the Base64
 * payload to parseRecords. parseRecords decodes fixed 8-byte records into the records field, then
 * fills the adapter and draws the chart from that same field. onBPChartClick copies the readings
 * into intent extras for the full chart screen.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicBPDisplayActivity extends AppCompatActivity {

    /**
     * Comes from the "recId" extra, or 0 when that extra is absent, and is sent as the "id"
     * request parameter.
     */
    private int recordId;
    /**
     * Stays null until parseRecords finishes, which is why onBPChartClick checks it before use.
     */
    private BloodPressureRecord[] records;
    ListView listView;
    BloodPressureAdapter adapter;

    /**
     * One decoded reading. measuredAt stays null when its label fails to parse.
     */
    public class BloodPressureRecord {
        public int highPressure;
        public int lowPressure;
        public String timeLabel;
        public Date measuredAt;
    }

    private void updateChart() {
        BloodPressureRecord[] bpArray = records;

        LineChart lc = (LineChart)findViewById(R.id.chart);
        ArrayList<Entry> highPressureVals = new ArrayList<>();
        ArrayList<Entry> lowPressureVals = new ArrayList<>();

        // Both extremes start at values that the one-byte low pressure and the non-negative high
        // pressure will replace on the first record, so they end as the data's own minimum and
        // maximum.
        int lowestBP = 300;
        int highestBP = 0;
        for (int i = 0; i < bpArray.length; i++) {
            BloodPressureRecord rec = bpArray[i];

            if (lowestBP > rec.lowPressure) lowestBP = rec.lowPressure;
            if (highestBP < rec.highPressure) highestBP = rec.highPressure;

            // The x value is the list index, so points are evenly spaced whatever the time between
            // readings.
            float xVal = i;
            // plotted values are clamped to the 40..260 range
            highPressureVals.add(new Entry(xVal, Math.min(Math.max(bpArray[i].highPressure, 40), 260)));
            lowPressureVals.add(new Entry(xVal, Math.min(Math.max(bpArray[i].lowPressure, 40), 260)));
        }

        String hpStr = getResources().getString(R.string.hightPressure);
        String lpStr = getResources().getString(R.string.lowPressure);
        LineDataSet set1 = new LineDataSet(highPressureVals, hpStr);
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setDrawCircles(false);
        set1.setColor(Color.RED);
        set1.setValueFormatter(new ChartValueFormatter());
        set1.setValueTextSize(10);

        LineDataSet set2 = new LineDataSet(lowPressureVals, lpStr);
        set2.setAxisDependency(YAxis.AxisDependency.LEFT);
        set2.setColor(Color.BLUE);
        set2.setDrawCircles(false);
        set2.setValueFormatter(new ChartValueFormatter());
        set2.setValueTextSize(10);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        dataSets.add(set2);


        AxisBase yAxis = lc.getAxisLeft();
        // The axis is rounded to tens with margin on both sides. Example: highest 147 gives (14 +
        // 3) * 10 = 170, and lowest 78 gives (7 - 2) * 10 = 50. The results are kept inside the
        // same 40..260 band as the plotted points.
        int max = Math.min(260, (highestBP / 10 + 3) * 10);
        int min = Math.max(40, (lowestBP / 10 - 2) * 10);
        yAxis.setAxisMaximum(max);

        yAxis.setAxisMinimum(min);
        LineData lineData = new LineData(dataSets);

        lc.setBackgroundColor(Color.WHITE);
        lc.setPinchZoom(false);
        lc.setScaleEnabled(false);
        lc.setData(lineData);
        Description desc = new Description();
        desc.setText(getResources().getString(R.string.blood_pressure));
        lc.setDescription(desc);
        lc.invalidate();
    }

    private void readIntent(Intent i) {
        recordId = i.getIntExtra("recId", 0);
        String memberName = i.getStringExtra("memberName");
        TextView tv = (TextView)findViewById(R.id.member_name);
        tv.setText(memberName);

        // The response arrives asynchronously, so the list and chart fill in later.
        fetchRecords();
    }

    private void parseRecords(String buffStr) {
        BloodPressureRecord[] bpRecords;
        SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm");

        // Each record is 8 bytes, and integer division drops any trailing partial record; for
        // example, 20 bytes give 2 records and 4 bytes are ignored.
        byte[] buff = Base64.decode(buffStr, Base64.DEFAULT);
        int recs = buff.length / 8;
        bpRecords = new BloodPressureRecord[recs];
        for (int pos = 0, r = 0; r < recs; r++) {
            BloodPressureRecord rec = new BloodPressureRecord();
            // High pressure is a big-endian 16-bit value, so bytes 0x00 0x8C give 140. Low
            // pressure is one unsigned byte, 0..255.
            rec.highPressure = (buff[pos++] & 0xff) * 256 + (buff[pos++] & 0xff);
            rec.lowPressure = buff[pos++] & 0xff;
            pos++; // byte 3: tag
            // The last four bytes of the record are month, day, hour and minute.
            int mon = buff[pos++] & 0xff;
            int day = buff[pos++] & 0xff;
            int hour = buff[pos++] & 0xff;
            int min = buff[pos++] & 0xff;
            // For example, 3, 7, 9, 5 gives "03/07 09:05". That label is shown as-is and is also
            // parsed back into measuredAt.
            rec.timeLabel = String.format("%02d/%02d %02d:%02d", mon, day, hour, min);
            try {
                // The pattern has no year, so only month, day and time come from the data.
                rec.measuredAt = format.parse(rec.timeLabel);
            }
            catch (ParseException e) {
                Log.d("dyn", e.toString());
            }

            bpRecords[r] = rec;
        }
        // The field must be set first, because populateAdapter and updateChart both read records,
        // not the local array.
        records = bpRecords;

        populateAdapter();
        updateChart();
    }

    private void fetchRecords() {
        RequestParams params = new RequestParams("userData", "getDynBpData");
        params.putInt("id", recordId);
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                parseRecords(response.getString("data"));
            }
        });
    }

    private void populateAdapter() {
        // Appends to whatever the adapter already holds. It does not clear it first.
        for (int i = 0; i < records.length; i++) {
            adapter.add(records[i]);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the readings as three parallel arrays of equal length. Does nothing before parseRecords
     * has set records.
     */
    public void onBPChartClick(View view) {
        if (records == null) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), BPChartActivity.class);
        int[] hp = new int[records.length];
        int[] lp = new int[records.length];
        String[] time = new String[records.length];

        for (int i = 0; i < records.length; i++) {
            hp[i] = records[i].highPressure;
            lp[i] = records[i].lowPressure;
            time[i] = records[i].timeLabel;
        }

        // Index i in hp, lp and time all describe the same reading.
        intent.putExtra("hp", hp);
        intent.putExtra("lp", lp);
        intent.putExtra("time", time);

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system recreated the activity. The app is restarted instead,
        // and the return skips setContentView, so no views are touched.
        if (savedInstanceState!= null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_dynamic_bpdisplay);
        listView = (ListView) findViewById(R.id.bpList);
        // The adapter has to exist before readIntent starts the fetch, because the callback's
        // populateAdapter adds to it.
        adapter = new BloodPressureAdapter(this, new Vector<BloodPressureRecord>());
        listView.setAdapter(adapter);

        readIntent(getIntent());
    }
}
