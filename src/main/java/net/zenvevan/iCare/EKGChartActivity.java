/*
 * Draws one ECG trace from raw sample bytes passed in the intent, with a description line made of
 * heart rate and time, or an error message. When status is 1, the samples are cleaned first. A
 * trailing 8-sample moving average becomes the baseline trace. Each sample's deviation from that
 * average is used to find sharp peaks, and only the stretch around each peak is put back to raw
 * values, blended into the average afterwards. Any other status plots the centred raw bytes
 * unchanged. The chart then uses a fixed vertical range and a horizontal zoom that depends on the
 * sample count.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

import net.zenvevan.iCare.api.Utils;

public class EKGChartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState!= null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_chart);

            LineChart mc = (LineChart)findViewById(R.id.chart);
            ArrayList<Entry> vals = new ArrayList<Entry>();

            Intent intent = getIntent();
            // A missing "values" extra would fail at values.length. Each byte is read unsigned and
            // then centred by subtracting 128.
            byte[] values = intent.getByteArrayExtra("values");
            int heartRate = intent.getIntExtra("heartRate", 0);
            String time = intent.getStringExtra("time");
            int status = intent.getIntExtra("status", 0);

            int[] rawSamples = new int[values.length];
            int[] diff = new int[values.length];
            int[] filteredSamples = new int[values.length];
            int[] bias = new int[values.length];
            int length = values.length;
            int i;
            // Only status 1 is filtered. Any other status plots the raw samples and shows
            // "errorMsg" in the description.
            if (status == 1) {
                // bias is a moving average over up to 8 samples; only peaks keep their raw values
                int max = -1000;
                // The min and max are only logged.
                int min = 1000;
                for (i = 0; i < length; i++) {
                    // For example, 0x80 maps to 0, 0xFF to 127 and 0x00 to -128.
                    int v = (values[i] & 0xff) - 128;
                    // Each sample is added into its own slot and the next seven, so bias[k] ends
                    // as the sum of samples k-7..k, a trailing window.
                    for (int j = 0; j < 8; j++) {
                        if (i + j < values.length) {
                            bias[i + j] += v;
                        }
                    }
                    rawSamples[i] = v;
                    if (v > max) max = v;
                    if (v < min) min = v;
                }
                Log.d("ekgchart", "min=" + min + ", max=" + max);

                for (i = 0; i < length; i++) {
                    int divider;
                    // For i below 8 only i + 1 samples were summed. For example, bias[2] holds
                    // three. From 8 on, to the last sample, each holds eight.
                    if (i < 8) divider = i + 1;
                    else {
                        divider = 8;
                    }
                    // Integer division truncates toward zero, so -7 / 2 is -3.
                    bias[i] /= divider;
                }

                int sum = 0;
                int maxDiff = 0;
                for (i = 0; i < length; i++) {
                    // diff is how far a sample sits above or below its trailing average.
                    // filteredSamples starts as that average everywhere, and only samples near
                    // accepted peaks get their raw values back.
                    diff[i] = rawSamples[i] - bias[i];
                    filteredSamples[i] = bias[i];
                    sum += Math.abs(diff[i]);
                    // maxDiff tracks only positive deviations, with 0 as the floor.
                    if (maxDiff < diff[i]) maxDiff = diff[i];
                }

                // The threshold is five times the mean absolute deviation, capped at half the
                // largest positive deviation. Example: length 100, sum 400 gives 20; if maxDiff is
                // 30 the cap lowers it to 15, and peakThreshold becomes 3. A threshold under 5
                // makes peakThreshold 0, which is then replaced by 5.
                int threshold = sum * 5 / length;
                if (threshold > maxDiff / 2) {
                    threshold = maxDiff / 2;
                }

                int peakThreshold = threshold / 5;
                if (peakThreshold == 0) peakThreshold = 5;

                // The scan starts at 2 because diff[i - 2] is read. It stops before length - 5
                // because diff[i + 5] is read.
                i = 2;
                while (i < length - 5) {
                    // A candidate is a local maximum above peakThreshold. It must exceed the
                    // previous sample, or equal it while exceeding the one before (a two-sample
                    // flat top), and it must exceed the next sample.
                    if (diff[i] > peakThreshold &&
                            (diff[i] > diff[i - 1] ||
                                    (diff[i] == diff[i - 1] && diff[i] > diff[i - 2])) &&
                            diff[i] > diff[i + 1]) {
                        // lowestDip ends as the lowest negative deviation in the next five samples, or
                        // 0 if none dips below zero.
                        int lowestDip = 0;
                        for (int j = 1; j <= 5; j++) {
                            if (diff[i + j] < lowestDip) {
                                lowestDip = diff[i + j];
                            }
                        }
                        // The swing from the peak down to the following dip must reach threshold.
                        // Example: diff 12 and lowest dip -6 give 18, which passes a threshold of
                        // 15.
                        if (lowestDip < 0 && diff[i] - lowestDip >= threshold) {
                            filteredSamples[i] = rawSamples[i];

                            // This walks back from the peak itself (j = 0) while the deviation
                            // stays above 1, restoring raw values for at most 20 samples. Because
                            // j < i, index 0 is never restored.
                            int backtrackLimit = Math.min(20, i);
                            for (int j = 0; j < backtrackLimit; j++) {
                                if (diff[i - j] > 1) {
                                    filteredSamples[i - j] = rawSamples[i - j];
                                }
                                else break;
                            }

                            // The 8 samples after the peak get raw values, and the loop stops
                            // early at the end of the array.
                            for (int j = 1; j <= 8; j++) {
                                if (i + j == length) break;
                                filteredSamples[i + j] = rawSamples[i + j];
                            }

                            i = i + 8;
                            // i now sits 8 past the peak and keeps the raw value just restored
                            // there. Each later slot j gets the mean of raw[i..i+j], so j = 3
                            // averages four samples. When i is past the end, blendLength is zero
                            // or negative and the loop does nothing.
                            int blendLength = Math.min(length - i, 8);
                            for (int j = blendLength - 1; j > 0; j--) {
                                int windowSum = 0;
                                for (int k = 0; k <= j; k++) {
                                    windowSum += rawSamples[i + k];
                                }
                                filteredSamples[i + j] = windowSum / (j + 1);
                            }

                            // Together with the i++ below, the search resumes 17 samples after the
                            // peak, so no second peak is taken inside that span.
                            i = i + 8;
                        }
                    }
                    i++;
                }
            } else {
                for (i = 0; i < length; i++) {
                    filteredSamples[i] = (values[i] & 0xff) - 128;
                }
            }

            for (i = 0; i < length; i++) {
                // The x value is the sample index.
                vals.add(new Entry(i, filteredSamples[i]));
            }

            LineDataSet set1 = new LineDataSet(vals, "");
            set1.setDrawValues(false);
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(Color.DKGRAY);
            set1.setDrawCircles(false);
            set1.setLineWidth(2f);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            LineData lineData = new LineData(dataSets);
            mc.setData(lineData);
            mc.getLegend().setEnabled(false);
            mc.setDrawGridBackground(false);
            String desText = "";
            if (status == 1) {
                // The heart-rate text is added only for a positive rate, followed by the time.
                if (heartRate > 0) desText += "心率" + heartRate + "次/分钟 ";
                desText += time;

            }
            else {
                desText += intent.getStringExtra("errorMsg");
            }
            Description desc = new Description();
            desc.setText(desText);
            desc.setTextSize(16f);
            mc.setDescription(desc);

            mc.setPinchZoom(false);
            mc.setScaleEnabled(false);

            mc.getXAxis().setEnabled(false);

            mc.getAxisRight().setEnabled(false);
        YAxis leftAxis = mc.getAxis(YAxis.AxisDependency.LEFT);
            leftAxis.setEnabled(false);
            // The fixed range covers every centred byte value, so traces from different recordings
            // share one vertical scale.
            leftAxis.setAxisMaximum(128);
            leftAxis.setAxisMinimum(-128);

            // The horizontal scale factor is the sample count divided by 755. For example, 1510
            // samples give a factor of 2, and fewer than 755 give a factor below 1.
            float scale = values.length / 755f;

            mc.zoom(scale, 0, 0, 0);
        mc.invalidate();

    }
}
