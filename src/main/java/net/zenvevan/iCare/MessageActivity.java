/*
 * Runs a doctor's chat with one member: it shows the conversation, sends text, photo and recorded
 * voice messages, and refreshes when a push for that member arrives. onCreate reads the task and
 * member from the launching intent, wires the input views, then calls loadCachedMessages, which
 * shows the local cache before asking the server for newer messages (refreshMessages) or older
 * ones (loadOlderMessages). Server messages carry audio and thumbnails as Base64, which
 * parseMessageWithFiles writes to per-id files; saveMessagesToCache then appends their paths to a
 * per-member cache file. Sending needs a task id above zero, so startDoctorSession first obtains
 * one when taskId is 0. The fields taskId, totalCount, audioFilePath, recorder and recording are
 * shared across these callbacks.
 */
package net.zenvevan.iCare;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Stopwatch;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.TopScrollListener;
import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.Record;
import net.zenvevan.iCare.push.MyJPushMessageReceiver;
import net.zenvevan.iCare.push.PushHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity implements PushHandler {
    public static String TAG = "MESSAGE";
    /**
     * Filled from the iconIdx extra in onCreate; being static, it holds one value for all
     * instances of this activity.
     */
    public static int iconIndex;
    /**
     * Temp recording path, set by initAudioFilePath at the start of every recording and read by
     * sendMessage both before the upload and in its success callback.
     */
    private static String audioFilePath = null;
    /**
     * Stamps records created locally after a successful send with the device's current time.
     */
    final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Zero means no chat session exists yet; the send button and stopRecording then go through
     * startDoctorSession, which stores the id from the server here.
     */
    private int taskId;
    private int memberId;
    /**
     * Captured in onCreateContextMenu from the long-pressed row and put on the clipboard by the
     * copy menu item.
     */
    String copiedText;
    private SwipyRefreshLayout swipeRefresh;
    private TopScrollListener scrollListener;
    private ListView messageList;
    private ImageButton sendButton;
    private ImageButton inputChoiceButton;
    private ImageView quickMsgButton;
    private EditText inputText;
    private MessageListAdapter messageAdapter;
    private String memberName;
    /**
     * When true, back leaves the screen normally and the quit and finish items are removed from
     * the toolbar menu.
     */
    private boolean displayOnly;
    private Button recordButton;
    /**
     * Flipped by onInputChoice; onRequestPermissionsResult sets it back to false when recording
     * permission is refused.
     */
    private boolean voiceMode = false;
    /**
     * True while the text field is empty or voice input is shown; the send button then shows a
     * camera and opens the image picker instead of sending.
     */
    private boolean photoMode = true;
    /**
     * Started when a recording starts and read by stopRecording to compute recordSeconds.
     */
    private Stopwatch recordStopwatch;
    /**
     * Holds the 60 second auto-stop callback so that stopRecording and onPause can cancel it.
     */
    private Handler stopHandler;
    private int recordSeconds;
    /**
     * Set only after the recorder has started, so a failed prepare leaves it false and
     * stopRecording does nothing.
     */
    private boolean recording;
    /**
     * Writes received, refreshed or sent messages into the per-member cache file as JSON objects.
     * The audio and thumbnail fields hold local file paths, not Base64 data.
     */
    private void saveMessagesToCache(Vector<Record> records)
    {
        // Filled with one object per record; an empty result (no records, or a JSON failure on the
        // first one) writes nothing.
        JSONArray recQueue = new JSONArray();

        try {
            for( Record record: records ) {
                // Each key is the one that parseMessage reads back into the same constructor position.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", record.getRecordId());
                jsonObject.put("session_id", record.getSessionId());
                jsonObject.put("isOut", record.isOut() ? 1 : 0);
                jsonObject.put("time", record.getTime());
                jsonObject.put("msgText", record.getText());
                jsonObject.put("audio", record.getAudioPath());
                jsonObject.put("seconds", record.getSeconds());
                jsonObject.put("thumbnail", record.getThumbnailPath());
                recQueue.put(jsonObject);
            }
        } catch( JSONException e ) {
            // A failure keeps the objects already added, so the records before the failing one are
            // still written.
            Log.d("Msg Cache", "create json error:" + e.toString());
        }

        // Returning here keeps an empty fragment, or a lone comma, out of the file.
        if( recQueue.length() == 0 ) {
            return;
        }

        String fileName = Utils.getMessageFilePath(memberId);

        File file = new File(fileName);
        String jsonStr = recQueue.toString();
        // the cache file holds the array items without the enclosing brackets
        if( file.exists() ) {
            // The comma joins this batch to the items already in the file; e.g. "[{a},{b}]"
            // becomes ",{a},{b}", so the file stays a comma-separated list that loadCachedMessages
            // wraps in brackets.
            jsonStr = ','+jsonStr.substring(1, jsonStr.length()-1);
        } else {
            jsonStr = jsonStr.substring(1, jsonStr.length()-1);
        }
        Log.d("Cache", "out json:" + jsonStr.length());
        try {
            // Append mode: each call adds to the end of the file and never rewrites earlier
            // batches.
            FileOutputStream fout = new FileOutputStream(file, true);
            fout.write(jsonStr.getBytes());
            fout.close();
            Log.d("Cache", "write:" + file.length());
        } catch( IOException ignored ) {

        }
    }

    /**
     * Swaps the send button between the camera and send icons; an unchanged value returns early.
     */
    private void setPhotoMode( boolean enabled )
    {
        if( photoMode == enabled ) {
            return;
        }
        photoMode = enabled;
        sendButton.setImageResource( photoMode ?
                R.mipmap.camera64
                : R.mipmap.send);
    }

    /**
     * The picked image comes back in onActivityResult under request code 28, which passes its Uri
     * to sendMessage.
     */
    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // request code 28: photo picked for a message
        startActivityForResult(Intent.createChooser(intent, "请选择图片"),
                28);
    }

    /**
     * Copies the content behind a picked Uri into filepath, overwriting any file there; returns
     * false and logs on any IOException so the caller can drop the message.
     */
    private boolean copyUriToFile(Uri uri, String filepath)
    {
        try (InputStream input = getContentResolver().openInputStream(uri);
             FileOutputStream fos = new FileOutputStream(filepath)) {
            byte[] buf = new byte[1024];
            int len;
            while((len=input.read(buf)) != -1){
                fos.write(buf, 0, len);
            }
            fos.flush();
        } catch (IOException e) {
            Log.d(TAG, "Copy file error:" + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Turns a server message into a Record, decoding Base64 audio or thumbnail data into files
     * named by the message id. Audio is checked first, so at most one file is written per message,
     * and the other path stays empty. The Record arguments are seconds, session id, outgoing flag,
     * time, text, audio path, id and thumbnail path. Any exception, including a missing key,
     * returns null and callers skip that message.
     */
    private Record parseMessageWithFiles( JSONObject o ){
        try {
            int msgId = o.getInt("id");
            String audioString = o.getString("audio");
            String thumbnailString = o.getString("thumbnail");
            String audioPath = "";
            String thumbnailPath = "";
            if( ! audioString.isEmpty() ) {
                byte[] audioBytes = Base64.decode(audioString, Base64.DEFAULT);
                audioPath = Utils.getAudioFilePath(msgId);
                File file = new File(audioPath);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(audioBytes);
                fos.close();
            } else if( ! thumbnailString.isEmpty() ) {
                byte[] thumbBytes = Base64.decode(thumbnailString, Base64.DEFAULT);
                thumbnailPath = Utils.getThumbPath(msgId);
                FileOutputStream fos = new FileOutputStream(thumbnailPath);
                fos.write(thumbBytes);
                fos.close();
            }
            return new Record(o.getInt("seconds"),
                    o.getInt("session_id"),
                    o.getInt("isOut") == 1,
                    o.getString("time"),
                    o.getString("msgText"),
                    audioPath,
                    msgId,
                    thumbnailPath);
        } catch( Exception e ){
            Log.e(TAG, "Msg error:" + e.toString());
            return null;
        }
    }

    /**
     * Rebuilds a Record from a cache entry, whose audio and thumbnail fields already hold file
     * paths, so nothing is decoded; returns null after logging the object when a key is missing or
     * of the wrong type.
     */
    private Record parseMessage( JSONObject o ){
        try {
            return new Record(o.getInt("seconds"),
                    o.getInt("session_id"),
                    o.getInt("isOut")==1,
                    o.getString("time"),
                    o.getString("msgText"),
                    o.getString("audio"),
                    o.getInt("id"),
                    o.getString("thumbnail"));
        } catch( Exception e ){
            Log.e(TAG, "Msg2 error:" + e.toString());
            Log.e(TAG, o.toString());
            return null;
        }
    }


    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it requests it with code
     * 12, after a rationale dialog if the system asks for one, and returns false;
     * onRequestPermissionsResult finishes the switch to voice input.
     */
    private boolean checkRecordPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
                alertDialogBuilder.setMessage( R.string.record_permission );
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MessageActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 12);
                    }
                });
                alertDialogBuilder.create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 12);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    private void hideKeyboard()
    {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The button turns red only when startRecording got as far as setting recording, so a failed
     * prepare leaves it unchanged.
     */
    private void setRecordingState( boolean start ){
        if( start ) {
            startRecording();
            if( recording ) {
                recordButton.setBackgroundColor(Color.RED);
            }
        } else {
            stopRecording();
        }

    }

    /**
     * Sends one message whose kind is chosen in order: a non-null photoUri sends that photo, a
     * visible text field sends its text, and otherwise the last recording is sent. The payload
     * goes as a JSON body carrying the session id (taskId) and member id. On success the server's
     * id names the local files and the Record, which is shown and appended to the cache.
     */
    private void sendMessage(final Uri photoUri){
        // Taken before the request, so the callback builds the same kind of record even if the
        // input mode changes while the request is pending.
        final boolean isText = inputText.getVisibility() == View.VISIBLE;

        inputChoiceButton.requestFocus();

        RequestParams params = new RequestParams("message", "doctor_add");

        JSONObject objRequest = new JSONObject();
        try {
            objRequest.put("sessionId", taskId);
            objRequest.put("memberId", memberId);
            Log.d("add chat memberId", ""+memberId);
            if( photoUri != null ) {
                InputStream iStream = getContentResolver().openInputStream(photoUri);
                ByteArrayOutputStream photoBytes = new ByteArrayOutputStream();
                byte[] photoBuffer = new byte[1024 * 10];
                int rd;
                while ((rd = iStream.read(photoBuffer)) != -1) {
                    photoBytes.write(photoBuffer, 0, rd);
                }
                iStream.close();
                int readbytes = photoBytes.size();
                Log.d(TAG, "read photo <" + readbytes + ">");
                // An empty photo stream ends the send without a request.
                if (readbytes == 0) return;
                String photoBase64String = Base64.encodeToString(photoBytes.toByteArray(), Base64.DEFAULT);
                Log.d(TAG, "photo file string size=" + photoBase64String.length());
                objRequest.put("photo", photoBase64String);
            } else if( isText ){
                objRequest.put("text", inputText.getText().toString() );
            } else {
                File audioFile = new File(audioFilePath);
                FileInputStream fis = new FileInputStream(audioFile);
                byte[] audioBuffer = new byte[200000];
                int audioLength = fis.read(audioBuffer);
                fis.close();
                // a recording that fills the whole buffer is too long to send
                if( audioLength == 200000 ) {
                    return;
                }
                // Only the bytes actually read are encoded, not the whole buffer.
                String audioBase64String = Base64.encodeToString(audioBuffer, 0, audioLength, Base64.DEFAULT);
                objRequest.put("length", recordSeconds);
                objRequest.put("audio", audioBase64String);
            }
        } catch (Exception e) {
            // Any failure while building the payload, such as a missing audio file or an
            // unreadable Uri, shows the toast and sends nothing.
            Toast.makeText(this, "没有空间", Toast.LENGTH_LONG).show();
            return;
        }
        ApiCallback.sendRequest(this, params, objRequest, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                // After any successful send the button goes back to the camera icon.
                setPhotoMode(true);
                int recordId = response.getInt("id");
                Date date = Calendar.getInstance().getTime();
                String datestr = dateTimeFormat.format(date);
                Record record;
                if( photoUri != null ) {
                    String photoFileName = Utils.getPhotoPath(recordId);
                    // If the local copy of the photo fails, no record is shown or cached even
                    // though the server accepted it.
                    if (!copyUriToFile(photoUri, photoFileName)) {
                        return;
                    }

                    // The thumbnail is decoded from the server's reply, not made on the device.
                    byte[] thumbnailBytes = Base64.decode(response.getString("thumbnail"), Base64.DEFAULT);
                    String thumbnailFileName = Utils.getThumbPath(recordId);
                    try {
                        FileOutputStream fos = new FileOutputStream(thumbnailFileName);

                        fos.write(thumbnailBytes);
                        fos.close();
                    } catch (IOException e) {
                        Log.d(TAG, "handleSuccess: Failed to create thumbnail file:" + e.toString());
                    }
                    record = new Record(0, taskId, true, datestr, "", "", recordId, thumbnailFileName);

                } else if( isText ) {
                    String inputMsg = inputText.getText().toString();
                    record = new Record(0, taskId, true, datestr, inputMsg, "", recordId, "");
                    // Clearing the field fires the TextWatcher, which shows the quick message
                    // button again and restores photo mode.
                    inputText.setText("");
                } else {
                    File tmpFile = new File(audioFilePath);
                    File savedAudioFile = new File(Utils.getAudioFilePath(recordId));
                    // Moving the temp file to a per-id path keeps it from being overwritten by the
                    // next recording, which reuses the same temp path.
                    tmpFile.renameTo(savedAudioFile);
                    record = new Record(recordSeconds, taskId, true, datestr, "", savedAudioFile.getAbsolutePath(), recordId, "");
                }
                messageAdapter.insert(record, 0);
                // Wrapped in a one-item list because saveMessagesToCache appends a batch at a
                // time.
                saveMessagesToCache(new Vector<>(Collections.singletonList(record)));
                messageAdapter.notifyDataSetChanged();
                messageList.setSelection( messageAdapter.getCount() - 1);
                hideKeyboard();
            }
        });
    }

    /**
     * Builds a new MediaRecorder for each recording, writing mono AAC from the microphone to the
     * temp path. If prepare fails, the recorder is released and recording stays false, so the
     * matching stopRecording returns at once.
     */
    private void startRecording()
    {
        initAudioFilePath();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(audioFilePath);
        recorder.setAudioChannels(1);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("AudioRecordTest", "prepare() failed");
            recorder.release();
            recorder = null;
            return;
        }

        recorder.start();
        recordStopwatch = Stopwatch.createStarted();
        recording = true;

        stopHandler = new Handler();
        // Stops the recording automatically after 60 seconds, unless the recording is stopped
        // before; stopRecording then removes this call.
        stopHandler.postDelayed(new Runnable() {
            public void run() {
                stopRecording();
            }
        }, 60*1000);
    }

    /**
     * Asks the server to open a session for this member, stores the returned task id, then resumes
     * the action that needed it: the image picker when pickPhoto is true, otherwise sendMessage
     * with the current input or recording.
     */
    private void startDoctorSession(final boolean pickPhoto)
    {
        RequestParams params = new RequestParams("task", "start_doctor_session");
        params.putInt("memberId", memberId);
        params.putInt("taskId", 0);

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                taskId = response.getInt("taskId");
                if( pickPhoto ) {
                    openImagePicker();
                } else {
                    sendMessage(null);
                }
            }
        });
    }

    /**
     * Non-null only between startRecording and stopRecording or onPause, which both release it.
     */
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    /**
     * How many messages are known to exist, loaded or not; the scroll listener keeps paging older
     * messages while fewer rows than this are loaded.
     */
    int totalCount = 0;


    private void stopRecording() {
        // Guards against a button release after a failed start and against a second stop after the
        // 60 second auto-stop already ran.
        if( ! recording ) {
            return;
        }
        recordButton.setBackgroundColor(Color.TRANSPARENT);
        stopHandler.removeCallbacksAndMessages(null);
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured; it is
            // logged and the recorder is still released.
            recorder.stop();
        } catch( RuntimeException e ) {
            Log.d(TAG, "stopRecording exception: " + e.toString());
        }
        recorder.release();
        recorder = null;
        recording = false;
        recordStopwatch.stop();
        // The value is truncated to whole seconds, so a 1.9 second recording counts as 1 and is
        // rejected below.
        recordSeconds = (int)recordStopwatch.elapsed(TimeUnit.SECONDS);
        // Recordings under two seconds are dropped: nothing is sent and the temp file is left to
        // be overwritten.
        if( recordSeconds < 2 ) {
            Toast.makeText(this, R.string.recording_too_short, Toast.LENGTH_SHORT).show();
            return;
        }

        if( taskId > 0 ) {
            sendMessage(null);
        } else {
            startDoctorSession(false);
        }
    }

    public void initAudioFilePath() {
        // Every recording uses this one temp file until a successful send moves it to its per-id
        // path.
        audioFilePath = Utils.getTempDir() + "/audiorecordtest.3gp";
    }

    /**
     * Adds older messages from the server to the end of the adapter, writing their audio and
     * thumbnail files and appending them to the cache. The selection moves by the number added so
     * the rows already shown stay in place; e.g. first visible row 3 with 10 new rows selects row
     * 13. Messages that fail to parse are skipped, and a JSON error keeps those parsed before it.
     */
    public void appendMessages( JSONArray msgs ){
        Vector<Record> msgQueue = new Vector<>();
        try {
            for( int i=0; i<msgs.length(); i++ ) {
                Record msg = parseMessageWithFiles(msgs.getJSONObject(i));
                if( msg != null ) {
                    msgQueue.add(msg);
                }
            }
        } catch( JSONException e ) {
            Log.d("Msg cache", "Parsing error:" + e.toString());
        }

        if( msgQueue.size() > 0 ) {
            int offset = messageList.getFirstVisiblePosition()+msgQueue.size();
            messageAdapter.addAll(msgQueue);
            Log.d(TAG, "msgs added=" + msgQueue.size());
            saveMessagesToCache(msgQueue);
            messageList.setSelection(offset);
        }

    }

    /**
     * Installs the paging listener once; later calls return at once. startCount is given to the
     * listener as the number of rows already present.
     */
    public void setScrollListener( int startCount ) {
        if( scrollListener != null ){
            return;
        }
        Log.d("Message", "Set scroll listener");
        scrollListener = new TopScrollListener() {
            @Override
            public boolean loadNextPage(int page, int totalItemsCount) {
                Log.d("Message", "total=" + totalCount + ",current=" + totalItemsCount);
                // Paging continues while fewer rows are loaded than totalCount, at most 10 at a
                // time. For example, with a total of 35 and 20 loaded, it asks for 10 more before
                // the oldest id, shown at the top (position 0).
                if( totalItemsCount < totalCount ) {
                    int delta = totalCount - totalItemsCount;
                    if( delta > 10 ) {
                        delta = 10;
                    }
                    loadOlderMessages(getFirstMessageId(), delta);
                }
                // Returns true even when no request is made because every message is already
                // loaded.
                return true;
            }
        };
        scrollListener.setPreviousTotal(startCount);
        messageList.setOnScrollListener(scrollListener);
    }

    @Override
    public boolean handleMessage( String msgString ) {
        try {
            JSONObject msgObject = new JSONObject(msgString);
            if( msgObject.getInt("type") != 2 ) {
                return false;
            }
            if( msgObject.getInt("memberId") != memberId ) {
                return false;
            }

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshMessages();
                }
            });
        } catch (JSONException e) {
            Log.d(TAG, e.toString() );
            return false;
        }
        return true;
    }
    /**
     * Matches the type 2 filter in handleMessage.
     */
    @Override public int getType() { return 2; }

    /**
     * Fetches up to 10 messages newer than the id returned by getLastMessageId (isOld 0) and
     * inserts each at position 0. An empty list has no id to start from, so it loads the latest 20
     * instead. totalCount grows by the number added so paging still knows how many messages exist.
     */
    public void refreshMessages(){
        if( messageAdapter.getCount() == 0 ) {
            loadOlderMessages(0,20);
            return;
        }

        RequestParams params = new RequestParams("message", "doctor_get");
        params.putString("memberId", String.valueOf(memberId));
        params.putString("isOld", "0");
        params.putString("lastMsgId", "" + getLastMessageId());
        params.putString("limit", "10");

        ApiCallback.sendRequestWithDialog(this, params, null, true, new ApiCallback() {
            @Override
            public void onComplete() {
                // Runs whether or not the request succeeds, so the pull-to-refresh spinner always
                // stops.
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                int total = response.getInt("total");
                if( total == 0 ) {
                    // Nothing new: the list and cache stay as they are.
                    return;
                }
                JSONArray msgs = response.getJSONArray("data");
                Vector<Record> msgQueue = new Vector<>();
                try {
                    for( int i=0; i<msgs.length(); i++ ) {
                        JSONObject o = msgs.getJSONObject(i);
                        Record msg = parseMessageWithFiles(o);
                        if( msg == null ) {
                            continue;
                        }
                        messageAdapter.insert(msg , 0);
                        msgQueue.add(msg);
                    }
                } catch (JSONException e) {
                    Log.e("Refreshing message", e.toString());
                }
                if( msgQueue.size() > 0 ) {
                    saveMessagesToCache(msgQueue);
                    messageList.setSelection( messageAdapter.getCount() - 1);
                    totalCount += msgQueue.size();
                }
            }
        });
    }

    /**
     * Opens the quick message picker; its choice returns under request code 13 and is put into the
     * text field.
     */
    public void handleQuickMessage(View view){
        Intent intent = new Intent(this, QuickMessageActivity.class);
        // request code 13: quick message chosen
        startActivityForResult(intent, 13);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( resultCode != RESULT_OK ) {
            return;
        }
        // The quick message is only put into the field, not sent; the TextWatcher then switches
        // the send button to its send icon.
        if( requestCode == 13 ) {
            String msg = data.getStringExtra("msg");
            inputText.setText(msg);
        } else if( requestCode == 28 ) {
            // A cancelled or empty pick returns no data, so nothing is sent.
            if( data == null ) {
                return;
            }
            Uri photoUri = data.getData();
            Log.d(TAG, "got photo at" + photoUri);
            sendMessage(photoUri);
        }
    }

    // leaving a task's chat is only allowed through the finish or quit actions in the toolbar;
    // a display-only chat is left with back
    @Override
    public void onBackPressed() {
        if( displayOnly ) {
            super.onBackPressed();
            return;
        }
        Toast.makeText(this, "请在右上方点击完成或放弃", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the copy item is handled here; every other item goes to the superclass.
        if( item.getItemId() != R.id.copy ) {
            return super.onContextItemSelected(item);
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("simple text", copiedText));
        return true;
    }

    /**
     * Returns the whole cache file as a UTF-8 string, or null when the file is missing, empty or
     * can't be read. The content is a comma-separated list of JSON objects without enclosing
     * brackets.
     */
    public String readMessageCache()
    {
        String fileName = Utils.getMessageFilePath(memberId);

        File file = new File(fileName);

        try (FileInputStream fis = new FileInputStream(file)) {

            int fsize = (int)file.length();
            if( fsize > 0 ) {
                Log.d("Message Cache", "size="+fsize);
                byte[] buffer = new byte[fsize];
                fis.read(buffer, 0, fsize);
                Log.d("Message Cache", "ct="+fsize);
                return new String(buffer, "UTF-8");
            }

        } catch (FileNotFoundException e) {
            Log.e( TAG, "Ex="+e.toString() );
            return null;
        } catch (IOException e) {
            Log.e( TAG, "Ex="+e.toString() );
        }

        return null;
    }

    /**
     * Returns the id of the record at the adapter's last position, or 0 when the list is empty;
     * refreshMessages uses it as the point after which to fetch.
     */
    int getLastMessageId(){
        if( messageAdapter.isEmpty() ) {
            return 0;
        }
        return messageAdapter.getItem(messageAdapter.getCount()-1).getRecordId();
    }

    /**
     * Returns the id of the record at the adapter's first position, or 0 when the list is empty;
     * paging passes it to loadOlderMessages.
     */
    int getFirstMessageId() {
        if( messageAdapter.isEmpty() ) {
            return 0;
        }
        return messageAdapter.getItem(0).getRecordId();
    }

    /**
     * Shows the cached conversation, then fetches newer messages and installs paging. The cache
     * text gets brackets to form one JSON array, and records are sorted by id from highest to
     * lowest; e.g. ids 5, 9, 7 become 9, 7, 5. A JSON error deletes the cache file so the next
     * start doesn't fail the same way, then falls back to loading the latest 20 from the server.
     */
    public void loadCachedMessages(){
        try {
            String data = readMessageCache();
            if (data != null) {
                data = '[' + data + ']';
                Vector<Record> records = new Vector<>();
                Log.d("msg cache", "size=" + data.length());
                JSONArray objList = new JSONArray(data);
                for( int i=objList.length()-1; i>=0; i-- ) {
                    JSONObject o = objList.getJSONObject(i);
                    Log.i(TAG, "o="+o.toString());
                    Record record = parseMessage(o);
                    records.add(record);
                }
                Log.d("msg cache", "object ct=" + objList.length());

                Collections.sort(records, new Comparator<Record>() {
                    @Override
                    public int compare(Record o1, Record o2) {
                        // Subtracting ids orders higher ids first.
                        return o2.getRecordId() - o1.getRecordId();
                    }
                });
                messageAdapter.addAll(records);

                Log.d(TAG, "msg added=" + records.size());

                messageList.setSelection(records.size()-1);
                // The cache doesn't tell how many older messages the server holds, so the first
                // scroll to the top asks for a page of them, and the answer sets totalCount.
                totalCount = records.size() + 10;
                refreshMessages();
                setScrollListener(records.size());
                return;
            }
        } catch( JSONException e ) {
            Log.d("msg cache", e.toString());
            String fileName = Utils.getMessageFilePath(memberId);
            File file = new File(fileName);
            file.delete();
        }
        // Reached when there is no cache or it could not be parsed.
        loadOlderMessages(0, 20);
    }

    /**
     * Fetches up to limit messages older than fromId (isOld 1). A fromId of 0 sends no lastMsgId
     * and scrolls to the end after loading. total is read as the number of messages the server
     * still holds, so totalCount becomes the current rows plus total. E.g. 20 rows, total 15 and
     * 10 returned gives 35; since 15 exceeds 10, paging stays on, and otherwise the scroll
     * listener is removed.
     */
    public void loadOlderMessages(int fromId, final int limit){
        RequestParams params = new RequestParams("message", "doctor_get");
        params.putString("memberId", String.valueOf(memberId));
        params.putString("isOld", "1");
        params.putString("limit", String.valueOf(limit));
        final boolean scrollToEnd = fromId == 0;
        if( ! scrollToEnd ) {
            params.putString("lastMsgId", "" + fromId);
        }
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onComplete() {
                // a pull to refresh on an empty list ends here
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                int total = response.getInt("total");
                if( total > 0 ) {
                    totalCount = messageAdapter.getCount() + total;

                    JSONArray msgs = response.getJSONArray("data");
                    appendMessages(msgs);

                    if( scrollToEnd ) {
                        messageList.setSelection(messageAdapter.getCount() - 1);
                    }

                    if (total > msgs.length()) {
                        setScrollListener(messageAdapter.getCount());
                    } else {
                        messageList.setOnScrollListener(null);
                    }
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        // A restore from saved state restarts the app and returns, leaving the rest of the screen
        // unset.
        if( savedInstanceState != null ) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // A missing taskId defaults to 0, meaning the first send must open a session first.
        taskId = intent.getIntExtra("taskId", 0);
        memberId = intent.getIntExtra("memberId", 0);
        memberName = intent.getStringExtra("memberName");
        displayOnly = intent.getBooleanExtra("displayOnly", false);
        iconIndex = intent.getIntExtra("iconIdx", 0);

        messageList = (ListView) findViewById(R.id.messageList);
        messageAdapter = new MessageListAdapter(this, new Vector<Record>());
        messageList.setAdapter(messageAdapter);

        inputChoiceButton = (ImageButton )findViewById(R.id.inputChoice);
        inputText = (EditText) findViewById(R.id.inputText);
        recordButton = (Button)findViewById(R.id.recording);
        sendButton = (ImageButton)findViewById(R.id.sendButton);
        quickMsgButton = (ImageView)findViewById(R.id.quick_msg_button);

        inputChoiceButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                onInputChoice(view);
            }
        });

        // record while the button is held down
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch( MotionEventCompat.getActionMasked(motionEvent) ) {
                    case MotionEvent.ACTION_DOWN:
                        setRecordingState(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setRecordingState(false);
                        break;
                }
                return true;
            }
        });

        // Non-empty text hides the quick message button and turns the send button into send; an
        // empty field brings back the button and the camera.
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                boolean hasText = s.length() > 0;
                quickMsgButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
                setPhotoMode(!hasText);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Photo mode opens the picker and otherwise the current input is sent; without a
                // task, startDoctorSession does the same after it gets a task id.
                if( taskId > 0 ) {
                    if( photoMode ) {
                        openImagePicker();
                    } else {
                        sendMessage(null);
                    }
                } else {
                    startDoctorSession(photoMode);
                }
            }
        });

        swipeRefresh = (SwipyRefreshLayout )findViewById(R.id.swipeContainer);
        // Pulling the list asks for newer messages; both request paths stop the spinner when they
        // complete.
        swipeRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                refreshMessages();
            }
        });
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Long presses on list rows go to onCreateContextMenu.
        registerForContextMenu(messageList);
        loadCachedMessages();
    }

    /**
     * Offers the copy item only when the pressed row has a textContent view with non-empty text,
     * which it stores in copiedText for onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        TextView textView = (TextView) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView
                .findViewById(R.id.textContent);
        if( textView == null ) {
            return;
        }
        copiedText = textView.getText().toString();
        if( copiedText.isEmpty() ) {
            return;
        }
        getMenuInflater().inflate(R.menu.menu_copy, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_report, menu);
        // a display-only chat has no task to finish or quit
        if( displayOnly ) {
            menu.removeItem(R.id.quit_action);
            menu.removeItem(R.id.submit_action);
        }
        return true;
    }

    /**
     * voiceMode is flipped before the permission check; when permission is missing, the views stay
     * as they are until onRequestPermissionsResult either shows voice input or resets voiceMode to
     * false.
     */
    public void onInputChoice(View view) {
        voiceMode = !voiceMode;
        if( voiceMode && !checkRecordPermission() ) {
            return;
        }
        setVoiceInputMode(voiceMode);
    }

    /**
     * The call item asks the server for call details and starts PhoneActivity with them, then
     * falls through to the superclass. History opens the member's data screen. Quit and finish set
     * the task status (1 or 3) on the server and, on success, return the same number as the result
     * code, with the task id under "id", before closing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ) {
            case R.id.call_action: {
                RequestParams params = new RequestParams("service", "start_call");
                params.putInt("memberId", memberId);
                params.putBoolean("fromDoctor", true);
                ApiCallback.sendRequest(this, params, null, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        String accessToken = response.getString("access_token");
                        String channelName = response.getString("channel_name");
                        int callId = response.getInt("callId");
                        int uid = response.getInt("uid");
                        Log.d(TAG, "channelName=<" + channelName + ">");
                        Intent intent = new Intent(MessageActivity.this.getApplicationContext(), PhoneActivity.class);
                        intent.putExtra("accessToken", accessToken);
                        intent.putExtra("channelName", channelName);
                        intent.putExtra("uid", uid);
                        intent.putExtra("callId", callId);
                        intent.putExtra("makeCall", true);
                        MessageActivity.this.startActivity(intent);
                    }
                });
                break;
            }
            case R.id.history_action: {
                Intent intent = new Intent(this, DataDisplayActivity.class);
                intent.putExtra("memberId", memberId);
                intent.putExtra("memberName", memberName);
                startActivity(intent);
                return true;
            }
            case R.id.quit_action: {
                RequestParams params = new RequestParams("task", "task_state");
                params.putString("status", "1");
                params.putString("id", String.valueOf(taskId));
                ApiCallback.sendRequest(this, params, null, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Intent intent = new Intent();
                        intent.putExtra("id", taskId);
                        MessageActivity.this.setResult(1, intent);
                        MessageActivity.this.finish();
                    }
                });
                return true;
            }
            case R.id.submit_action: {
                RequestParams params = new RequestParams("task", "task_state");
                params.putString("status", "3");
                params.putString("id", String.valueOf(taskId));
                ApiCallback.sendRequest(this, params, null, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Intent intent = new Intent();
                        intent.putExtra("id", taskId);
                        MessageActivity.this.setResult(3, intent);
                        MessageActivity.this.finish();
                    }
                });
                return true;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the push handler so pushes aren't routed to this paused screen. An active recording
     * is released without stop, so nothing is sent and its auto-stop is cancelled; a playing clip
     * is also released.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyJPushMessageReceiver.setHandler(null);
        if( recorder != null ) {
            recorder.release();
            recorder = null;
            recording = false;
            recordButton.setBackgroundColor(Color.TRANSPARENT);
            stopHandler.removeCallbacksAndMessages(null);
        }
        if( player != null ) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 12 is the one checkRecordPermission uses.
        if( requestCode != 12 ) {
            return;
        }
        if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            setVoiceInputMode(true);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
            alertDialogBuilder.setPositiveButton(R.string.ok, null);
            alertDialogBuilder.setMessage( R.string.no_permission );
            alertDialogBuilder.create().show();
            voiceMode = false;
        }
    }

    /**
     * Registers this screen for push messages again and hides the soft keyboard after a 100 ms
     * delay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyJPushMessageReceiver.setHandler(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        }, 100);
    }

    /**
     * Voice input shows the record button, hides the text field and forces photo mode. Text input
     * restores the field and uses photo mode only while the field is empty.
     */
    void setVoiceInputMode( boolean voice ) {
        if( voice ) {
            recordButton.setVisibility(View.VISIBLE);
            inputText.setVisibility(View.GONE);
            inputChoiceButton.setImageResource(R.mipmap.write);
            setPhotoMode(true);
            hideKeyboard();
        } else {
            recordButton.setVisibility(View.GONE);
            inputText.setVisibility(View.VISIBLE);
            inputChoiceButton.setImageResource(R.mipmap.sound);
            setPhotoMode(inputText.getText().length()==0);
        }
    }

    /**
     * Releases any previous player before starting the clip, so only one clip plays at a time. A
     * failed prepare is logged and leaves the unprepared player to be released later.
     */
    public void playAudio(String voicePath) {
        if( player != null ) {
            player.release();
        }
        player = new MediaPlayer();

        try {
            player.setDataSource(voicePath);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("AudioRecordTest", "prepare() failed");
        }

    }



}
