/*
 * Shows a doctor's to-do list of patient tasks and sends each task to a chat or report screen.
 * Tasks arrive in pages from the "doctor_todo_list" request. The first page replaces the list, and
 * an endless scroll listener fetches later pages keyed by the last row's due time and member id. A
 * task opens only while the doctor is marked working, a state flipped through the server from the
 * options menu. Task screens return through request code 11, where a finished task leaves the list
 * and a follow-up session may be offered. Push setup tags the device with the user id on a retry
 * timer, and push messages of this screen's type reload the list.
 */
package net.zenvevan.iCare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.EndlessScrollListener;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.PatientTask;
import net.zenvevan.iCare.push.MyJPushMessageReceiver;
import net.zenvevan.iCare.push.PushHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends PatientListActivity implements PushHandler {
    private static String TAG = "Main";
    /**
     * Read by the tag retry loop; once it is true, the next run hides the push warning and posts
     * no further try.
     */
    public static boolean pushTagSucceeded;
    public static boolean wechatBound;
    /**
     * Set to 0 when the tag retries start and to 1 by logoff after the tag is deleted.
     */
    public static int loggedOff;
    /**
     * Used as the only push tag for this device and shown in the header on each resume.
     */
    public static String userId;
    /**
     * Value 11 hides the earnings drawer entry in onResume; MoneyActivity also reads this field.
     */
    public static int userType;
    public static int doctorId;
    public static String headIconUrl;
    private ImageView headIcon;

    MenuItem workingMenuItem;
    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    private int pushTagRetries;
    /**
     * Row index of the last clicked task; removeTaskById and onActivityResult read it when a task
     * screen returns.
     */
    protected int selectedPosition;
    /**
     * Created in scheduleTagSetting; logoff and onDestroy cancel everything queued on it.
     */
    private Handler retryHandler;

    /**
     * Local copy of the server-side working state; starts false and flips only after the server
     * accepts a change.
     */
    private boolean working = false;

    /**
     * Asks the server for the opposite of the current state and flips the flag only on success, so
     * a failed request leaves both icon and flag as they were. The icon is picked from the old
     * value: going from not working to working shows the working icon.
     */
    private void toggleWorkingState() {
        RequestParams params = new RequestParams("doctor", "change_working_state");
        params.putBoolean("state", !working);

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject payload) {

                workingMenuItem.setIcon(working ? R.mipmap.doctor_unwork : R.mipmap.doctor_working);
                working = !working;
            }
        });
    }

    /**
     * Fetches the report of a report-type task and opens the matching screen with request code 11.
     * Source type 1 opens the full report screen with its fields passed one by one; any other
     * source type opens the simple report screen with the whole payload as a JSON string.
     */
    private void openTaskReport(final PatientTask task) {
        final RequestParams params = new RequestParams("report", "get_task_report");
        params.putString("taskId", "" + task.getId());

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject payload) throws JSONException {
                int sourceType = payload.getInt("source_type");

                Intent intent = new Intent(MainActivity.this, (sourceType == 1) ? ReportActivity.class : SimpleRptActivity.class);
                intent.putExtra("taskId", task.getId());
                intent.putExtra("memberId", task.getMemberId());
                intent.putExtra("memberName", task.getMemberName());
                intent.putExtra("id", payload.getInt("id"));
                String extrasKey;
                String jsonStr;

                if (sourceType == 1) {
                    intent.putExtra("time", payload.getString("time"));
                    intent.putExtra("healthLevel", payload.getInt("health_level"));
                    intent.putExtra("dataId", payload.getInt("reference_id"));

                    // The problem ids are copied into a primitive int array, the form the intent
                    // extra carries.
                    JSONArray problemsJson = payload.getJSONArray("problems");
                    int[] problemIds = new int[problemsJson.length()];
                    for (int i = 0; i < problemsJson.length(); ++i) {
                        problemIds[i] = problemsJson.getInt(i);
                    }
                    intent.putExtra("problems", problemIds);

                    extrasKey = "suggestion";
                    jsonStr = payload.getString("suggestion");
                } else {
                    extrasKey = "response";
                    jsonStr = payload.toString();
                }

                // Both branches set extrasKey and jsonStr, so exactly one of "suggestion" or
                // "response" is added.
                intent.putExtra(extrasKey, jsonStr);
                startActivityForResult(intent, 11);
            }
        });
    }

    /**
     * Only the row at selectedPosition is checked. If its id differs, for example after a reload
     * moved the rows, nothing is removed and the miss is logged.
     */
    private void removeTaskById(int taskId) {
        PatientTask curTask = adapter.getItem(selectedPosition);
        if (curTask.getId() == taskId) {
            adapter.remove(curTask);
            adapter.notifyDataSetChanged();
        } else {
            Log.d(TAG, "task id<" + taskId + "> not found");
        }
    }

    /**
     * The first try runs after 5 seconds and later ones every 20 seconds while pushTagSucceeded
     * stays false. Each try passes its count as the JPush sequence number. The warning banner
     * appears on the third failed try, and the eleventh try is the last, since it returns without
     * reposting.
     */
    private void scheduleTagSetting() {
        final Set<String> tags = new HashSet<>();
        tags.add(userId);
        retryHandler = new Handler();
        pushTagRetries = 0;
        loggedOff = 0;
        // Retry setting the push tag until it succeeds, giving up after 10 attempts
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pushTagSucceeded) {
                    findViewById(R.id.pushFailedWarning).setVisibility(View.GONE);
                } else {
                    ++pushTagRetries;
                    JPushInterface.setTags(MainActivity.this, pushTagRetries, tags);
                    Log.d(TAG, "setTag:" + pushTagRetries);
                    if (pushTagRetries == 3) {
                        findViewById(R.id.pushFailedWarning).setVisibility(View.VISIBLE);
                    }
                    if (pushTagRetries > 10) {
                        return;
                    }

                    // Reposts the same runnable, so the loop lasts until success, the try cap, or
                    // removal of the handler's callbacks.
                    retryHandler.postDelayed(this, 20000);
                }
            }
        }, 5000);
    }

    @Override
    protected ArrayAdapter<PatientTask> createAdapter(Vector<PatientTask> tasks) {
        return new TaskListAdapter(this, tasks);
    }

    @Override
    protected PatientTask parseTask(JSONObject jsonObject) throws JSONException {
        final int id = jsonObject.getInt("id");
        final int memberId = jsonObject.getInt("member_id");
        final String memberName = jsonObject.getString("member_name");
        final int iconIdx = jsonObject.getInt("icon_idx");
        final int type = jsonObject.getInt("type");
        final int status = jsonObject.getInt("status");
        final String dueTime = jsonObject.getString("due_time");
        final String msg = jsonObject.getString("message");

        return new PatientTask(id, memberId, memberName, iconIdx, type, status, dueTime, msg);
    }

    @Override
    protected void onTaskClicked(final PatientTask task, int position) {
        if (!working) {
            Toast.makeText(this, R.string.not_working, Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams("task", "task_state");
            params.putString("status", "2");
            this.selectedPosition = position;
            params.putString("id", String.valueOf(task.getId()));
            ApiCallback.sendRequest(this, params, null, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject payload) {
                    openTask(task);
                }
            });
        }
    }

    @Override
    public void loadOlderTasks(String dueDateTime, int memberId, int limit) {
        RequestParams params = new RequestParams("task", "doctor_todo_list");
        params.putString("limit", String.valueOf(limit));
        params.putInt("v", 2);

        final boolean firstPage = dueDateTime.isEmpty();
        if (!firstPage) {
            params.putString("lastDueTime", dueDateTime);
            params.putString("lastMemberId", String.valueOf(memberId));
        }

        ApiCallback.sendRequestWithDialog(this, params, null, true, new ApiCallback() {
            @Override
            public void onComplete() {
                // Runs whether or not the request succeeded and stops the pull-to-refresh spinner.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(JSONObject payload) throws JSONException {
                if (firstPage && adapter != null)
                    adapter.clear();

                // totalCount is shared with the scroll listener, which compares it with the rows
                // already loaded.
                totalCount = payload.getInt("total");
                if (totalCount > 0) {
                    JSONArray data = payload.getJSONArray("data");
                    if (firstPage) {
                        showTasks(data);
                        // A scroll listener is installed only when the first page did not hold
                        // everything, e.g. a total of 35 with 20 rows loaded.
                        if (totalCount > data.length()) {
                            Log.d("MeasureData", "Set scroll listener");
                            scrollListener = new EndlessScrollListener() {

                                @Override
                                public boolean loadNextPage(int page, int loaded) {

                                    Log.d("MeasureData", "total=" + totalCount + ",current=" + loaded);
                                    // Page size is 10 or the remainder: with a total of 35 and 30
                                    // rows loaded, limit becomes 5.
                                    if (loaded < totalCount) {
                                        int limit = 10;
                                        if (totalCount - loaded <= 10) {
                                            limit = totalCount - loaded;
                                        }

                                        // The adapter's last row gives the cursor for the next
                                        // request.
                                        PatientTask lastTask = adapter.getItem(adapter.getCount() - 1);

                                        loadOlderTasks(lastTask.getDueTime(), lastTask.getMemberId(), limit);
                                        return true;
                                    } else {
                                        // Once every row is loaded the listener is detached, so
                                        // further scrolling sends no requests.
                                        listView.setOnScrollListener(null);
                                        Log.d("MeasureData", "Unset scroll listener");
                                    }
                                    return false;
                                }
                            };
                            listView.setOnScrollListener(scrollListener);
                            // Seeds the listener with the first page's row count.
                            scrollListener.setPreviousTotal(data.length());
                        }

                    } else {
                        Vector<PatientTask> newData = new Vector<>();
                        try {
                            for (int i = 0; i < data.length(); ++i) {
                                newData.add(parseTask(data.getJSONObject(i)));
                            }
                        } catch (JSONException e1) {
                            /*
                             * We don't expect exceptions here.
                             * Just keep the items parsed so far.
                             */
                        }

                        if (newData.size() > 0) {
                            adapter.addAll(newData);
                        }
                        listView.invalidate();
                    }

                }// if totalCount > 0

                // Also runs when the total is 0, so a cleared first page redraws as empty.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    protected void refreshTasks() {
        // Reloads the first 20 tasks. The timer stops the spinner after 5 seconds even if the
        // request's onComplete has not run yet.
        loadOlderTasks("", 0, 20);
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 5000);

    }

    /**
     * Shared by the toolbar menu and the drawer. Each known id opens its screen and returns true,
     * while the working item toggles the state and opens nothing. Unknown ids return false so
     * onOptionsItemSelected can pass them on.
     */
    public boolean handleMenuItem(int id) {
        Class<?> activityClass;

        switch (id) {
            case R.id.my_patients_action:
                activityClass = MyPatientsActivity.class;
                break;
            case R.id.my_service_action:
                activityClass = MyServiceActivity.class;
                break;
            case R.id.my_group_action:
                activityClass = GroupActivity.class;
                break;
            case R.id.my_money_action:
                activityClass = MoneyActivity.class;
                break;
            case R.id.my_card_action:
                activityClass = MyCardActivity.class;
                break;
            case R.id.my_account_action:
                activityClass = MyAccountActivity.class;
                break;
            case R.id.referral_action:
                activityClass = ReferralActivity.class;
                break;
            case R.id.trial_action:
                activityClass = PatientTrialActivity.class;
                break;
            case R.id.finshed_task_action:
                activityClass = DoneTaskActivity.class;
                break;
            case R.id.price_action:
                activityClass = MyPriceActivity.class;
                break;
            case R.id.working_action:
                toggleWorkingState();
                return true;

            case R.id.about_action: {
                activityClass = AboutActivity.class;
                break;
            }

            default:
                return false;
        }

        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
        return true;
    }

    /**
     * Opens a new session with the member on the server, then the chat screen with isTask false
     * and the task id returned in the payload.
     */
    public void startDoctorSession(int taskId, final int memberId, final String memberName, final int iconIdx) {
        RequestParams params = new RequestParams("task", "start_doctor_session");
        params.putInt("memberId", memberId);

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject payload) throws JSONException {
                Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
                intent.putExtra("memberId", memberId);
                intent.putExtra("memberName", memberName);
                intent.putExtra("iconIdx", iconIdx);
                intent.putExtra("isTask", false);
                intent.putExtra("taskId", payload.getInt("taskId"));
                startActivity(intent);
            }
        });
    }

    /**
     * Task type 2 goes through the report lookup; any other type opens the chat screen directly.
     * Both routes use request code 11.
     */
    protected void openTask(PatientTask task) {
        if (task.getType() == 2) {
            openTaskReport(task);
            return;
        }
        Intent intent = new Intent(MainActivity.this, MessageActivity.class);
        intent.putExtra("taskId", task.getId());
        intent.putExtra("memberId", task.getMemberId());
        intent.putExtra("memberName", task.getMemberName());
        intent.putExtra("iconIdx", task.getIconIdx());

        startActivityForResult(intent, 11);
    }

    @Override
    public boolean handleMessage(String msg) {
        try {
            JSONObject jobj = new JSONObject(msg);
            if (jobj.getInt("type") != getType()) {
                return false;
            }
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    refreshTasks();
                }
            });
            return true;
        } catch (JSONException e) {
            Log.d(TAG, "new task" + e.toString());
            return false;
        }
    }


    @Override
    public int getType() {
        return 1;
    }

    /**
     * Drawer click handler: the drawer closes first, then the view's id goes through
     * handleMenuItem. A drawer entry works only when its view id matches a case there.
     */
    public void handleAction(View v) {
        drawerLayout.closeDrawer(Gravity.LEFT);
        handleMenuItem(v.getId());
    }

    /**
     * Clears the saved login data, relaunches the app's entry screen on top, removes the user-id
     * push tag and finishes this screen.
     */
    public void logoff(View v) {
        Utils.clearLoginPrefs(getApplicationContext(), true);

        Intent launchIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);

        final Set<String> tags = new HashSet<>();
        tags.add(userId);

        // The tries stop first, so none sets the tag again after it is deleted. The tag is deleted
        // using the last retry count as its JPush sequence number.
        retryHandler.removeCallbacksAndMessages(null);
        JPushInterface.deleteTags(this, pushTagRetries, tags);
        loggedOff = 1;

        this.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            if (data == null) {
                return;
            }

            final int taskId = data.getIntExtra("id", 0);
            final int memberId = data.getIntExtra("memberId", 0);

            if (taskId == 0) {
                return;
            }
            if (resultCode == 3) {
                // the row removed here names the member for a follow-up session
                final PatientTask task = adapter.getItem(selectedPosition);
                // The task is read before removal because removing it drops it from the adapter,
                // and the dialog still needs its name and icon.
                removeTaskById(taskId);

                boolean askInteraction = data.getBooleanExtra("askInteraction", false);
                if (!askInteraction) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.contact_user)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                                startDoctorSession(taskId, memberId, task.getMemberName(), task.getIconIdx());
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null) {
            Log.d(TAG, "not top, exiting");
            Utils.restartApp(this);
            return;
        }

        setupViews();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.main_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.setDrawerListener(drawerToggle);
        toolbar.setNavigationIcon(R.mipmap.doctor_menu);

        JPushInterface.init(this);
        scheduleTagSetting();
        headIcon = (ImageView) findViewById(R.id.headIcon);

        String startFrom = getIntent().getStringExtra("startOption");
        if (startFrom != null) {
            Log.d(TAG, startFrom);
            MyJPushMessageReceiver.handleNotification(this, startFrom);
        }

        MyJPushMessageReceiver.setMainActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        workingMenuItem = menu.findItem(R.id.working_action);
        toggleWorkingState();
        return true;
    }

    @Override
    protected void onDestroy() {
        MyJPushMessageReceiver.setMainActivity(null);
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    public void onDismissPushWarning(View v) {
        findViewById(R.id.pushFailedWarning).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (handleMenuItem(id)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyJPushMessageReceiver.setHandler(null);
        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyJPushMessageReceiver.setHandler(this);
        JPushInterface.onResume(this);
        Utils.setTextView(this, R.id.userId, userId);
        if (!headIconUrl.isEmpty()) {
            Utils.loadImage(headIcon, headIconUrl);
        } else {
            headIcon.setImageResource(R.mipmap.head88);
        }
        if (userType == 11) {
            findViewById(R.id.my_money_action).setVisibility(View.GONE);
        }
    }
}
