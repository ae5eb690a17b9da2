/*
 * Sends one JSON request through the shared ApiClient and hands the reply to a subclass: onSuccess
 * when the response's "success" flag is true, otherwise an error toast or a jump back to
 * LoginActivity. sendRequest and sendRequestWithDialog build a JsonObjectRequest from
 * RequestParams and queue it. Both of its listeners close the progress dialog first and then
 * dispatch to the callback. onComplete runs after success, after a shown error, after a JSON parse
 * failure and after a network failure. It does not run on the re-login path. Subclasses must
 * implement onSuccess and may override onComplete, showError or showSystemError.
 */
package net.zenvevan.iCare.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import net.zenvevan.iCare.LoginActivity;
import net.zenvevan.iCare.R;
import net.zenvevan.iCare.common.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiCallback {
    /**
     * Maps a server "reason" code to a string resource. For example, 5 gives duplicateUser. Any
     * code not listed falls to system_problem, including 1, which sendRequestWithDialog uses when
     * "reason" is absent. Code 7 returns -1, and showError takes that as a signal to show nothing.
     */
    private static int getErrorResId(int code) {
        switch (code) {
            case 2:
                return R.string.registration_failed_code;
            case 3:
                return R.string.registration_failed_bound;
            case 4:
                return R.string.inputError;
            case 5:
                return R.string.duplicateUser;
            case 6:
                return R.string.userNotExist;
            case 7:
                return -1;
            case 8:
                return R.string.invalid_activation_code;
            case 9:
                return R.string.login_failed_try_again;
            case 10:
                return R.string.activation_code_used;
            case 11:
                return R.string.invalid_activation_code;
            case 12:
                return R.string.incorrect_amount;
            case 14:
                return R.string.task_not_found;
            case 15:
                return R.string.task_busy;
            case 16:
                return R.string.task_finished;
            case 19:
                return R.string.no_permission;
            case 20:
                return R.string.wait_for_60s;
            case 21:
                return R.string.sms_failed;
            case 22:
                return R.string.invalid_confirmation;
            case 23:
                return R.string.error_invalid_password;
            case 24:
                return R.string.wrong_app;
            case 25:
                return R.string.dup_invite;
            default:
                return R.string.system_problem;
        }
    }

    /**
     * Called only when "success" is true. A JSONException thrown here is caught by the response
     * listener, which shows the system error toast and still calls onComplete.
     */
    public abstract void onSuccess(JSONObject response) throws JSONException;

    /**
     * Empty hook that runs once the request has finished, whatever the outcome. The one exception
     * is a reason of -1, which returns before reaching it.
     */
    public void onComplete() {

    }

    /**
     * Foreground variant: background is false, so a progress dialog is shown while the request
     * runs.
     */
    public static void sendRequest(final Context context, RequestParams params, JSONObject body, final ApiCallback callback) {
        sendRequestWithDialog(context, params, body, false, callback);
    }

    public static void sendRequestWithDialog(final Context context, RequestParams params, JSONObject body, boolean background, final ApiCallback callback) {
        ApiClient client = ApiClient.getInstance();
        // The dialog is created even in background mode so that both listeners can call cancel()
        // without checking which mode was used.
        final ProgressDialog dialog = new ProgressDialog(context);
        if (!background) {
            dialog.setIndeterminate(true);
            dialog.show();
        }
        // The URL comes from ApiClient.buildUrl over the ordered RequestParams pairs. The body is
        // passed as given.
        JsonObjectRequest request = new JsonObjectRequest(client.buildUrl(params), body, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Closed before any branch runs, so the dialog is gone by the time a toast,
                // onSuccess or the login screen appears.
                dialog.cancel();
                try {
                    // getBoolean throws if "success" is missing or not a boolean. The catch below
                    // turns that into the system error toast.
                    boolean success = response.getBoolean("success");
                    if (success) {
                        callback.onSuccess(response);
                    } else {
                        int reason;
                        if (response.has("reason")) {
                            reason = response.getInt("reason");
                        } else {
                            // With no "reason" field the code defaults to 1, which getErrorResId
                            // maps to system_problem.
                            reason = 1;
                        }
                        // A reason of -1 opens LoginActivity with the "relogin" extra set. The
                        // early return skips both the error toast and onComplete.
                        if (reason == -1) { // re-login
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("relogin", true);
                            context.startActivity(intent);
                            return;
                        }
                        // A server-supplied "message" takes precedence. showError only looks up a
                        // resource when this is null.
                        String message = response.has("message") ? response.getString("message") : null;
                        callback.showError(context, reason, message);
                    }
                } catch (JSONException e) {
                    Log.d("JSONRESPONSE", "response exception:" + e.toString());
                    callback.showSystemError(context);
                }
                callback.onComplete();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures carry no reason code, so they always get the generic
                // system error toast before onComplete.
                dialog.cancel();
                callback.showSystemError(context);
                callback.onComplete();
            }
        });
        // Queuing is asynchronous: this method returns before either listener runs.
        client.add(request);
    }

    /**
     * A non-null errMsg is shown as is. Otherwise the text comes from getErrorResId. For example,
     * reason 7 gives -1 and the method returns silently, while reason 20 shows the wait_for_60s
     * text.
     */
    public void showError(Context context, int reason, String errMsg) {
        if (errMsg == null) {
            Resources resources = context.getResources();
            int errId = getErrorResId(reason);
            if (errId >= 0) {
                errMsg = resources.getString(errId);
            } else { // do nothing if errId < 0
                return;
            }
        }
        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
    }

    public void showSystemError(Context context) {
        Toast.makeText(context, R.string.system_problem, Toast.LENGTH_LONG).show();
    }

}
