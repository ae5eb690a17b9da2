/*
 * List adapter for completed patient tasks: each row is inflated new for its position and shows
 * the member name, the message, a type tag and a shortened end time from the PatientTask.
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.iCare.common.PatientTask;

public class DoneTaskAdapter extends ArrayAdapter<PatientTask>
{
    public DoneTaskAdapter(Context context, Vector<PatientTask> tasks)
    {
        super(context, R.layout.done_list_item, tasks);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        PatientTask task = getItem(position);
        View rowView = inflater.inflate(R.layout.done_list_item, parent, false);

        TextView userName = (TextView)rowView.findViewById(R.id.user_name);
        userName.setText(task.getMemberName());

        TextView userMsg = (TextView)rowView.findViewById(R.id.userMsg);
        userMsg.setText(task.getMessage());

        View helpTag = rowView.findViewById(R.id.helpType);
        // Type 1 shows the help tag and every other type shows the report tag, so exactly one of
        // the two tags is visible.
        helpTag.setVisibility(task.getType() == 1 ? View.VISIBLE :  View.GONE);

        View reportTag = rowView.findViewById(R.id.reportType);
        reportTag.setVisibility(task.getType() == 1 ? View.GONE :  View.VISIBLE);

        // Keeps characters 5 to 15, so a yyyy-MM-dd HH:mm:ss timestamp becomes MM-dd HH:mm; a
        // string shorter than 16 characters throws StringIndexOutOfBoundsException.
        String endTime = task.getEndTime().substring(5, 16);
        TextView dateTxt  = (TextView)rowView.findViewById(R.id.endTime);
        dateTxt.setText(endTime);

        return rowView;
    }
}
