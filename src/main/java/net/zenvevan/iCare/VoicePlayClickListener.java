/*
 * On a click on a voice message bar, resets the bar, has the hosting MessageActivity play the
 * file, and schedules a ProgressTicker one second later on a new Handler. The ticker reads
 * progressBar and duration from this listener.
 */
package net.zenvevan.iCare;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

class VoicePlayClickListener implements View.OnClickListener {
    final ProgressBar progressBar;
    final String voicePath;
    final int duration;
    final MessageListAdapter adapter;

    VoicePlayClickListener(MessageListAdapter adapter, ProgressBar progressBar, String voicePath, int duration)
    {
        this.adapter = adapter;
        this.progressBar = progressBar;
        this.voicePath = voicePath;
        this.duration = duration;
    }
    @Override
    public void onClick(View v) {

        progressBar.setProgress(0);
        ((MessageActivity)adapter.getContext()).playAudio(voicePath);
        final Handler handler = new Handler();
        handler.postDelayed(new ProgressTicker(this,handler),1000);

    }
}
