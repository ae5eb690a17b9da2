/*
 * Shows a doctor's group members and their invitation status, and lets the user invite, re-invite
 * or remove members. loadMembers fetches the list on create and on refresh. It fills the adapter,
 * or when the list is empty it shows a warning whose text depends on the response status. An
 * invite is sent through SponsorDoctorActivity; its result adds the new member locally with status
 * 2. Row buttons find their member through the clicked view's tag, then delete it on the server or
 * resend its invite. The add item appears only for user type 10.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;
import net.zenvevan.iCare.common.GroupMember;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends AppCompatActivity {

    ListView listView;
    /**
     * The same adapter is shared by loading, invite results and deletion.
     */
    ArrayAdapter<GroupMember> adapter;

    private void openSponsorInvite() {
        Intent intent = new Intent(this, SponsorDoctorActivity.class);
        // Request code 8 is matched in onActivityResult.
        startActivityForResult(intent, 8);
    }

    private GroupMember parseMember(JSONObject jsonObj) throws JSONException {
        // A missing key throws JSONException, which stops showMembers from touching the adapter.
        return new GroupMember(jsonObj.getInt("id"),
                jsonObj.getString("name"), jsonObj.getInt("status"));
    }

    private void loadMembers() {
        RequestParams params = new RequestParams("doctor", "get_members");
        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                JSONArray data = response.getJSONArray("data");
                if (data.length() > 0) {
                    findViewById(R.id.warningText).setVisibility(View.GONE);
                    showMembers(data);
                }
                else {
                    TextView warning = (TextView)findViewById(R.id.warningText);
                    warning.setVisibility(View.VISIBLE);
                    // Rows left from an earlier load are removed, so a refresh that comes back
                    // empty also empties the list.
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }

                    // A missing or null status leaves the warning's layout text unchanged.
                    if (response.isNull("status")) {
                        return;
                    }

                    int noticeID;
                    // Status 2 shows pending_notice and 3 shows rejected_notice. Any other value
                    // returns with the warning text unchanged.
                    switch (response.getInt("status")) {
                        case 2:
                            noticeID = R.string.pending_notice;
                            break;
                        case 3:
                            noticeID = R.string.rejected_notice;
                            break;
                        default:
                            return;
                    }
                    warning.setText(noticeID);
                }
            }
        });
    }

    private void refreshMembers() {
        loadMembers();
    }

    /**
     * Replaces the adapter's current rows. A malformed entry drops the whole batch and keeps the
     * old rows, since clear and addAll run only after the loop.
     */
    public void showMembers(JSONArray data) {
        Vector<GroupMember> memberVect = new Vector<GroupMember>();
        JSONObject listObj;
        try {
            for (int i = 0; i < data.length(); i++) {
                listObj = data.getJSONObject(i);
                GroupMember mem = parseMember(listObj);
                memberVect.add(mem);
            }

            // ArrayAdapter notifies its list on clear and addAll by default.
            adapter.clear();
            adapter.addAll(memberVect);
        } catch (JSONException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a returned intent counts here; resultCode is not read.
        if (requestCode == 8 && data != null) {
            Toast.makeText(this, "邀请已发出，请提醒对方暂停短信拦截", Toast.LENGTH_SHORT).show();

            // The id defaults to 0 when the extra is absent.
            int assistantId = data.getIntExtra("id", 0);
            String name = data.getStringExtra("name");
            // The member is added with status 2 so that it shows at once, without reloading from
            // the server.
            GroupMember member = new GroupMember(assistantId, name, 2);
            findViewById(R.id.warningText).setVisibility(View.GONE);
            adapter.add(member);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            Utils.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_group);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new MemberStatusAdapter(this, new Vector<GroupMember>());
        listView.setAdapter(adapter);

        loadMembers();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_group, menu);
        boolean visible;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.addGrpMember) {
                // The flag is the static MainActivity.userType, read each time the menu is
                // created.
                visible = (MainActivity.userType == 10);
                menu.getItem(i).setVisible(visible);
            }
        }
        return true;
    }

    public void onDeleteClick(View view) {
        // The clicked view's tag must hold the row's GroupMember.
        final GroupMember member = (GroupMember)view.getTag();
        RequestParams params = new RequestParams("login", "delete_assistant");
        params.putInt("id", member.getId());

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The row is removed only after the server reports success. ArrayAdapter.remove
                // notifies the list.
                adapter.remove(member);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.addGrpMember:
                openSponsorInvite();
                return true;

            case R.id.groupRefresh:
                refreshMembers();
                return true;

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onSendAgain(View view) {
        final GroupMember member = (GroupMember)view.getTag();
        RequestParams params = new RequestParams("login", "invite_assistant");
        params.putInt("id", member.getId());

        ApiCallback.sendRequest(this, params, null, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A resend changes no rows; success only shows a toast.
                Toast.makeText(GroupActivity.this, "邀请已重发，请提醒对方暂停短信拦截", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
