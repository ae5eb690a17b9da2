/*
 * Renders one list row per patient task: the member name and icon, the message, a marker view
 * chosen by task type, and a human-readable deadline. The deadline text depends on how far the due
 * time is from now. It is relative when the due time is more than 3 days away, within 30 minutes,
 * or overdue. It is a day word plus hour when the due time is tomorrow or the day after, and a
 * time of day for later today. Overdue deadlines are coloured red, and those under 30 minutes
 * orange.
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.PatientTask;

public class TaskListAdapter extends ArrayAdapter<PatientTask> {
    /**
     * dateTimeFormat parses the full due time, and dateFormat parses its first 10 characters to
     * get midnight at the start of that day in the default time zone.
     */
    final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Indexed by task type and clamped to the last entry: types 0 and 1 both show helpType, 2
     * shows reportType, and 3 or higher shows doctorInitiated.
     */
    public static final int typeViewIds[] = {
            R.id.helpType,
            R.id.helpType,
            R.id.reportType,
            R.id.doctorInitiated
    };
    public TaskListAdapter(Context context, Vector<PatientTask> tasks) {
        super(context, R.layout.task_list_item, tasks);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rowView = inflater.inflate(R.layout.task_list_item, parent, false);

        PatientTask task = getItem(position);

        TextView userName = rowView.findViewById(R.id.user_name);
        userName.setText(task.getMemberName());

        int typeIndex = Math.min(task.getType(),typeViewIds.length - 1);
        int typeViewId = typeViewIds[typeIndex];

        ((ImageView)rowView.findViewById(R.id.type_icon))
                .setImageResource(Utils.getHeadIcon(task.getIconIdx()));
        TextView msgText = rowView.findViewById(R.id.userMsg);

        msgText.setText(task.getMessage());

        View typeView = rowView.findViewById(typeViewId);
        typeView.setVisibility(View.VISIBLE);

        String deadline = task.getDueTime();
        // Assumes getDueTime starts with a 10-character "yyyy-MM-dd" date.
        String deadlineDate = deadline.substring(0, 10);
        // 0 keeps the default colour, 1 marks overdue (red), and 2 marks under 30 minutes left
        // (orange).
        int color = 0;
        Calendar now = Calendar.getInstance();
        try {
            Date deadlineTime = dateTimeFormat.parse(deadline);
            Date deadlineDayStart = dateFormat.parse(deadlineDate);
            // deadlineDay counts from now to midnight at the end of the deadline's day, so it is at
            // most 1 day when the deadline is today.
            long deadlineDay = deadlineDayStart.getTime() + DateUtils.DAY_IN_MILLIS - now.getTimeInMillis();
            long diff = deadlineTime.getTime() - now.getTimeInMillis();
            Calendar deadlineTimeCal = Calendar.getInstance();
            deadlineTimeCal.setTime(deadlineTime);
            String ampm= "";
            // HOUR is on the 12-hour clock (0 to 11), so a PM hour of 0 is noon and is shown as
            // 12.
            int hour = deadlineTimeCal.get(Calendar.HOUR);
            // Thresholds in milliseconds: 259200000 is 3 days, 172800000 is 2 days.
            if (deadlineDay > 259200000) {
                // More than 3 days until the end of the deadline's day gives "三日后" ("in three
                // days").
                deadline = "三日后";
            }
            else {
                // Between 1 and 3 days to the day's end, e.g. now 10:00 and due tomorrow 09:00:
                // deadlineDay is 38 hours, which is not over 2 days, so the row shows "明天 上午 9点"
                // ("tomorrow, morning, 9 o'clock").
                if (deadlineDay > DateUtils.DAY_IN_MILLIS)
                {
                    String dayPrefix;
                    if (deadlineDay > 172800000)
                        dayPrefix = "后天 ";
                    else
                        dayPrefix = "明天 ";

                    // AM gives 上午 (morning). PM hour 0 gives 中午 (noon) at 12, hours 1 to 6 give 下午
                    // (afternoon), and 7 to 11 give 晚上 (evening).
                    if (deadlineTimeCal.get(Calendar.AM_PM) == Calendar.AM) {
                        ampm = dayPrefix + "上午 ";
                    }
                    else {
                        if (hour == 0) {
                            hour = 12;
                            ampm = dayPrefix + "中午";
                        }
                        else {
                            if (hour < 7)
                                ampm = dayPrefix + "下午 ";
                            else
                                ampm = dayPrefix + "晚上 ";
                        }
                    }
                    deadline = ampm + hour + "点";
                }
                else {
                    // Reached when the day ends within 1 day, which includes every past deadline,
                    // because deadlineDay is then negative.
                    if (diff >= 0) {
                        // Under 30 minutes the remaining whole minutes are shown, e.g. 1,500,000
                        // ms gives "还有25分钟" ("25 minutes left") in orange.
                        if (diff < 30 * 60 * 1000) {
                            diff /= 60 * 1000;
                            deadline = "还有" + diff + "分钟";
                            color = 2;
                        } else {
                            Calendar deadlineDayStartCal = Calendar.getInstance();
                            deadlineDayStartCal.setTime(deadlineDayStart);
                            if (deadlineDayStartCal.get(Calendar.DAY_OF_MONTH) != deadlineTimeCal.get(Calendar.DAY_OF_MONTH)) {
                                ampm += "明天";
                            }
                            if (deadlineTimeCal.get(Calendar.AM_PM) == Calendar.AM) {
                                ampm += "上午 ";
                            } else {
                                if (hour == 0) {
                                    ampm += "中午";
                                    hour = 12;
                                } else {
                                    if (hour < 7)
                                        ampm += "下午 ";
                                    else
                                        ampm += "晚上 ";
                                }
                            }
                            // Minutes are not zero-padded, so 20:05 shows as "晚上 8点5分".
                            deadline = ampm + hour + "点" + deadlineTimeCal.get(Calendar.MINUTE) + "分";
                        }
                    }
                    else
                    {
                        // Overdue deadlines turn red and show truncated whole days, else hours,
                        // else minutes, e.g. 90 minutes late gives "已过1小时" ("1 hour past").
                        diff = -diff;
                        color = 1;
                        if (diff >= 24*3600*1000)
                            deadline = "已过" + (diff/(86400*1000))+"天";
                        else
                        if (diff>=3600*1000)
                            deadline = "已过" + (diff/(3600*1000))+"小时";
                        else
                            deadline = "已过" + (diff/(60*1000))+"分钟";
                    }
                }
            }
        } catch (ParseException e) {
            // On a parse failure the raw due-time string is shown with the default colour.
            Log.d("task","Date error:"+e.toString());
        }
        TextView deadlineText = rowView.findViewById(R.id.deadline);
        deadlineText.setText(deadline);

        if (color>0) {
            // Colour 1 is red, and 2 is the orange "#BB6008".
            deadlineText.setTextColor(color==1?Color.RED:Color.parseColor("#BB6008"));
        }
        return rowView;
    }
}
