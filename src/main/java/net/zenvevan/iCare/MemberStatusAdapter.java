/*
 * Shows group members with a status label and colour, picked by status from two parallel arrays.
 * In group mode each row also gets either a send-again or a delete button carrying the member in
 * its tag. The mode is fixed once in the constructor from MainActivity.userType.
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

import net.zenvevan.iCare.common.GroupMember;

public class MemberStatusAdapter extends ArrayAdapter<GroupMember>
{
    private boolean isGroupMode = false;

    final String[] statusLabels = {"未工作", "工作中", "未注册"};
    final String[] statusColors = {"#999999", "#4AA030", "#BB6008"};

    public MemberStatusAdapter(Context context, Vector<GroupMember> members)
    {
        super(context, R.layout.message_list_item_other, members);

        // This is read only once, so a later change to MainActivity.userType does not affect an
        // adapter that already exists.
        isGroupMode = (MainActivity.userType == 10);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rowView;

        int layoutId = isGroupMode ? R.layout.group_member_list_item : R.layout.group_status_list_item;
        rowView = inflater.inflate(layoutId, parent, false);

        GroupMember item = getItem(position);

        TextView nameText = (TextView)rowView.findViewById(R.id.name);
        nameText.setText(item.getName());

        int status = item.getStatus();
        // Statuses above 2 share the last label and colour, so 5 shows like 2; a negative status
        // would throw ArrayIndexOutOfBoundsException.
        if(status > 2)
            status = 2;

        TextView statusTxt = (TextView)rowView.findViewById(R.id.status);
        statusTxt.setText(statusLabels[status]);
        statusTxt.setTextColor(Color.parseColor(statusColors[status]));

        if(isGroupMode)
        {
            View sendAgainButton = rowView.findViewById(R.id.sendAgain);
            // Status 2 gets only the send-again button, and every other status gets only the
            // delete button.
            sendAgainButton.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
            sendAgainButton.setTag(item);

            View deleteButton = rowView.findViewById(R.id.deleteButton);
            deleteButton.setVisibility(status == 2 ? View.GONE : View.VISIBLE);
            deleteButton.setTag(item);
        }

        return rowView;
    }
}
