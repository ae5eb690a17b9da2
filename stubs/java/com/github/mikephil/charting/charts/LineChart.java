/*
 * Stand-in for MPAndroidChart 3.0.x (only on JitPack, not reachable here): a View that draws
 * each data set as a line in its colour and width, scaled to the y axis minimum and maximum set
 * (else to the data, with a tenth of room above and below) and to the x range of the entries.
 * It draws circles and values (through the data set's value formatter) where the data set asks,
 * y labels and grid for each enabled y axis, x labels along the top when the x axis is enabled,
 * the legend at the bottom left and the description at the bottom right. zoom() is kept and
 * applied; a zoomed chart can be dragged with one finger. Pinch zoom is not offered, so
 * setPinchZoom and setScaleEnabled only record their flags.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes ranges, labels and the content area afresh on every onDraw from the data, axes, legend
 * and description, then maps each entry to pixels through a ViewPortHandler that keeps the zoom
 * and the drag offset between draws.
 */
public class LineChart extends View {
    private static final String NO_DATA_TEXT = "No chart data available.";
    // Values are drawn only while a data set has fewer entries than this times the x zoom.
    private static final int MAX_VISIBLE_VALUES = 100;
    private static final int LABEL_COUNT = 6;

    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private boolean pinchZoom;
    private boolean scaleEnabled = true;
    private boolean drawGridBackground;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Path path = new Path();
    private float lastTouchX;
    private float lastTouchY;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.rgb(220, 220, 220));
        gridPaint.setStrokeWidth(1f);
        textPaint.setColor(Color.BLACK);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Description getDescription() {
        return description;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * Multiplies the current zoom by scaleX and scaleY around the pixel (x, y) of the view.
     * The zoom never goes below the whole range (a factor that would, such as 0, leaves 1).
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        viewPortHandler.zoom(scaleX, scaleY, x, y);
        invalidate();
    }

    private boolean isZoomed() {
        return viewPortHandler.getScaleX() > 1f || viewPortHandler.getScaleY() > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps do not highlight entries and a double tap does not zoom here, while MPAndroidChart
        // does both by default. Touches are also left to View unless the chart has data and is
        // zoomed.
        if (data == null || !isZoomed()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                viewPortHandler.translate(event.getX() - lastTouchX, event.getY() - lastTouchY);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Whether some data set is plotted against the given axis. */
    private boolean hasDataOn(YAxis.AxisDependency axis) {
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() > 0 && set.getAxisDependency() == axis) {
                return true;
            }
        }
        return false;
    }

    /**
     * The y range {min, max} drawn for an axis. An axis no data set uses follows the other
     * axis's range, except for a minimum or maximum set on it.
     */
    private float[] yRange(YAxis axis) {
        YAxis other = axis == axisLeft ? axisRight : axisLeft;
        float[] range;
        if (!hasDataOn(axis.getAxisDependency()) && hasDataOn(other.getAxisDependency())) {
            range = yRange(other);
        } else {
            float dataMin = data.getYMin(axis.getAxisDependency());
            float dataMax = data.getYMax(axis.getAxisDependency());
            if (dataMin > dataMax) {
                dataMin = 0f;
                dataMax = 1f;
            }
            float room = (dataMax - dataMin) * 0.1f;
            range = new float[] {dataMin - room, dataMax + room};
        }
        if (axis.isAxisMinCustom()) {
            range[0] = axis.getAxisMinimum();
        }
        if (axis.isAxisMaxCustom()) {
            range[1] = axis.getAxisMaximum();
        }
        if (range[1] == range[0]) {
            range[1] = range[0] + 1f;
        }
        return range;
    }

    /** The x range {min, max}: that of the entries, widened when all share one x. */
    private float[] xRange() {
        float min = data.getXMin();
        float max = data.getXMax();
        if (max <= min) {
            min -= 0.5f;
            max += 0.5f;
        }
        return new float[] {min, max};
    }

    /** Round steps between min and max for about LABEL_COUNT labels. */
    private static List<Float> labelValues(float min, float max) {
        List<Float> values = new ArrayList<>();
        float low = Math.min(min, max);
        float high = Math.max(min, max);
        float range = high - low;
        if (range <= 0 || Float.isInfinite(range) || Float.isNaN(range)) {
            return values;
        }
        double raw = range / LABEL_COUNT;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / magnitude;
        double step = (normalized <= 1 ? 1 : normalized <= 2 ? 2 : normalized <= 5 ? 5 : 10)
                * magnitude;
        for (double v = Math.ceil(low / step) * step; v <= high + step * 1e-6; v += step) {
            values.add((float) v);
        }
        return values;
    }

    private static String formatLabel(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format("%.1f", value);
    }

    private float labelsWidth(List<Float> values) {
        float width = 0;
        for (float v : values) {
            width = Math.max(width, textPaint.measureText(formatLabel(v)));
        }
        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // A data object with no entries also shows the no-data text here. MPAndroidChart shows
        // that text only while no data is set, and otherwise draws the axes of an empty chart.
        if (data == null || data.getEntryCount() == 0) {
            textPaint.setTextSize(dp(12));
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, width / 2f, height / 2f, textPaint);
            textPaint.setColor(Color.BLACK);
            return;
        }

        float[] leftRange = yRange(axisLeft);
        float[] rightRange = yRange(axisRight);
        float[] xr = xRange();
        List<Float> leftLabels = labelValues(leftRange[0], leftRange[1]);
        List<Float> rightLabels = labelValues(rightRange[0], rightRange[1]);
        float margin = dp(8);

        // The area left over by the labels, the legend and the description.
        textPaint.setTextSize(dp(axisLeft.getTextSize()));
        float left = getPaddingLeft() + (axisLeft.isEnabled()
                ? labelsWidth(leftLabels) + dp(6) : margin);
        textPaint.setTextSize(dp(axisRight.getTextSize()));
        float right = width - getPaddingRight() - (axisRight.isEnabled()
                ? labelsWidth(rightLabels) + dp(6) : margin);
        float top = getPaddingTop() + (xAxis.isEnabled()
                ? dp(xAxis.getTextSize()) + dp(6) : margin);
        float bottomBand = 0;
        if (legend.isEnabled() && hasLabels()) {
            bottomBand = Math.max(dp(legend.getTextSize()), dp(8));
        }
        if (description != null && description.isEnabled() && description.getText() != null
                && !description.getText().isEmpty()) {
            bottomBand = Math.max(bottomBand, dp(description.getTextSize()));
        }
        float bottom = height - getPaddingBottom() - (bottomBand > 0 ? bottomBand + dp(8) : margin);
        viewPortHandler.setContentRect(left, top, Math.max(left, right), Math.max(top, bottom));
        RectF content = viewPortHandler.getContentRect();

        if (drawGridBackground) {
            fillPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, fillPaint);
        }
        drawYAxis(canvas, axisLeft, leftRange, leftLabels, true, true);
        // The right axis draws its own grid only where it does not repeat the left one's.
        drawYAxis(canvas, axisRight, rightRange, rightLabels, false,
                !axisLeft.isEnabled() || hasDataOn(YAxis.AxisDependency.RIGHT));
        drawXAxis(canvas, xr);

        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            float[] yr = set.getAxisDependency() == YAxis.AxisDependency.RIGHT
                    ? rightRange : leftRange;
            drawDataSet(canvas, set, i, xr, yr);
        }

        drawLegend(canvas);
        drawDescription(canvas);
    }

    private boolean hasLabels() {
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private float pixelX(float x, float[] xr) {
        return viewPortHandler.pixelForX((x - xr[0]) / (xr[1] - xr[0]));
    }

    private float pixelY(float y, float[] yr) {
        return viewPortHandler.pixelForY((y - yr[0]) / (yr[1] - yr[0]));
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] range, List<Float> labels,
            boolean onLeft, boolean drawGrid) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setTextAlign(onLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float textX = onLeft ? content.left - dp(3) : content.right + dp(3);
        float half = textPaint.getTextSize() / 3f;
        for (float v : labels) {
            float y = pixelY(v, range);
            if (y < content.top - 0.5f || y > content.bottom + 0.5f) {
                continue;
            }
            if (drawGrid) {
                canvas.drawLine(content.left, y, content.right, y, gridPaint);
            }
            canvas.drawText(formatLabel(v), textX, y + half, textPaint);
        }
        float lineX = onLeft ? content.left : content.right;
        canvas.drawLine(lineX, content.top, lineX, content.bottom, gridPaint);
    }

    private void drawXAxis(Canvas canvas, float[] xr) {
        if (!xAxis.isEnabled()) {
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        // Labels for the part of the x range in view.
        float span = (xr[1] - xr[0]) / viewPortHandler.getScaleX();
        float firstX = xr[0] + (content.left - pixelX(xr[0], xr))
                / Math.max(1f, content.width()) * span;
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (float v : labelValues(firstX, firstX + span)) {
            float x = pixelX(v, xr);
            canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
            canvas.drawText(formatLabel(v), x, content.top - dp(4), textPaint);
        }
        canvas.drawLine(content.left, content.top, content.right, content.top, gridPaint);
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, int index, float[] xr, float[] yr) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        canvas.save();
        canvas.clipRect(content);
        path.reset();
        for (int j = 0; j < count; j++) {
            Entry e = set.getEntryForIndex(j);
            float x = pixelX(e.getX(), xr);
            float y = pixelY(e.getY(), yr);
            if (j == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, linePaint);

        float radius = dp(3);
        if (set.isDrawCirclesEnabled()) {
            fillPaint.setColor(set.getColor());
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                canvas.drawCircle(pixelX(e.getX(), xr), pixelY(e.getY(), yr), radius, fillPaint);
            }
        }
        canvas.restore();

        if (set.isDrawValuesEnabled()
                && count < MAX_VISIBLE_VALUES * viewPortHandler.getScaleX()) {
            IValueFormatter formatter = set.getValueFormatter();
            textPaint.setTextSize(dp(set.getValueTextSize()));
            textPaint.setTextAlign(Paint.Align.CENTER);
            float lift = (set.isDrawCirclesEnabled() ? radius : 0) + dp(4);
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                float x = pixelX(e.getX(), xr);
                float y = pixelY(e.getY(), yr);
                if (x < content.left - 0.5f || x > content.right + 0.5f
                        || y < content.top - 0.5f || y > content.bottom + 0.5f) {
                    continue;
                }
                String text = formatter != null
                        ? formatter.getFormattedValue(e.getY(), e, index, viewPortHandler)
                        : formatLabel(e.getY());
                if (text != null) {
                    canvas.drawText(text, x, y - lift, textPaint);
                }
            }
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled() || !hasLabels()) {
            return;
        }
        float size = dp(legend.getTextSize());
        float form = dp(8);
        float x = getPaddingLeft() + dp(8);
        float baseline = getHeight() - getPaddingBottom() - dp(4);
        textPaint.setTextSize(size);
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : data.getDataSets()) {
            String label = set.getLabel();
            if (label == null || label.isEmpty()) {
                continue;
            }
            fillPaint.setColor(set.getColor());
            float formTop = baseline - size / 2f - form / 2f + size * 0.15f;
            canvas.drawRect(x, formTop, x + form, formTop + form, fillPaint);
            x += form + dp(4);
            canvas.drawText(label, x, baseline, textPaint);
            x += textPaint.measureText(label) + dp(10);
        }
    }

    private void drawDescription(Canvas canvas) {
        if (description == null || !description.isEnabled() || description.getText() == null
                || description.getText().isEmpty()) {
            return;
        }
        textPaint.setTextSize(dp(description.getTextSize()));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description.getText(), getWidth() - getPaddingRight() - dp(8),
                getHeight() - getPaddingBottom() - dp(4), textPaint);
    }
}
