/*
 * Renders each blood-pressure record as one list row, inflating bp_list_item afresh for every
 * position and filling its pressure and time text views from that record.
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

public class BloodPressureAdapter extends ArrayAdapter<DynamicBPDisplayActivity.BloodPressureRecord>
{
    public BloodPressureAdapter(Context context, Vector<DynamicBPDisplayActivity.BloodPressureRecord> values)
    {
        super(context, R.layout.bp_list_item, values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rowView = inflater.inflate(R.layout.bp_list_item, parent, false);

        DynamicBPDisplayActivity.BloodPressureRecord item = getItem(position);

        TextView bpView = (TextView)rowView.findViewById(R.id.bloodPressure);
        // The high value comes first, then the low, joined by a slash: a record holding 120 and 80
        // shows as 120/80.
        String bpText = item.highPressure + "/" + item.lowPressure;
        bpView.setText(bpText);

        TextView timeView = (TextView)rowView.findViewById(R.id.dateTime);
        // Concatenating with an empty string turns the label into text whatever its type, and a
        // null label shows as the word null.
        timeView.setText("" + item.timeLabel);

        return rowView;
    }
}
