/*
 * Runs the app's start-up sequence. It checks the server for a newer version and downloads and
 * installs an update when the user accepts. It then signs in with saved credentials or through the
 * login page and shows the agreement and profile pages when needed, before opening a home page
 * picked by user type. Control moves through callbacks and activity results in order:
 * checkVersion, handleVersionResult, checkStoredLogin, login or the login page (request 1),
 * routeAfterLogin, the agreement page (request 9), proceedAfterAgreement, the profile page
 * (request 2), then goToHome. Login data is kept in static fields on MainActivity, which goToHome
 * reads. The update path shares downloadId, downloadManager and progressDialog between
 * downloadUpdate, a progress poller and the download-complete receiver.
 */
package net.zenvevan.iCare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import cn.jpush.android.api.JPushInterface;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.ApiClient;
import net.zenvevan.iCare.push.MyJPushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * Holds the id returned by enqueue and stays 0 until a download starts; the receiver ignores
     * completion broadcasts whose id differs.
     */
    long downloadId = 0;
    /**
     * Set from the version response only when "upgrade" is positive, then parsed by
     * downloadUpdate.
     */
    String downloadUrl;
    /**
     * Receives the download-complete broadcast for a new app version and starts the install.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Both stay null until downloadUpdate runs; getDownloadProgress and the receiver use them, so
     * they depend on that call coming first.
     */
    DownloadManager downloadManager = null;
    ProgressDialog progressDialog = null;

    /**
     * The flag is saved with commit before the broadcast, so the shortcut is requested at most
     * once for as long as the default preferences keep it. The "duplicate" false extra asks the
     * launcher not to add a second copy.
     */
    private void createLauncherShortcut() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean isLauncherCreated = prefs.getBoolean("is_launcher_created", false);
        if( ! isLauncherCreated ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_launcher_created", true);
            editor.commit();

            Intent shortcutIntent = new Intent(getApplicationContext(), SplashActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
            Parcelable icon = Intent.ShortcutIconResource.fromContext( getApplicationContext(), R.mipmap.doctor02);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra("duplicate", false);
            getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Without a profile name, the user goes to the profile editor under request code 2, and
     * onActivityResult calls goToHome for that code whatever the result. Otherwise the home page
     * opens at once.
     */
    private void proceedAfterAgreement(boolean infoInited) {
        if( ! infoInited ) {
            Intent intent = new Intent(SplashActivity.this, MyInfoEditActivity.class);
            startActivityForResult(intent, 2);
        } else {

            goToHome();
        }
    }

    /**
     * Uses a plain Volley request through ApiClient rather than ApiCallback. Both a network
     * failure and a response without the expected keys therefore end in showNetworkError, whose
     * retry button runs this method again.
     */
    private void checkVersion() {
        RequestParams params = new RequestParams("version");
        params.putInt("version", 36);
        params.putString("os", "android");
        params.putString("type", "10" );
        ApiClient apiClient = ApiClient.getInstance();

        String url = apiClient.buildUrl(params);
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d( "Register", "response=<" + response + ">" );
                        try {
                            // A missing "upgrade", or a missing "url" when upgrade is positive,
                            // throws JSONException and shows the network-error dialog.
                            int upgrade = response.getInt("upgrade");
                            if( upgrade > 0 ) {
                                downloadUrl = response.getString("url");
                            }
                            handleVersionResult(upgrade);
                        } catch (JSONException e) {
                            showNetworkError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showNetworkError();
                    }
                }
        );
        apiClient.add(request);
    }

    /**
     * A non-empty saved password triggers an automatic login. Otherwise the login page opens under
     * request code 1, prefilled with the saved user name when there is one; for example, a saved
     * name with an empty password opens it with "user_name" set.
     */
    private void checkStoredLogin() {
        final String[]  userInfo = readSavedCredentials();
        final String userId = userInfo[0];
        final String password = userInfo[1];
        if (password != null && password.length() > 0) {
            login(userId, password);
        } else {
            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
            if (userId != null && userId.length() > 0)
                intent.putExtra("user_name", userId);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * The "infoInited" extra is added only when true, so the agreement page sees it absent rather
     * than false for users without a profile name.
     */
    private void routeAfterLogin(boolean needAgreement, boolean infoInited) {
        if (needAgreement) {
            Intent intent = new Intent(this, AgreementActivity.class);

            if( infoInited )
                intent.putExtra("infoInited", infoInited);
            startActivityForResult(intent, 9);
        } else {
            proceedAfterAgreement(infoInited);
        }
    }

    /**
     * Needs storage permission, which handleVersionResult and onRequestPermissionsResult check
     * before calling this.
     */
    private void downloadUpdate() {

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // The receiver is registered before the download is queued, so the completion broadcast
        // cannot arrive before anything listens.
        registerReceiver(getDownloadReceiver(), filter);

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Log.d("Splash", "Download address:" + downloadUrl);
        Uri uri = Uri.parse( downloadUrl );
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedOverRoaming(false);

        request.setTitle(getString(R.string.app_download));
        File destFile = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "zenvevanDoctor.apk" );
        request.setDestinationUri(Uri.fromFile(destFile));
        downloadId = downloadManager.enqueue(request);

        // The user cannot dismiss the dialog; the receiver cancels it when the download completes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setTitle(R.string.download_app);
        progressDialog.setMessage(getResources().getString(R.string.download_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        Log.d("Splash", "dl ref:" + downloadId + ", dest=" + destFile.getAbsolutePath() );
        final Handler handler = new Handler();


        // Polls once a second and reposts itself until progress reaches 100 or the dialog is no
        // longer showing.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int progress = getDownloadProgress();
                progressDialog.setProgress(progress);

                if( progress < 100 && progressDialog.isShowing() ) {
                    handler.postDelayed(this, 1000);
                }
            }
        };

        handler.postDelayed(runnable, 1000);
    }

    /**
     * MainActivity.userId is set before the request, so it holds the id even if login fails. Both
     * failure paths reopen the login page under request code 1, so their outcome returns through
     * onActivityResult like a manual login. showSystemError also passes the password and does not
     * call the superclass version.
     */
    public void login( final String userId, final String password) {
            RequestParams params = new RequestParams("login", "login");
            params.putString("userId", userId);
            MainActivity.userId = userId;
            params.putString("password", password);
            params.putString("type", "10");

            ApiCallback callback = new ApiCallback() {
                @Override
                public void showError(Context context, int errorCode, String message) {
                    super.showError(context, errorCode, message);
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    intent.putExtra("user_name", userId);
                    startActivityForResult(intent, 1);
                }
                @Override
                public void onSuccess(JSONObject response) throws JSONException {
                    // Stores the profile fields in MainActivity's static fields, counting any
                    // non-zero "wx_binding" as bound; goToHome later reads the type.
                    MainActivity.userType = response.getInt("type");
                    MainActivity.headIconUrl = response.getString("profile_url");
                    MainActivity.doctorId = response.getInt("doctor_id");
                    MainActivity.wechatBound = response.getInt("wx_binding") != 0;

                    boolean infoInited = !response.getString("name").isEmpty();
                    // Only the presence of "need_agreement" counts, so {"need_agreement": false}
                    // still leads to the agreement page.
                    routeAfterLogin(response.has("need_agreement"), infoInited );
                }

                @Override
                public void showSystemError(Context context) {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    intent.putExtra("user_name", userId);
                    intent.putExtra("password", password);
                    startActivityForResult(intent, 1);
                }
            };
            ApiCallback.sendRequestWithDialog(this, params, null, true, callback);
    }

    /**
     * Computes whole percent from the byte counts with integer division: 3000 of 12000 bytes gives
     * 300000 / 12000 = 25. A successful status returns 100 whatever the counts, which ends the
     * polling.
     */
    public int getDownloadProgress() {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById( downloadId );
        Cursor cursor = downloadManager.query( q );
        cursor.moveToFirst();
        int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        int downloadedBytes = cursor.getInt( cursor.getColumnIndex( DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        int progress = (downloadedBytes * 100) / totalBytes;

        Log.d("", "getDownloadProgress: " + progress );
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        cursor.close();
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            return 100;
        }
        return progress;
    }

    /**
     * Creates the receiver on the first call and returns the same instance afterwards, so
     * onDestroy can unregister it.
     */
    public BroadcastReceiver getDownloadReceiver() {
        if( downloadReceiver == null ) {
            return downloadReceiver = new BroadcastReceiver() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    if (downloadId == id) {
                        if( progressDialog != null )
                            progressDialog.cancel();

                        Log.v("Splash", "Downloading of the new app version complete");
                        Intent install = new Intent(Intent.ACTION_VIEW);

                        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                        if (cursor != null) {
                            cursor.moveToFirst();
                            @SuppressLint("Range") String fileUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            cursor.close();
                            fileUrl = fileUrl.substring(7);
                            File file = new File(fileUrl);
                            // The authority must match a FileProvider declared for the app whose
                            // paths cover this file, or getUriForFile throws
                            // IllegalArgumentException.
                            Uri apkUri = FileProvider.getUriForFile(SplashActivity.this, "net.zenvevan.iCare.fileprovider", file );
                            Log.d("Splash", "file2 at "+ apkUri.getPath() );
                            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );

                            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // If no activity can handle the install, the error is logged, the
                            // network-error dialog appears and the splash stays open; otherwise
                            // the splash finishes.
                            try { startActivity(install); }
                            catch ( Exception e ) {
                                Log.e("Splash", "onReceive exception", e);
                                showNetworkError();
                                return;
                            }
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "FAILED: Unable to read downloaded file", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
        }
        return downloadReceiver;
    }

    /**
     * Returns {user name, password}. Both are null when no user name is saved, and the password is
     * "" when only the name is stored.
     */
    public String[] readSavedCredentials() {
        String[] record = { null, null };
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String userId = sharedPreferences.getString("user_name", "");
        if( userId.length() > 0 ) {
            record[0] = userId;
            record[1] = sharedPreferences.getString("password", "");
        }
        return record;
    }

    /**
     * Result 0 goes straight to login and 1 offers an optional update. Any other value, such as 2,
     * forces an update: the must_upgrade text appears with an exit button that ends the process.
     * The dialog cannot be cancelled, so one button must be chosen.
     */
    protected void handleVersionResult(int result) {
        Log.d("Version result code", String.valueOf(result) );

        findViewById(R.id.splash_progress).setVisibility(View.GONE);

        if( result == 0 ) {
            checkStoredLogin();
        } else {
            boolean mustUpgrade = (result != 1);
            AlertDialog.Builder builder = new AlertDialog.Builder( this);
            int messageId = mustUpgrade ? R.string.must_upgrade : R.string.upgrade_choice;
            int negativeLabelId = mustUpgrade ? R.string.exit : R.string.remind_me_later;
            builder.setCancelable(false);
            builder.setMessage(messageId).setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Without storage permission, both branches ask for it under request code 11,
                    // and the answer arrives in onRequestPermissionsResult; the rationale branch
                    // only adds a log line.
                    if (ContextCompat.checkSelfPermission(SplashActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Log.d("Splash", "Show explanation" );
                            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                        } else {

                            // No explanation needed, we can request the permission.

                            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                        }
                    } else {
                        downloadUpdate();
                    }
                }
            }).setNegativeButton(negativeLabelId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if( mustUpgrade )
                        System.exit(0);
                    else checkStoredLogin();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Try again shows the spinner and restarts from the version check; Exit finishes this page.
     */
    protected void showNetworkError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        builder.setMessage(R.string.system_problem).setTitle(R.string.network_problem);
        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SplashActivity.this.findViewById(R.id.splash_progress).setVisibility(View.VISIBLE);
                checkVersion();
            }
        });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SplashActivity.this.finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * User type 30 opens MoneyActivity, 31 opens IncomeMembersActivity and any other opens
     * MainActivity. Only MainActivity receives the "startOption" extra copied from this page's
     * intent, and finish keeps Back from returning here.
     */
    public void goToHome() {
        Intent intent;
        if( MainActivity.userType == 30) {
            intent = new Intent(this, MoneyActivity.class);
        } else if( MainActivity.userType == 31) {
            intent = new Intent(this, IncomeMembersActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            if( getIntent().getStringExtra("startOption") != null ) {
                intent.putExtra("startOption", getIntent().getStringExtra("startOption") );
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * Login (1) with data goes to routeAfterLogin, and agreement (9) with an agreed result goes to
     * proceedAfterAgreement; both return early. Agreement without data clears the saved login, and
     * profile (2) opens the home page. Every path that does not return, including unknown codes,
     * ends in finishAffinity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == 1 ) {
            if (data != null) {
                boolean needAgreement = data.getBooleanExtra("needAgreement", false);
                boolean infoInited = data.getBooleanExtra("infoInited", false);
                routeAfterLogin(needAgreement, infoInited);
                return;
            }
        } else if (requestCode == 9) {
            if (data != null) {
                // A missing "agreed" extra counts as agreed; an explicit false falls through to
                // finishAffinity without clearing the saved login.
                if (data.getBooleanExtra("agreed", true)) {
                    boolean infoInited = data.getBooleanExtra("infoInited", false);
                    proceedAfterAgreement(infoInited);
                    return;
                }
            } else
                Utils.clearLoginPrefs(getApplicationContext(), true);
        } else if ( requestCode == 2 ) {
            goToHome();
        }
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this page is not the task root, the app is already running below it. Any
        // "startOption" is handed to the push receiver, and this copy closes without starting the
        // sequence.
        if (!isTaskRoot()) {
            final String startOption = getIntent().getStringExtra("startOption");
            if( startOption != null ) {
                Log.d("Splash", startOption);
                MyJPushMessageReceiver.handleNotification(this, startOption) ;
            }
            finish();
            return;
        }

        createLauncherShortcut();

        // Resets the stored badge count and the launcher badge to 0 on each fresh start.
        MyJPushMessageReceiver.badgeCount = 0;
        ShortcutBadger.applyCount(this, 0);

        setContentView(R.layout.activity_splash);
        // Must run before checkVersion, which takes the shared ApiClient instance.
        ApiClient.init(getApplicationContext());

        checkVersion();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // downloadReceiver is set only by getDownloadReceiver, which downloadUpdate calls inside
        // registerReceiver, so a non-null receiver is a registered one.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    downloadUpdate();

                } else {
                    // On denial the version check runs again and the update dialog comes back, so
                    // a forced update keeps returning until permission is granted or the user
                    // exits.
                    Log.d("TAG", "denied");
                    findViewById(R.id.splash_progress).setVisibility(View.VISIBLE);
                    checkVersion();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }
}
