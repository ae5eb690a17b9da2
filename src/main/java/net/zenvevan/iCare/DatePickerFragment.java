/*
 * Date-picker dialog that opens on the Calendar given to setDate and writes the chosen day, as
 * yyyy-MM-dd, into the TextView given to setDateView. setDate must be called before the dialog is
 * created, because onCreateDialog reads the stored Calendar. A picked date updates only the text
 * and does not replace that Calendar.
 */
package net.zenvevan.iCare;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener
{
    private Calendar date;
    private TextView dateView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the stored date as the default date in the picker
        final int year = date.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, the same scale DatePickerDialog expects, so it passes
        // through unchanged.
        final int month = date.get(Calendar.MONTH);
        final int day = date.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void setDate(Calendar date)
    {
        this.date = date;
    }

    public void setDateView(TextView dateView)
    {
        this.dateView = dateView;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar newDate = Calendar.getInstance();
        newDate.set(year, month, day);

        // If no target view was set, the chosen date is dropped.
        if(dateView != null)
        {
            dateView.setText(df.format(newDate.getTime()));
        }
    }
}
