/*
 * Renders readings as income detail rows, each showing the reading's description, the leading date
 * part of its time and its amount followed by a fixed suffix character.
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.iCare.common.Reading;

public class IncomeDetailAdapter extends ArrayAdapter<Reading>
{
    public IncomeDetailAdapter(Context context, Vector<Reading> items)
    {
        super(context, R.layout.income_detail_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        Reading item = getItem(position);

        View rowView = inflater.inflate(R.layout.income_detail_item, parent, false);
        TextView name = (TextView)rowView.findViewById(R.id.desc);
        name.setText(item.getDescription());

        // Only the first ten characters are kept, for example the yyyy-MM-dd part of a yyyy-MM-dd
        // HH:mm:ss time.
        TextView time = (TextView)rowView.findViewById(R.id.time);
        // Times shorter than ten characters throw StringIndexOutOfBoundsException.
        String date = item.getTime().substring(0, 10);
        time.setText(date);

        TextView value = (TextView)rowView.findViewById(R.id.money);
        // The amount is printed by string concatenation, with the suffix directly after it and no
        // rounding applied.
        String valueStr = item.getAmount() + "元";
        value.setText(valueStr);

        return rowView;
    }
}
