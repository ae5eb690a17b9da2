/*
 * Renders one list row per Token, showing its name, level name and end date. A new
 * service_list_item row is inflated on every call, and convertView is ignored.
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.Token;

/**
 * The level is a card level turned into text by Utils.getCardLevelName. The date is an end date,
 * shown after 至 ("until").
 */
public class ServiceListAdapter extends ArrayAdapter<Token> {
    public ServiceListAdapter(Context context, Vector<Token> services) {
        super(context, R.layout.service_list_item, services);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        Token service = getItem(position);
        View rowView = inflater.inflate( R.layout.service_list_item, parent, false);
        TextView nameText = rowView.findViewById(R.id.name);
        nameText.setText(service.getName());
        TextView typeText = rowView.findViewById(R.id.type);
        typeText.setText(Utils.getCardLevelName(service.getLevel()));
        TextView dateText = rowView.findViewById(R.id.date);
        // Prefixes the end date with 至 ("until"), so a row reads as valid up to that date.
        dateText.setText("至" + service.getDate());
        return rowView;
    }
}
