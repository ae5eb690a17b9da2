package net.zenvevan.iCare;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.github.mikephil.charting.charts.LineChart;

import net.zenvevan.iCare.api.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws systolic and diastolic series from the "hp", "lp" and "time" intent arrays, which are read
 * in step by index.
 */
public class BPChartActivity extends AppCompatActivity {

  /**
   * lowPressures and measureTimes must be at least as long as highPressures, because all three
   * are indexed by the same loop.
   */
  private void drawChart(int[] highPressures, int[] lowPressures,
                         String[] measureTimes) {
    LineChart chart = (LineChart) findViewById(R.id.chart);
    final ArrayList<com.github.mikephil.charting.data.Entry> highPressureVals =
        new ArrayList<com.github.mikephil.charting.data.Entry>();
    final ArrayList<com.github.mikephil.charting.data.Entry> lowPressureVals =
        new ArrayList<com.github.mikephil.charting.data.Entry>();
    int chartLowBound = 300;  // minimal pressure: low bound
    int chartHighBound = 0;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat label_format = new SimpleDateFormat("MM/dd HH:mm");
    for (int index = 0; index < highPressures.length; ++index) {
      try {
        // The time is only checked: strings longer than 12 characters must parse as full
        // "yyyy-MM-dd HH:mm:ss" timestamps, shorter ones as "MM/dd HH:mm".
        if (measureTimes[index].length() > 12) {
          format.parse(measureTimes[index]);
        } else {
          label_format.parse(measureTimes[index]);
        }
      } catch (ParseException e) {
        Log.d("GetBPDate", "Exception:" + e.toString());
        // A record whose time does not parse is dropped from both series. Later
        // records keep their own index as the x value, so a gap is left.
        continue;
      }

      // The axis bounds use the raw readings, taken before the 40..260 clamp below.
      if (chartLowBound > lowPressures[index]) {
        chartLowBound = lowPressures[index];
      }
      if (chartHighBound < highPressures[index]) {
        chartHighBound = highPressures[index];
      }

      // Each point is clamped to 40..260 so one outlier cannot stretch the plot; for example, 300
      // is drawn at 260.
      int pressure =
          Math.min(Math.max(highPressures[index], 40), 260);
      highPressureVals.add(new com.github.mikephil.charting.data.Entry(index, pressure));

      pressure =
          Math.min(Math.max(lowPressures[index], 40), 260);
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
    // Rounds down to the tens, adds 30 of headroom and caps at 260: a peak of 147 gives (14+3)*10
    // = 170. With no usable records, the start values give a top of 30 and a bottom of 280.
    chartHighBound = Math.min(260,  (chartHighBound / 10 + 3) * 10);
    yAxis.setAxisMaximum(chartHighBound);
    // Rounds down to the tens, subtracts 20 and floors at 40: a lowest diastolic of 78 gives
    // (7-2)*10 = 50.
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

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // recreated from a saved state: restart instead of restoring
      Log.d(getLocalClassName(), "restarted, exiting");
      Utils.restartApp(this);
      return;
    }
    setContentView(R.layout.activity_bpchart);
    Intent intent = getIntent();
    drawChart(intent.getIntArrayExtra("hp"), intent.getIntArrayExtra("lp"),
        intent.getStringArrayExtra("time"));
  }
}
