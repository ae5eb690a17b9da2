/*
 * Renders one list row per measurement record, choosing the icon and title from the record's type,
 * a trimmed creation time, and a result icon from its level. Type and level are 1-based indexes
 * into the static resource arrays. Any lookup failure is caught and logged, and the row is still
 * returned.
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.iCare.common.MeasureRecord;

public class MeasurementListAdapter extends ArrayAdapter<MeasureRecord> {
    /**
     * Indexed by type - 1, so types 1 to 5 map to these entries, and types 1 and 4 share the same
     * title; typeIconIds follows the same indexing.
     */
    public static int titleResIds[] = {
            R.string.blood_pressure,
            R.string.ekg_graph,
            R.string.report,
            R.string.blood_pressure,
            R.string.bp_screen
    };
    public static int typeIconIds[] = {
            R.mipmap.heart,
            R.mipmap.heart_rate,
            R.mipmap.report,
            R.mipmap.hours_24,
            R.mipmap.screen3
    };
    /**
     * Indexed by level - 1: levelIconIds covers levels 1 and 2, and emotionIconIds covers levels 1
     * to 3 for type 3.
     */
    public static int levelIconIds[] = {
            R.mipmap.check,
            R.mipmap.xmark
    };
    public static int emotionIconIds[] = {
            R.mipmap.emotion_face_smile,
            R.mipmap.emotion_face,
            R.mipmap.emotion_face_sad
    };

    public MeasurementListAdapter(Context context, Vector<MeasureRecord> records) {
        super(context, R.layout.measurement_list_item, records);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A fresh row is inflated on every call; convertView is never reused.
        View rowView = inflater.inflate(R.layout.measurement_list_item, parent, false);
        // A type or level outside the array ranges throws inside this block, so the row keeps
        // whatever was set before the failure.
        try {
            MeasureRecord record = getItem(position);
            ImageView typeIcon = (ImageView) rowView.findViewById(R.id.type_icon);
            typeIcon.setImageResource(typeIconIds[record.getType() - 1]);

            TextView titleView = (TextView) rowView.findViewById(R.id.textView1);
            titleView.setText(titleResIds[record.getType() - 1]);
            String date = record.getCreateTime();
            // Takes the text after the first '-' up to the last ':', so a "yyyy-MM-dd HH:mm:ss"
            // time loses its year and seconds; if either mark is missing, the date view keeps its
            // layout text.
            int idx1 = date.indexOf('-') + 1;
            int idx2 = date.lastIndexOf(':');
            if (idx1 > 0 && idx2 > 0) {
                TextView dateView = (TextView) rowView.findViewById(R.id.textView2);
                dateView.setText(date.substring(idx1, idx2));
            }

            int level = record.getLevel();
            // Level 0 means no result: the icon is hidden with INVISIBLE, so it still takes its
            // space in the row.
            if (level == 0) {
                ImageView iv = (ImageView) rowView.findViewById(R.id.health_level);
                iv.setVisibility(View.INVISIBLE);
            } else {
                ImageView iv = (ImageView) rowView.findViewById(R.id.health_level);
                // type 3 shows an emotion face instead of a check mark
                if (record.getType() != 3) {
                    iv.setImageResource(levelIconIds[level - 1]);
                } else {
                    iv.setImageResource(emotionIconIds[level - 1]);
                }
            }
        } catch (Exception e) {
            Log.e("report", "exception:" + e.toString());
        }

        return rowView;
    }
}
