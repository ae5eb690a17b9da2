/*
 * Renders one row per trial application from a Detail. The title is shown as the patient name, the
 * subtitle as the patient id, the unit as the apply date, and the value as the start date.
 * isSelected marks the application as in trial and drives the status text, its colour and which
 * action buttons show.
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.iCare.common.Detail;

public class TrialListAdapter extends ArrayAdapter<Detail> {
    public TrialListAdapter(Context context, Vector<Detail> rows) {
        super(context, R.layout.trial_list_item, rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        Detail row = getItem(position);
        View rowView = inflater.inflate(R.layout.trial_list_item, parent, false);

        TextView userText = rowView.findViewById(R.id.patientName);
        userText.setText(row.getTitle());

        TextView patientIdText = rowView.findViewById(R.id.patientId);
        patientIdText.setText(row.getSubtitle());

        TextView applyText = rowView.findViewById(R.id.applyDate);
        applyText.setText(row.getUnit());

        // An empty value, meaning no start date yet, is shown as "--".
        String startDate = row.getValue().isEmpty() ? "--":row.getValue();
        TextView startText = rowView.findViewById(R.id.startDate);
        startText.setText(startDate);

        TextView statusText = rowView.findViewById(R.id.trialStatus);
        statusText.setText(row.isSelected()?R.string.in_trial: R.string.pending);
        // In-trial rows use green "#4AA030", and pending rows use orange "#ff8800".
        statusText.setTextColor(Color.parseColor(row.isSelected()?"#4AA030":"#ff8800"));

        View acceptButton = rowView.findViewById(R.id.acceptButton);
        // Pending rows show the accept and reject buttons and hide revoke. In-trial rows show only
        // revoke; accept becomes INVISIBLE and keeps its space, while reject becomes GONE.
        acceptButton.setVisibility( row.isSelected() ? View.INVISIBLE : View.VISIBLE);
        // Each button carries its row's Detail as a tag, so a click handler can tell which
        // application was acted on.
        acceptButton.setTag(row);
        View rejectButton = rowView.findViewById(R.id.rejectButton);
        rejectButton.setVisibility( row.isSelected() ? View.GONE : View.VISIBLE);
        rejectButton.setTag(row);

        View revokeButton = rowView.findViewById(R.id.revokeButton);
        revokeButton.setVisibility( row.isSelected() ? View.VISIBLE : View.GONE);
        revokeButton.setTag(row);

        return rowView;
    }
}
