/*
 * Shows a list of head icons taken from one of three Utils arrays and returns the tapped position
 * to the caller. The "type" extra picks the array: 10 gives headIcons, and it is also the default
 * when the extra is absent. A type of 1 gives specialHeadIcons, and any other value gives
 * premiumHeadIcons. The same array fills the adapter and supplies each row's image. A tap ends the
 * activity with result code 2 and the row index under "iconIdx".
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import net.zenvevan.iCare.api.Utils;

public class IconChoiceActivity extends AppCompatActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A non-null saved state means the activity is being recreated, so control goes to
        // Utils.restartApp and none of the screen is built.
        if (savedInstanceState != null) {
        	Log.d(getLocalClassName(), "restarted, exiting");
        	Utils.restartApp(this);
        	return;
        }
        
        setContentView(R.layout.activity_icon_choice);

        int type = getIntent().getIntExtra("type", 10);

        final int icons[];
        if(type == 10) {
            icons = Utils.headIcons;
        } else if(type == 1) {
            icons = Utils.specialHeadIcons;
        } else {
            icons = Utils.premiumHeadIcons;
        }

        // Each getView call inflates a new row and does not reuse convertView. The position
        // indexes icons, which lines up because the adapter is filled from the same array in
        // the same order.
        class IconArrayAdapter extends ArrayAdapter<Integer> {
        	public IconArrayAdapter(Context context, int textViewResourceId) {
				super(context, textViewResourceId);
			}
        	
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Context context = getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.image_view, parent, false);

                ImageView icon = (ImageView)view.findViewById(R.id.icon);
                icon.setImageResource(icons[position]);
                return view;
            }
        }

        ArrayAdapter<Integer> arrayAdapter = new IconArrayAdapter(this, R.layout.image_view);

        // Items are added in array order, so adapter position i always matches icons[i] in
        // getView.
        for (int i = 0; i < icons.length; i++) {
            arrayAdapter.add(icons[i]);
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            	Intent data = new Intent();
            	// The index is returned, not the resource id, so the caller must read it against
            	// the same array that the type chose.
            	data.putExtra("iconIdx", i);
            	setResult(2, data);
            	finish();
            }
        });
    }
}
