/*
 * Lists named values as income rows, with each name in the month view and the value, followed by a
 * fixed suffix character, in the money view.
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.iCare.common.NamedValue;

public class IncomeAdapter extends ArrayAdapter<NamedValue>
{
    public IncomeAdapter(Context context, Vector<NamedValue> items)
    {
        super(context, R.layout.income_list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        NamedValue item = getItem(position);

        View rowView = inflater.inflate(R.layout.income_list_item, parent, false);
        TextView name = (TextView)rowView.findViewById(R.id.month);
        name.setText(item.getName());

        TextView value = (TextView)rowView.findViewById(R.id.money);
        // Concatenation prints the value in its default string form, so 1500 shows as 1500 with
        // the suffix directly after it and no space or rounding.
        String valueStr = item.getValue() + "元";
        value.setText(valueStr);

        return rowView;
    }
}
