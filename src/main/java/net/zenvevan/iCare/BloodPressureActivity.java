/*
 * Shows blood-pressure data for a member: the details of one record plus a line chart of systolic
 * and diastolic readings. Without a "date" extra, loadFromIntent requests the single record by id.
 * Otherwise it parses the date, sets the end-date view and range spinner, and calls fetchBpData
 * for a range ending on that day. Both requests land in handleBpData, which parses the records,
 * fills the detail views for the record whose id equals recId and redraws the chart. onGetBPData
 * refetches when the range or end date changes, and onBPChartClick passes the loaded data to
 * BPChartActivity.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BloodPressureActivity extends AppCompatActivity {

  /**
   * One parsed server record; the fields are filled from the JSON keys read in handleBpData.
   */
  private class Measurement {
    public int systolic;
    public int diastolic;
    public int heartRate;
    public int meanArterialPressure;
    public int o2RateIndex;
    public String measureTime;
  }

  /**
   * Null until the first response is handled; onBPChartClick does nothing until then.
   */
  private Measurement[] measurements;
  /**
   * memberId and recId come from the intent and default to 0 when absent.
   */
  private int memberId;
  private int recId;
  /**
   * Spinner position: 0 fetches a single day, 1 one week, and any other value one month back from
   * endDate, as fetchBpData applies it.
   */
  private int dateRangeIndex = 2;
  /**
   * Set only on the date path of loadFromIntent and in onGetBPData.
   */
  private Date endDate;

  /**
   * Plots each measurement whose time parses as yyyy-MM-dd HH:mm:ss, using its array index as x,
   * so a skipped record leaves a gap between its neighbours.
   */
  private void drawChart() {
    LineChart chart = (LineChart) findViewById(R.id.chart);
    final ArrayList<com.github.mikephil.charting.data.Entry> highPressureVals =
        new ArrayList<com.github.mikephil.charting.data.Entry>();
    final ArrayList<com.github.mikephil.charting.data.Entry> lowPressureVals =
        new ArrayList<com.github.mikephil.charting.data.Entry>();
    // Starts at 300 so the first kept diastolic reading replaces it, just as the high bound
    // starting at 0 is replaced by the first systolic reading.
    int chartLowBound = 300;  // minimal pressure: low bound
    int chartHighBound = 0;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    for (int index = 0; index < measurements.length; ++index) {
      BloodPressureActivity.Measurement record = measurements[index];
      try {
        format.parse(record.measureTime);
      } catch (ParseException e) {
        Log.d("GetBPDate", "Exception:" + e.toString());
        continue;
      }

      if (chartLowBound > record.diastolic) {
        chartLowBound = record.diastolic;
      }
      if (chartHighBound < record.systolic) {
        chartHighBound = record.systolic;
      }

      // Points are clamped to 40..260 to match the axis caps below: a reading of 300 plots as 260,
      // and one of 20 as 40.
      int pressure =
          Math.min(Math.max(record.systolic, 40), 260);
      highPressureVals.add(new com.github.mikephil.charting.data.Entry(index, pressure));

      pressure =
          Math.min(Math.max(record.diastolic, 40), 260);
      lowPressureVals.add(new com.github.mikephil.charting.data.Entry(index, pressure));
    }


    String highLabel = getResources().getString(R.string.hightPressure);
    String lowLabel = getResources().getString(R.string.lowPressure);

    // creating dataset for Line Chart
    com.github.mikephil.charting.data.LineDataSet setComp1 = new com.github.mikephil.charting.data.LineDataSet(highPressureVals,
        highLabel);
    setComp1.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);
    setComp1.setDrawCircles(false);
    setComp1.setColor(Color.RED);
    setComp1.setValueFormatter(new ChartValueFormatter());
    setComp1.setValueTextSize(10f);

    com.github.mikephil.charting.data.LineDataSet setComp2 = new com.github.mikephil.charting.data.LineDataSet(lowPressureVals,
        lowLabel);
    setComp2.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);
    setComp2.setColor(Color.BLUE);
    setComp2.setDrawCircles(false);
    setComp2.setValueFormatter(new ChartValueFormatter());
    setComp2.setValueTextSize(10f);

    // collect both pressure data sets
    List<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets = new ArrayList< com.github.mikephil.charting.interfaces.datasets.ILineDataSet>();
    dataSets.add(setComp1);
    dataSets.add(setComp2);

    //Set min and max positions
    com.github.mikephil.charting.components.AxisBase yAxis = chart.getAxisLeft();
    // Rounds the highest systolic down to tens, then adds 30, capped at 260: a peak of 147 gives
    // (14+3)*10 = 170.
    chartHighBound = Math.min(260,  (chartHighBound / 10 + 3) * 10);
    yAxis.setAxisMaximum(chartHighBound);
    // Rounds the lowest diastolic down to tens, then subtracts 20, floored at 40: a low of 78
    // gives (7-2)*10 = 50.
    chartLowBound = Math.max(40, (chartLowBound / 10 - 2) * 10);
    yAxis.setAxisMinimum(chartLowBound);

    //render pressures to chart
    com.github.mikephil.charting.data.LineData data = new com.github.mikephil.charting.data.LineData(dataSets);

    chart.setData(data);
    com.github.mikephil.charting.components.Description desc = new com.github.mikephil.charting.components.Description();
    desc.setText(getResources().getString(R.string.blood_pressure));
    chart.setDescription(desc);
    chart.invalidate();
  }

  private void loadFromIntent(Intent intent) {
    memberId = intent.getIntExtra("memberId", 0);
    recId = intent.getIntExtra("recId", 0);

    // No date extra means a single record was requested by id. Otherwise the extra must split on a
    // space into exactly two parts, with the date first.
    String dateString = intent.getStringExtra("date");
    if (dateString == null) {
      // get only record of specified record id
      RequestParams params = new RequestParams("userData",
          "getBpData");
      params.putInt("id", recId);

      ApiCallback.sendRequest(this, params, null, new ApiCallback() {
        @Override
        public void onSuccess(JSONObject json) {
          handleBpData(json);
        }
      });
    } else {
      String[] items = dateString.split(" ");
      // With any other part count nothing is fetched and the screen stays empty.
      if (items.length != 2) {
        return;
      }
      try {
        endDate = new SimpleDateFormat("yyyy-MM-dd")
            .parse(items[0]);
      } catch (ParseException e) {
        Log.d("GetBPDate", "Exception:" + e.toString());
        return;
      }
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

      TextView date = (TextView) findViewById(R.id.endDate);
      date.setText(format.format(endDate));
      // Always opens on the month range, and the spinner is synced to the field so the change
      // check in onGetBPData starts from matching values.
      dateRangeIndex = 2;
      ((Spinner) findViewById(R.id.dateRange)).setSelection(dateRangeIndex);
      fetchBpData();
    }
  }

  /**
   * Replaces measurements only after every record parses. A missing key on any record, or an
   * unparsable time on the target record, returns before the stored data or the chart changes.
   */
  private void handleBpData(JSONObject json) {
    try {
      JSONArray array = json.getJSONArray("data");
      Measurement[] measurements = new Measurement[array.length()];
      Measurement targetRec = null;
      for (int i = 0; i < array.length(); ++i) {
        JSONObject jsonRec = array.getJSONObject(i);
        Measurement rec = new Measurement();
        rec.systolic = jsonRec.getInt("systolic");
        rec.diastolic = jsonRec.getInt("diastolic");
        rec.heartRate = jsonRec.getInt("heart_rate");
        rec.meanArterialPressure =
            jsonRec.getInt("mean_arterial_pressure");
        rec.o2RateIndex = jsonRec.getInt("o2_rate_index");
        rec.measureTime = jsonRec.getString("measure_time");
        // If several records share recId the last one wins. If none matches, the detail views keep
        // their old text, but the chart still updates.
        if (jsonRec.getInt("id") == recId) {
          targetRec = rec;
        }
        measurements[i] = rec;
      }
      if (targetRec != null) {
        TextView text = (TextView) findViewById(R.id.highPressure);
        text.setText(String.valueOf(targetRec.systolic) + " mmHg");
        text = (TextView) findViewById(R.id.lowPressure);
        text.setText(String.valueOf(targetRec.diastolic) + " mmHg");
        text = (TextView) findViewById(R.id.heartBeat);
        text.setText(String.valueOf(targetRec.heartRate) + " n/Min");
        text = (TextView) findViewById(R.id.avgArteryPressure);
        text.setText(String.valueOf(targetRec.meanArterialPressure));
        text = (TextView) findViewById(R.id.o2Index);
        text.setText(String.valueOf(targetRec.o2RateIndex));
        try {
          Date recDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
              .parse(targetRec.measureTime);
          text = (TextView) findViewById(R.id.time);
          // Shown without the year and seconds.
          text.setText(new SimpleDateFormat("MM-dd HH:mm")
              .format(recDate));
        } catch (ParseException e) {
          Log.d("GetBPDate", "Exception:" + e.toString());
          return;
        }
      }
      this.measurements = measurements;
      drawChart();
    } catch (JSONException e) {
    }
  }
  /**
   * Makes the chart section visible and requests the member's records between start_date and
   * end_date, both as yyyy-MM-dd strings.
   */
  private void fetchBpData() {
    findViewById(R.id.bpChart).setVisibility(View.VISIBLE);
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    String endDateStr = format.format(endDate);
    String startDateStr = endDateStr;
    if (dateRangeIndex != 0) {
      // if not single date, compute the start date
      Calendar cal = Calendar.getInstance();
      cal.setTime(endDate);
      // Calendar.add steps back one week for index 1 or one calendar month otherwise, clamping the
      // day when the previous month is shorter.
      cal.add(dateRangeIndex == 1 ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, -1);
      startDateStr = format.format(cal.getTime());
    }

    RequestParams params = new RequestParams("userData",
        "getBpData");
    // The member id is sent as a string here, while the single-record path sends id with putInt.
    params.putString("member_id",String.valueOf(memberId));
    params.putString("start_date", startDateStr);
    params.putString("end_date", endDateStr);

    ApiCallback.sendRequest(this, params, null, new ApiCallback() {
      @Override
      public void onSuccess(JSONObject json) {
        handleBpData(json);
      }
    });
  }

  /**
   * Does nothing before measurements are loaded. Passes them as three parallel arrays under the keys
   * BPChartActivity reads.
   */
  public void onBPChartClick(View v) {
    if (measurements == null) {
      return;
    }
    Intent intent = new Intent(getApplicationContext(),
        BPChartActivity.class);
    int[] hp = new int[measurements.length];
    int[] lp = new int[measurements.length];
    String[] timeStr = new String[measurements.length];
    // Copies every record, including ones drawChart skipped; BPChartActivity runs its own time
    // check on them.
    for (int i = 0; i < measurements.length; ++i) {
      hp[i] = measurements[i].systolic;
      lp[i] = measurements[i].diastolic;
      timeStr[i] = measurements[i].measureTime;
    }
    intent.putExtra("hp", hp);
    intent.putExtra("lp", lp);
    intent.putExtra("time", timeStr);
    startActivity(intent);
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // recreated from a saved state: restart instead of restoring
      Log.d(getLocalClassName(), "restarted, exiting");
      Utils.restartApp(this);
      return;
    }
    setContentView(R.layout.activity_blood_pressure);
    loadFromIntent(getIntent());
  }

  /**
   * Seeds the picker with the current endDate and hands it the end-date view. The endDate field
   * itself changes only in onGetBPData.
   */
  public void onEndDateClick(View v) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(endDate);
    DatePickerFragment dateDialog = new DatePickerFragment();
    dateDialog.setDate(cal);
    dateDialog.setDateView((TextView) findViewById(R.id.endDate));
    dateDialog.show(getSupportFragmentManager(),
        "datePicker");
  }

  /**
   * Reads the range and end date from the views; a date that does not parse makes the click do
   * nothing.
   */
  public void onGetBPData(View v) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    int index = ((Spinner) findViewById(R.id.dateRange)).getSelectedItemPosition();
    Date date;
    try {
      date = format.parse(((TextView) findViewById(R.id.endDate))
          .getText().toString());
    } catch (ParseException e) {
      return;
    }
    // Compares times in milliseconds, so the same day in the view and in endDate counts as
    // unchanged and no request is sent.
    if (!(index == dateRangeIndex && date.getTime() == endDate.getTime())) {
      // update if date/range changed
      dateRangeIndex = index;
      endDate = date;

      fetchBpData();
    }
  }
}
