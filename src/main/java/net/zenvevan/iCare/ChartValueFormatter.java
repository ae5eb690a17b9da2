/*
 * Formats chart value labels as whole numbers; the int cast truncates toward zero, so 72.9 shows
 * as 72.
 */
package net.zenvevan.iCare;

public class ChartValueFormatter implements com.github.mikephil.charting.formatter.IValueFormatter
{
    @Override
    public String getFormattedValue(float value, com.github.mikephil.charting.data.Entry entry, int dataSetIndex, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler)
    {
        return "" + (int) value;
    }
}
