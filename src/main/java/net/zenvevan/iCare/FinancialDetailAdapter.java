/*
 * Shows each financial record as a row with its name, its amount to two decimals and a short date,
 * inflating financial_detail_list_item for every position.
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.iCare.common.FinancialRecord;

public class FinancialDetailAdapter extends ArrayAdapter<FinancialRecord>
{
    public FinancialDetailAdapter(Context context, Vector<FinancialRecord> items)
    {
        super(context, R.layout.financial_detail_list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        FinancialRecord item = getItem(position);

        View rowView = inflater.inflate(R.layout.financial_detail_list_item, parent, false);
        TextView name = (TextView)rowView.findViewById(R.id.name);
        name.setText(item.getName());

        TextView value = (TextView)rowView.findViewById(R.id.amount);
        // Formats to two decimals using the default locale, so 12.5 becomes 12.50 and the decimal
        // separator follows the device locale.
        value.setText(String.format("%.2f", item.getAmount()));

        TextView dateView = (TextView)rowView.findViewById(R.id.date);
        // Characters 5 to 9 turn a yyyy-MM-dd date into MM-dd; a date shorter than ten characters
        // throws.
        String dateText = item.getDate().substring(5, 10);

        dateView.setText(dateText);

        return rowView;
    }
}
