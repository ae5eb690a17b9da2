/*
 * Lists members by name. A member whose status is 0 also gets a visible status label and a
 * send-again button, and that button's tag holds the Member so the click handler can read it back.
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.iCare.common.Member;

public class IncomeMemberAdapter extends ArrayAdapter<Member>
{
    public IncomeMemberAdapter(Context context, Vector<Member> items)
    {
        super(context, R.layout.income_member_list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        Member item = getItem(position);

        View rowView = inflater.inflate(R.layout.income_member_list_item, parent, false);
        TextView name = (TextView)rowView.findViewById(R.id.name);
        name.setText(item.getName());

        int status = item.getStatus();
        // For other statuses both views stay as the layout declares them; no reset is needed
        // because each row is inflated new rather than reused.
        if(status == 0)
        {
            View statusLabel = rowView.findViewById(R.id.status);
            statusLabel.setVisibility(View.VISIBLE);

            View sendAgainButton = rowView.findViewById(R.id.sendAgain);
            sendAgainButton.setVisibility(View.VISIBLE);
            sendAgainButton.setTag(item);
        }

        return rowView;
    }
}
