/*
 * Advances a voice message's progress bar by one step per second, reposting itself on the shared
 * Handler until elapse reaches the listener's duration. It is started one second after a click by
 * VoicePlayClickListener.
 */
package net.zenvevan.iCare;

import android.os.Handler;

class ProgressTicker implements Runnable {
    final VoicePlayClickListener listener;
    final Handler handler;
    int elapse;
    ProgressTicker(VoicePlayClickListener listener,Handler handler)
    {
        this.listener = listener;
        this.handler = handler;
        elapse = 0;
    }
    @Override
    public void run() {
        elapse++;
        listener.progressBar.setProgress(elapse);
        if(elapse < listener.duration)
        {
            handler.postDelayed(this,1000);
        }
    }
}
