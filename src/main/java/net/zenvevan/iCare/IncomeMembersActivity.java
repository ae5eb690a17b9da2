/*
 * Lists the members returned by the "get_income_members" request page by page, lets the user
 * invite a doctor or resend an invitation, and offers log-off to one user type. onCreate builds an
 * empty adapter and asks for the first 20 members. When the reported total exceeds that first
 * page, an EndlessScrollListener is attached, and its loadNextPage asks for up to 10 more starting
 * at the loaded count. Each later page is appended through the same loadMembers callback.
 * totalCount is shared by the callback and the listener and is overwritten by every response.
 */
package net.zenvevan.iCare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvevan.iCare.common.Member;
import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.EndlessScrollListener;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

public class IncomeMembersActivity extends AppCompatActivity {
    private ListView memberList;
    IncomeMemberAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private EndlessScrollListener scrollListener;
    /**
     * Holds the server's "total" from the latest response; loadNextPage compares the loaded count
     * against it.
     */
    int totalCount = 0;

    private void startInviteDoctor() {
        // Request code 10 is the one onActivityResult checks to pick up the invited doctor.
        startActivityForResult(new Intent(this, InviteDoctorActivity.class), 10);
    }
    
    private Member parseMember(JSONObject memberObject) throws JSONException{
    	return new Member(
				memberObject.getInt("doctor_id"),
				memberObject.getString("name"),
				memberObject.getInt("status"));
    }

    /**
     * The password is always removed and user_name only when keepLoginName is false; commit writes
     * synchronously before returning.
     */
    public void clearCredentials(boolean keepLoginName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Editor editor = prefs.edit();
        if (!keepLoginName) {
            editor.remove("user_name");
        }
        editor.remove("password");
        editor.commit();
    }
    
    /**
     * new Handler() binds to the calling thread's looper, so this must be called from a looper
     * thread such as the UI thread.
     */
    public void stopRefreshing() {    	
    	// Delay of 5 second, to show the indicator.
    	new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	refreshLayout.setRefreshing(false);
            }
    	}, 5000);      
   }    
    
    public void addMembers(final JSONArray memberArray) {
    	Vector<Member>memberVec = new Vector<Member>();
    	// Every entry is parsed before anything reaches the adapter, so a malformed entry drops
    	// the whole page.
    	try {
    		for (int i = 0; i < memberArray.length(); ++i) {
    			JSONObject memberObject = memberArray.getJSONObject(i);
    			memberVec.add(parseMember(memberObject));
    		}
    		adapter.addAll(memberVec);
    	} catch(JSONException e) {
    		Log.e("IncomeMembers", e.toString());
    	}
    }
    
    public void loadMembers(final int start, final int limit) {    	   	
    	   RequestParams param = new RequestParams("doctor", "get_income_members");
    	   param.putString("start", String.valueOf(start));
    	   param.putString("limit", String.valueOf(limit));
    	   // Only the request at offset 0 can install the scroll listener; later pages take the
    	   // append branch.
    	   final boolean first = start == 0;
    	   
        	ApiCallback.sendRequest(this, param, null, new ApiCallback() {
                @Override
				public void onSuccess(JSONObject content) throws JSONException {
            		// Every page refreshes totalCount, so a total that changes between requests
            		// moves the point where paging stops.
            		totalCount = content.getInt("total");
            		// A total of zero or less shows the warning text and adds no rows.
            		if(totalCount > 0) {
	            		JSONArray array = content.getJSONArray("data");
	            		if(first) {
	            			addMembers(array);
	        				// With a total of 25 and a first page of 20 entries, 25 > 20 and the
	        				// listener is attached. With a total of 15 and 15 entries, no listener
	        				// is set and no further page is requested.
	        				if(totalCount > array.length()) {
	        					Log.d("IncomeMembers", "Set scroll listener");
	        					scrollListener = new EndlessScrollListener() {
	        						@Override
	        						public boolean loadNextPage(int page, int loaded) {
	        							Log.d("IncomeMembers", "total="+totalCount+",current="+loaded);
	        							// With totalCount 35, 30 loaded requests 5 from offset 30 and
	        							// 20 loaded requests 10 from offset 20.
	        							if(loaded < totalCount) {                                               
		        							int rem = totalCount - loaded;
		        							// Caps each later request at 10, so a remainder below
		        							// 10 asks for exactly what is left.
		        							int pageSize = (rem > 10)?10:rem;							
		        							loadMembers(loaded, pageSize);
		        							return true;
	        							} else {
	        								// Once everything is loaded the listener detaches
	        								// itself, and returning false reports that no page was
	        								// requested.
	        								memberList.setOnScrollListener(null);
	        								Log.d("IncomeMembers", "Unset scroll listener");
	        								return false;
	        							}
	        						}
	        					};
	        					memberList.setOnScrollListener(scrollListener);        			
	            				scrollListener.setPreviousTotal(array.length());  	            					            			     					
	        				}
	            		 } else {	          
		            		  Vector<Member>members = new Vector<Member>();
		            		  // Parse errors on later pages are swallowed, so entries read before
		            		  // the bad one are still appended. On the first page, addMembers
		            		  // drops the whole page instead.
		            		  try {
		            			  for (int i = 0; i < array.length(); ++i) {
		            				  JSONObject memberObject = array.getJSONObject(i);
		            				  members.add(parseMember(memberObject));
		            			}
		            		} catch (JSONException e) {     
		            		}
		            		// Append the data to the adapter
		                    if (members.size() > 0)  
		                    {
		                    	adapter.addAll(members);
		                    }
		                    // Notify the listview of datachange.
		                    memberList.invalidate();	 
	            		 }
            		} else {
            			findViewById(R.id.warningText).setVisibility(View.VISIBLE);
            		}
                }
            });
    }
    
    public void logoff(View view) {
    	clearCredentials(true);
        
        // Relaunches the app's own launch activity with FLAG_ACTIVITY_CLEAR_TOP and finishes this
        // screen; clearCredentials(true) has kept user_name.
        Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);
        finish();    	
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if(requestCode == 10) {
    		// resultCode is not checked, so any result that carries a data Intent adds a row.
    		if(data == null) {
    			return;
    		}
    		int doctorId = data.getIntExtra("doctorId", 0);
    		// The new row always gets status 0, and gets doctor id 0 when the doctorId extra is
    		// missing.
    		Member member = new Member(doctorId, data.getStringExtra("name"), 0);
    		adapter.insert(member, 0);
    		// Hides the empty-list warning that loadMembers shows when the total is zero.
    		findViewById(R.id.warningText).setVisibility(View.GONE);
    		adapter.notifyDataSetChanged();
   		}
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
        	Log.d(getLocalClassName(), "restarted, exiting");
        	Utils.restartApp(this);
        	return;
        }
        
        setContentView(R.layout.activity_income_members);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // Type 31 users get no up arrow. Type 30 users also get the sub-distributor title.
        if (MainActivity.userType != 31) {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);
            if(MainActivity.userType == 30) {
            	setTitle(R.string.subDistributor); 
            }            	
        }        	

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
				public void onRefresh() {
                    // Pull-to-refresh does not reload the list; it only schedules the spinner to
                    // be hidden after five seconds.
                    stopRefreshing();                                              
                }
            }); 

            refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
    	        	        
	        memberList = (ListView) findViewById(R.id.memberList);
	        
	        Vector<Member>members = new Vector<Member>();
	        adapter = new IncomeMemberAdapter(this, members);
	        memberList.setAdapter(adapter);      
        
        // The first page asks for 20 entries; later pages requested by the scroll listener are
        // capped at 10.
        loadMembers(0, 20);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_income_member, menu);
        // The log-out item is shown only to type 31 users, the same type for which onCreate hides
        // the up arrow.
        if (MainActivity.userType!=31)
        {
        	menu.findItem(R.id.logOut).setVisible(false);  
        }       
                
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
	        case R.id.addGrpMember:
	            startInviteDoctor();
	            return true;
		    case R.id.logOut:
		        logoff(null);
		        return true;
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	        	break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void onSendAgain(View view) {
    	// The tapped view's tag must hold that row's Member, and its doctor id is sent as a
    	// string.
    	Member member = (Member)view.getTag();
    	
 	    RequestParams param = new RequestParams("login", "invite_doctor");
	    param.putString("doctorId", String.valueOf(member.getDoctorId()));
	    ApiCallback.sendRequest(this, param, null, new ApiCallback() {
	    	@Override
			public void onSuccess(JSONObject content) {
	    		// The toast is shown only from onSuccess.
	    		Toast.makeText(IncomeMembersActivity.this, 
	    			"邀请已重发，请提醒对方暂停短信拦截", Toast.LENGTH_SHORT).show();
	    	}
	    });
    }
}
