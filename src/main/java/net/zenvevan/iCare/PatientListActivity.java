/*
 * Lists completed tasks from the task/doctor_done_list request and pages them in two directions
 * through one shared adapter. The first loadOlderTasks call, with an empty endTime, builds the
 * adapter through showTasks. When the server reports more rows than it sent, that call also
 * installs an endless-scroll listener, which appends older pages until the list holds totalCount
 * rows. Pull-to-refresh calls refreshTasks, and the newer rows it gets are inserted above the top
 * row. setupViews needs the content view to be set already.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Vector;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.EndlessScrollListener;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.common.PatientTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientListActivity extends AppCompatActivity
{
    private static String TAG = "DoneTask";
    /**
     * Created only when the first load leaves rows on the server, and detached from the list once
     * all rows are loaded.
     */
    protected EndlessScrollListener scrollListener;
    /**
     * Null until the first successful showTasks; refreshTasks uses its top row and the scroll
     * listener uses its bottom row as paging cursors.
     */
    protected ArrayAdapter<PatientTask> adapter;
    protected ListView listView;
    protected SwipeRefreshLayout refreshLayout;

    /**
     * Server row count from the latest older-page response; the scroll listener compares the list
     * size against it.
     */
    protected int totalCount = 0;

    protected ArrayAdapter<PatientTask> createAdapter(Vector<PatientTask> tasks)
    {
        return new DoneTaskAdapter(this, tasks);
    }

    /**
     * Every listed key is required: a missing key makes getInt or getString throw JSONException,
     * and each caller handles that in its own way.
     */
    protected PatientTask parseTask(JSONObject json) throws JSONException
    {
        int id = json.getInt("id");
        int memberId = json.getInt("member_id");

        PatientTask task = new PatientTask(id, memberId,
                json.getString("member_name"),
                json.getInt("icon_idx"),
                json.getInt("type"),
                json.getInt("status"),
                json.getString("due_time"),
                json.getString("message"));

        // The end time, together with the member id, forms the paging cursor in both directions.
        task.setEndTime(json.getString("end_time"));

        return task;
    }

    protected void setupViews()
    {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeContainer);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshTasks();
            }
        });

        // Configure the refreshing colors
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        listView = (ListView)findViewById(R.id.patientListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                PatientTask task = (PatientTask)parent.getItemAtPosition(position);
                onTaskClicked(task, position);
            }
        });

        // Loads a first page of 20 with no cursor; the spinner is turned on here and turned off by
        // the request's onComplete.
        loadOlderTasks("", 0, 20);
        refreshLayout.setRefreshing(true);
    }

    /**
     * Builds a new adapter from the whole array and puts it on the list. If any entry fails to
     * parse, the error is logged, the list keeps its previous adapter and none of the new rows are
     * shown.
     */
    protected void showTasks(JSONArray jsonData)
    {
        Vector<PatientTask> tasks = new Vector<>();

        try
        {
            for(int i = 0; i < jsonData.length(); i++)
            {
                JSONObject json = jsonData.getJSONObject(i);
                PatientTask task = parseTask(json);
                tasks.add(task);
            }

            adapter = createAdapter(tasks);
            listView.setAdapter(adapter);
        }
        catch(JSONException ex)
        {
            Log.d("patient data", ex.toString());
        }
    }
    /**
     * Type 2 tasks open the report screen with the task id; any other type opens the message
     * screen read-only for that member. No memberId is sent to the report screen, so it reads its
     * default of 0.
     */
    protected void onTaskClicked(PatientTask task, int position)
    {
        Intent intent;

        if(task.getType() == 2)
        {
            intent = new Intent(this, UserReportActivity.class);
            intent.putExtra("memberName", task.getMemberName());
            intent.putExtra("taskId", task.getId());

            startActivity(intent);
        }
        else {
            intent = new Intent(this, MessageActivity.class);
            intent.putExtra("displayOnly", true);
            intent.putExtra("memberId", task.getMemberId());
            intent.putExtra("memberName", task.getMemberName());
            intent.putExtra("iconIdx", task.getIconIdx());

            startActivity(intent);
        }
    }

    /**
     * Requests rows older than the cursor (isOld 1). An empty endTime means no cursor; that marks
     * the first load and sends the result to showTasks instead of appending it.
     */
    public void loadOlderTasks(String endTime, int lastMemberId, int limit)
    {
        RequestParams params = new RequestParams("task", "doctor_done_list");

        params.putString("limit", String.valueOf(limit));
        params.putString("isOld", "1");

        final boolean firstLoad = endTime.isEmpty();
        if(!firstLoad)
        {
            params.putString("endTime", endTime);
            params.putString("lastMemberId", String.valueOf(lastMemberId));
        }
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onComplete() {
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(JSONObject json) throws JSONException
            {
                // Updated on every older-page response, so the scroll listener compares against
                // the latest server count.
                totalCount = json.getInt("total");
                if(totalCount > 0)
                {
                    JSONArray data = json.getJSONArray("data");
                    if(firstLoad)
                    {
                        showTasks(data);
                        // Paging is installed only when the server holds more rows than this page
                        // returned, for example a total of 35 with 20 rows received.
                        if (totalCount > data.length())
                        {
                            Log.d(TAG, "Set scroll listener");
                            scrollListener = new EndlessScrollListener()
                            {
                                @Override
                                public boolean loadNextPage(int page, int totalItemsCount)
                                {
                                    Log.d(TAG, "total=" + totalCount + ",current=" + totalItemsCount);
                                    if (totalItemsCount < totalCount)
                                    {
                                        // Asks for what remains, capped at 10: with totalCount 35
                                        // and 30 rows shown, the request is for 5.
                                        int pageSize = totalCount - totalItemsCount;
                                        if (pageSize > 10)
                                            pageSize = 10;

                                        // The bottom row is the oldest shown; its end time and
                                        // member id form the cursor.
                                        PatientTask lastTask = adapter.getItem(adapter.getCount() - 1);

                                        loadOlderTasks(lastTask.getEndTime(), lastTask.getMemberId(), pageSize);
                                        return true;
                                    }

                                    // Every row is loaded, so the listener detaches itself and
                                    // reports that no page was requested.
                                    listView.setOnScrollListener(null);
                                    Log.d(TAG, "Unset scroll listener");
                                    return false;
                                }
                            };

                            listView.setOnScrollListener(scrollListener);
                            // Tells the listener how many rows the first page has already put in
                            // the list.
                            scrollListener.setPreviousTotal(data.length());
                        }
                    }
                    else
                    {
                        // A malformed entry stops parsing: the entries before it are still
                        // appended and the rest of the page is dropped.
                        Vector<PatientTask> tasks = new Vector<>();
                        try
                        {
                            for(int i = 0; i < data.length(); i++)
                            {
                                JSONObject entry = data.getJSONObject(i);
                                PatientTask task = parseTask(entry);
                                tasks.add(task);
                            }
                        }
                        catch(JSONException ex)
                        {

                        }

                        if(tasks.size() > 0)
                        {
                            adapter.addAll(tasks);
                        }

                        listView.invalidate();

                    }

                }
            }
        });

    }

    /**
     * Without an adapter this repeats a first load of 20; otherwise the top row gives the cursor
     * and up to 10 newer rows are requested.
     */
    protected void refreshTasks()
    {
        if(adapter == null)
        {
            loadNewerTasks("", 0, 20);
        }
        else
        {
            PatientTask latestTask = adapter.getItem(0);
            loadNewerTasks(latestTask.getEndTime(), latestTask.getMemberId(), 10);
        }
    }

    /**
     * Requests rows newer than the cursor (isOld 0). The total read here stays local and does not
     * change totalCount.
     */
    public void loadNewerTasks(String endTime, int lastMemberId, int limit)
    {
        RequestParams params = new RequestParams("task", "doctor_done_list");

        params.putString("limit", String.valueOf(limit));
        params.putString("isOld", "0");
        if(!endTime.isEmpty())
        {
            params.putString("endTime", endTime);
            params.putString("lastMemberId", String.valueOf(lastMemberId));
        }

        ApiCallback.sendRequestWithDialog(this, params, null, true, new ApiCallback() {
            @Override
            public void onComplete()
            {
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                int total = json.getInt("total");
                if(total > 0)
                {
                    JSONArray data = json.getJSONArray("data");
                    if(adapter == null)
                    {
                        showTasks(data);
                    }
                    else
                    {
                        // Inserting entry i at index i keeps the server's order above the existing
                        // rows: three new rows fill positions 0, 1 and 2 and push the old top row
                        // to 3.
                        for (int i = 0; i < data.length(); i++)
                        {
                            JSONObject entry = data.getJSONObject(i);
                            PatientTask task = parseTask(entry);
                            adapter.insert(task, i);
                        }
                    }

                    listView.invalidate();
                }
            }
        });
    }

}
