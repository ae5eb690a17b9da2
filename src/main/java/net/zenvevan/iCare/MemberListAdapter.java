/*
 * Renders one list row per member with their name, sex, age and whether they have a plan. A new
 * member_list_item row is inflated on every call.
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.iCare.common.MemberRecord;

public class MemberListAdapter extends ArrayAdapter<MemberRecord> {
    public MemberListAdapter(Context context, Vector<MemberRecord> members) {
        // getView inflates member_list_item itself, so the layout passed here is not what the rows
        // show.
        super(context, R.layout.message_list_item_other, members);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        MemberRecord member = getItem(position);
        View rowView = inflater.inflate( R.layout.member_list_item, parent, false);
        TextView  nameText = rowView.findViewById(R.id.name);
        nameText.setText(member.getName());
        TextView  sexText = rowView.findViewById(R.id.sex);
        // Shows 男 or 女 (male or female) from isMale; the age gets the 岁 ("years old") suffix.
        sexText.setText(member.isMale()?"男":"女");
        TextView  ageText = rowView.findViewById(R.id.age);
        ageText.setText(member.getAge()+"岁");
        TextView  planText = rowView.findViewById(R.id.hasPlan);
        // Picks between the hasPlan and noPlan string resources.
        planText.setText(member.hasPlan() ? R.string.hasPlan : R.string.noPlan);
        return rowView;
    }
}
