/*
 * Renders chat messages in reverse order of the backing vector. Each row shows either a voice bar,
 * an image thumbnail or text, checked in that order. Outgoing rows use the user's avatar, and
 * incoming rows use the other party's icon. Voice rows attach a VoicePlayClickListener that
 * receives this adapter, so playback can reach the MessageActivity through getContext.
 */
package net.zenvevan.iCare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.Record;

/**
 * Each row's layout is picked per record by isOut. The layout given to super is not used,
 * because getView inflates its own.
 */
public class MessageListAdapter extends ArrayAdapter<Record> {
    public MessageListAdapter(Context context, Vector<Record> messages) {
        super(context, R.layout.message_list_item_other, messages);
    }

    /**
     * Width in pixels grows 4 per second on a base of 100, e.g. a 10-second clip gives 140.
     */
    private int calculateBarWidth(int duration) {
        return 100 + duration * 4;
    }
    /**
     * Reverses positions so the newest vector entry is shown first, e.g. with 5 records position 0
     * returns index 4; every caller of getItem, getView included, sees this order.
     */
    @Override
    public Record getItem(int position){//翻转listview
        return super.getItem(getCount() - position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        Record record = getItem(position);

        View rowView =
                inflater.inflate(record.isOut()?R.layout.message_list_item_me : R.layout.message_list_item_other, parent, false);
        if (record.isOut()) {
            // Outgoing rows load the avatar from MainActivity.headIconUrl and fall back to head88
            // when it is empty.
            String iconUrl = MainActivity.headIconUrl;
            if (!iconUrl.isEmpty()) {
                Utils.loadImage((ImageView) rowView.findViewById(R.id.me_icon), iconUrl);
            } else {
                ((ImageView) rowView.findViewById(R.id.me_icon)).setImageResource(R.mipmap.head88);
            }
        }
        else {
            ImageView icon = (ImageView) rowView.findViewById(R.id.type_icon);
            // Every incoming row shows the same icon, chosen by MessageActivity.iconIndex.
            icon.setImageResource(Utils.getHeadIcon(MessageActivity.iconIndex));
        }

        // Any exception in filling the content is silently swallowed, and the partly filled row is
        // still returned.
        try {
            // An audio path takes precedence; a thumbnail is checked only when there is no audio,
            // and plain text is the last case.
            if (!record.getAudioPath().isEmpty()) {
                View textPanel = rowView.findViewById(R.id.textPanel);
                textPanel.setVisibility(View.GONE);


                ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.voiceBar);
                int duration = record.getSeconds();

                // The max is set to the duration in seconds so that ProgressTicker's
                // one-per-second steps fill the bar exactly.
                progressBar.setMax(duration);
                progressBar.setProgress(0);
                ViewGroup.LayoutParams params = progressBar.getLayoutParams();
                params.width =calculateBarWidth(duration);
                progressBar.setLayoutParams(params);

                TextView secondsText = (TextView) rowView.findViewById(R.id.seconds);
                // The duration is shown with a '"' suffix, e.g. 7".
                secondsText.setText(String.valueOf(duration)+'"');

                String voicePath = record.getAudioPath();
                progressBar.setOnClickListener(new VoicePlayClickListener(this,progressBar,voicePath,duration));

            } else {
                if (!record.getThumbnailPath().isEmpty()) {
                    View textPanel = rowView.findViewById(R.id.textPanel);
                    textPanel.setVisibility(View.GONE);

                    View voicePanel = rowView.findViewById(R.id.voicePanel);
                    voicePanel.setVisibility(View.GONE);

                    View imagePanel = rowView.findViewById(R.id.imagePanel);
                    imagePanel.setVisibility(View.VISIBLE);

                    // If the thumbnail cannot be decoded, the image panel stays visible but gets
                    // no bitmap and no click handler.
                    Bitmap bm = BitmapFactory.decodeFile(record.getThumbnailPath());
                    if (bm != null) {
                        ImageView msgIcon = rowView.findViewById(R.id.msgIcon);
                        msgIcon.setImageBitmap(bm);
                        // The record id is copied into a final local for the anonymous listener,
                        // and ImageActivity receives it as the "id" extra.
                        final int recordId = record.getRecordId();
                        msgIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getContext(),ImageActivity.class);
                                intent.putExtra("id",recordId);
                                getContext().startActivity(intent);
                            }
                        });
                    }
                } else {
                    View voicePanel = rowView.findViewById(R.id.voicePanel);
                    voicePanel.setVisibility(View.GONE);

                    TextView messageText = (TextView) rowView.findViewById(R.id.textContent);
                    messageText.setText(record.getText());
                }
            }
            TextView timeText = (TextView) rowView.findViewById(R.id.create_time);
            // Voice, image and text rows all get the time, unless an earlier step threw.
            timeText.setText(record.getTime());
        }
        catch (Exception e){

        }
        return rowView;
    }
}
