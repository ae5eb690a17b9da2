/*
 * Runs one voice-call screen, either for an outgoing call (the makeCall extra) or for an incoming
 * one, with audio carried by the Agora RtcEngine. onCreate reads the call details from the Intent
 * and arranges the panels. Once the microphone permission is granted, here or in
 * onRequestPermissionsResult, it joins the channel for an outgoing call and starts the ring sound;
 * an incoming call joins only in answerCall. Engine events are forwarded to the UI thread: a
 * remote join stops the ringing, and a remote leave shows a dialog that closes the screen. The
 * static MyJPushMessageReceiver.callState is set on answer, hang-up, reject and remote leave. The
 * activity registers as the receiver's push handler from onResume to onDestroy, so handleMessage
 * can close the screen when the peer rejects or cancels.
 */
package net.zenvevan.iCare;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.push.MyJPushMessageReceiver;
import net.zenvevan.iCare.push.PushHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneActivity extends AppCompatActivity implements PushHandler {
    private RtcEngine rtcEngine;
    /**
     * True for an outgoing call. It decides which panel shows and whether the channel is joined as
     * soon as the microphone is allowed.
     */
    private boolean makeCall = false;
    /**
     * Local user id passed to joinChannel; 0 when the Intent lacks it.
     */
    private int uid;
    /**
     * Server id of this call, sent with the answer, hang-up and reject requests; 0 when the Intent
     * lacks it.
     */
    private int callId;
    private String accessToken;
    private String channelName;
    private String memberName;
    /**
     * The ring sound plays through mediaPlayer or, as a fallback, through ringtone. stopRinging
     * stops and clears whichever one is set.
     */
    private MediaPlayer mediaPlayer;
    private Ringtone ringtone;
    /**
     * Drives the ringtone's repeat loop in playRingtone. The loop ends once ringtone is null.
     */
    private Handler handler;

    /**
     * Marks the call answered, silences the ring, swaps toolPanel for phone_op_panel and joins the
     * channel, all before the server is told. The audio therefore starts whatever the reply turns
     * out to be.
     */
    public void answerCall(View view) {
        MyJPushMessageReceiver.callState =
                MyJPushMessageReceiver.CallState.ANSWERED;
        stopRinging();
        findViewById(R.id.toolPanel).setVisibility(View.GONE);
        findViewById(R.id.phone_op_panel).setVisibility(View.VISIBLE);
        startCall();
        RequestParams params = new RequestParams("service", "answer_call");
        params.putBoolean("fromDoctor", true);
        params.putInt("callId", callId);
        ApiCallback.sendRequestWithDialog(this, params, null, true, new ApiCallback() {
            @Override
            public void showError(Context context, int error, String reason) {
                // This override shows a dialog only for error 71, and pressing OK closes the
                // screen. Any other error code shows nothing from here.
                if (error == 71) {
                    AlertDialog.Builder builder = new
                            AlertDialog.Builder(context);
                    builder.setMessage(reason);
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(
                                        DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    builder.create().show();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {

            }
        });
    }

    /**
     * Creates a new engine and joins the channel from the Intent; the join result is only logged.
     * It runs once per call: for an outgoing call after the permission check, and for an incoming
     * call from answerCall.
     */
    private void startCall() {
        initRtcEngine();
        int rc = joinChannel(accessToken, channelName);
        Log.d("", "Join channel ret=" + rc);
    }

    /**
     * Built when the object is constructed, before onCreate, so it already exists when
     * initRtcEngine passes it to RtcEngine.create.
     */
    private final IRtcEngineEventHandler rtcEventHandler = createRtcEventHandler();

    /**
     * Callbacks that touch the screen are posted with runOnUiThread, since the engine may call
     * them off the UI thread. onError and onJoinChannelSuccess only log.
     */
    private IRtcEngineEventHandler createRtcEventHandler() {
        return new IRtcEngineEventHandler() {
            @Override
            public void onError(int error) {
                Log.d("", "error:" + error);
            }

            @Override public void onJoinChannelSuccess(final String channel,
                    final int uid, int elapsed) {
                Log.d("", "joint");
            }
            // A remote user joining counts as the call connecting: the ringing stops and the label
            // reads connected.
            @Override public void onUserJoined(final int uid, int elapsed) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        showConnected();
                    }
                });
            }
            @Override
            public void onUserMuteAudio(final int uid, final boolean muted) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        onRemoteMuteChanged(uid, muted);
                    }
                });
            }
            @Override public void onUserOffline(final int uid, final int reason) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        onRemoteOffline(uid, reason);
                    }
                });
            }
        };
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it requests the permission
     * with code 26, after a rationale dialog when the system asks for one, and returns false so
     * callers start nothing. The result then arrives in onRequestPermissionsResult.
     */
    private boolean checkRecordPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                AlertDialog.Builder builder = new
                        AlertDialog.Builder(this);
                builder.setMessage(R.string.record_permission);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog,
                            int which) {
                        ActivityCompat.requestPermissions(PhoneActivity.this,
                                new String[] {Manifest.permission.RECORD_AUDIO},
                                26);
                    }
                });
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.RECORD_AUDIO}, 26);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * A failure inside create is rethrown as a RuntimeException, which ends the activity. The
     * channel profile is set right after creation, before startCall joins.
     */
    private void initRtcEngine() {
        try {
            String appID = "YOUR_AGORA_APP_ID";
            rtcEngine = RtcEngine.create(getBaseContext(),
                    appID, rtcEventHandler);
            // 0: communication profile
            rtcEngine.setChannelProfile(0);
        } catch (Exception e) {
            Log.e("PhoneActivity", Log.getStackTraceString(e));
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n"
                    + Log.getStackTraceString(e));
        }
    }

    /**
     * The speakerphone is turned off after joining, so the call starts on the earpiece until the
     * speaker toggle is pressed.
     */
    private int joinChannel(String token, String channel) {
        String info = "Extra Optional Data";
        int ret = rtcEngine.joinChannel(token, channel, info, uid);
        rtcEngine.setEnableSpeakerphone(false);
        return ret;
    }
    private void showConnected() {
        stopRinging();
        ((TextView) findViewById(R.id.callFrom)).setText(R.string.connected);
    }
    /**
     * uid and reason are not used. Any remote leave resets callState to IDLE and shows a dialog
     * whose OK closes the screen.
     */
    private void onRemoteOffline(int uid, int reason) {
        MyJPushMessageReceiver.callState =
                MyJPushMessageReceiver.CallState.IDLE;
        AlertDialog.Builder builder = new
                AlertDialog.Builder(this);
        builder.setMessage(R.string.otherEndHangup);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }


    private void onRemoteMuteChanged(int uid, boolean muted) {
    }
    /**
     * Can be called any number of times: each sound source is stopped once and cleared. Clearing
     * ringtone also ends the 3-second repeat loop in playRingtone, which checks for null before
     * each play.
     */
    private void stopRinging() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    /**
     * Like the other screens, a recreated instance restarts the app and returns. Otherwise an
     * outgoing call hides toolPanel and shows a waiting label, while an incoming call shows the
     * caller's name and hides phone_op_panel until answerCall.
     */
    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_phone);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        Intent intent = getIntent();
        accessToken = intent.getStringExtra("accessToken");
        channelName = intent.getStringExtra("channelName");
        uid = intent.getIntExtra("uid", 0);
        callId = intent.getIntExtra("callId", 0);
        memberName = intent.getStringExtra("memberName");
        makeCall = intent.getBooleanExtra("makeCall", false);
        if (makeCall) {
            findViewById(R.id.toolPanel).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.callFrom)).setText(R.string.waiting);
        } else {
            String callFrom = getString(R.string.callFrom, memberName);
            ((TextView) findViewById(R.id.callFrom)).setText(callFrom);
            findViewById(R.id.phone_op_panel).setVisibility(View.INVISIBLE);
        }
        // Both kinds of call need the microphone. When it is not yet granted, nothing starts here,
        // and case 26 of onRequestPermissionsResult runs the same two steps.
        if (checkRecordPermission()) {
            if (makeCall) {
                startCall();
            }
            startRinging();
        }
    }

    @Override public void onDestroy() {
        stopRinging();
        // The engine exists only if startCall ran, so a call rejected or ended before joining
        // skips leaveChannel and destroy.
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();
            RtcEngine.destroy();
        }
        // Paired with the registration in onResume. The handler stays registered while paused and
        // is cleared only here, while it is still this screen: the screen below may already have
        // set itself again.
        if (MyJPushMessageReceiver.getHandler() == this) {
            MyJPushMessageReceiver.setHandler(null);
        }
        super.onDestroy();
    }

    /**
     * Sets callState to IDLE, sends the hang-up and finishes at once without waiting for the
     * reply. Leaving the channel happens in onDestroy.
     */
    public void onEndCallClicked(View view) {
        MyJPushMessageReceiver.callState =
                MyJPushMessageReceiver.CallState.IDLE;
        RequestParams params = new RequestParams("service", "hangup_call");
        params.putInt("callId", callId);
        params.putBoolean("fromDoctor", true);
        ApiCallback.sendRequestWithDialog(this, params, null, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {

            }
        });
        finish();
    }

    /**
     * While muted, the icon is tinted with colorPrimary. Pressing it again clears the tint and
     * unmutes.
     */
    public void onLocalAudioMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(getResources().getColor(R.color.colorPrimary),
                    PorterDuff.Mode.MULTIPLY);
        }
        // The view's selected state, just toggled, decides the mute. There is no engine while the
        // microphone is refused.
        if (rtcEngine != null) {
            rtcEngine.muteLocalAudioStream(iv.isSelected());
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same flow as onEndCallClicked, but it sends reject_call. The screen closes without waiting
     * for the reply.
     */
    public void onRejectClicked(View view) {
        MyJPushMessageReceiver.callState =
                MyJPushMessageReceiver.CallState.IDLE;
        RequestParams params = new RequestParams("service", "reject_call");
        params.putBoolean("fromDoctor", true);
        params.putInt("callId", callId);
        ApiCallback.sendRequestWithDialog(this, params, null, true, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {

            }
        });
        finish();
    }

    /**
     * Code 26 answers the microphone request from checkRecordPermission and resumes what onCreate
     * skipped. Code 27 only plays the ring sound. On refusal a dialog explains it and the screen
     * stays open with no call started.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 26: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    // recording permission granted
                    if (makeCall) {
                        startCall();
                    }
                    startRinging();
                } else {
                    AlertDialog.Builder builder = new
                            AlertDialog.Builder(this);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.setMessage(R.string.no_permission);
                    builder.create().show();
                }
                return;
            }
            case 27: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    playRingtone();
                } else {
                    AlertDialog.Builder builder = new
                            AlertDialog.Builder(this);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.setMessage(R.string.no_permission);
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Registers as the push handler each time the screen comes to the front; the matching clear is
     * in onDestroy.
     */
    @Override public void onResume() {
        super.onResume();
        MyJPushMessageReceiver.setHandler(this);
    }

    /**
     * Works like the mute toggle: the just-toggled selected state of the view turns the
     * speakerphone on or off.
     */
    public void onSwitchSpeakerphoneClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(getResources().getColor(R.color.colorPrimary),
                    PorterDuff.Mode.MULTIPLY);
        }
        // Speakerphone follows the view's toggled selected state, once there is an engine.
        if (rtcEngine != null) {
            rtcEngine.setEnableSpeakerphone(view.isSelected());
        }
    }

    public void startRinging() {
        playRingtone();
    }

    /**
     * Loops the default ringtone through a MediaPlayer. If any step fails, the player is released
     * and a Ringtone is instead played every 3 seconds on a Handler for the calling thread's
     * looper, until stopRinging clears it.
     */
    public void playRingtone() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            handler = new Handler();
            try {
                ringtone = RingtoneManager.getRingtone(this, uri);
                // fall back to replaying the ringtone every 3 seconds
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ringtone != null) {
                            // play it now
                            ringtone.play();
                            // repeat after 3 sec
                            handler.postDelayed(this, 3000);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Type 21 shows the peer-rejected message and type 22 the peer-cancelled one; both stop the
     * ringing and close the screen on OK. The dialog is posted to the main looper, so it works
     * whichever thread delivers the push. Returns true only for those two types; other types and
     * bad JSON return false.
     */
    @Override public boolean handleMessage(final String message) {
        try {
            JSONObject json = new JSONObject(message);
            final int type = json.getInt("type");
            if (type == 21 || type == 22) {
                final int messageRes =
                        type == 21 ? R.string.peerRejectCall
                                : R.string.peerCancelledCall;
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override public void run() {
                        stopRinging();
                        AlertDialog.Builder builder = new
                                AlertDialog.Builder(PhoneActivity.this);
                        builder.setMessage(messageRes);
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(
                                            DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                        builder.create().show();
                    }
                });
                return true;
            }
        } catch (JSONException e) {
            Log.d("PhoneActivity", e.toString());
        }
        return false;
    }

    /**
     * Reports 21, the same value handleMessage treats as a peer rejection.
     */
    @Override public int getType() {
        return 21;
    }
}
