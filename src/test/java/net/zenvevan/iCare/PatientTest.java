/*
 * Drives the doctor's patient screens under Robolectric against the backend that BackendTest
 * serves. Each test logs in, reaches a screen from a home drawer item, waits for its list to load,
 * then taps rows, buttons or menu items and checks what the server sends back. ServiceTest imports
 * the static helpers open, row and tap. A click only records the intent it starts. The test must
 * take that intent with nextStarted and build the screen with start before the next click, or
 * intents would be matched to the wrong screens.
 */
package net.zenvevan.iCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 24-26: my patients, trial applications, my services and customer invites. */
public class PatientTest extends BackendTest {
    /** Logs in, taps a drawer item of the home screen and builds the screen the app starts. */
    static <T extends Activity> T open(int drawerItem, Class<T> type) throws Exception {
        // Logging in yields the home screen's intent. The drawer click records the next intent,
        // and the assertion checks that it names the requested screen before start builds it.
        MainActivity main = start(MainActivity.class, logIn(DOCTOR, PASSWORD));
        main.findViewById(drawerItem).performClick();
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /**
     * Asks the adapter for a new view with no recycled one. The row then reflects the adapter's
     * current data even when it is off screen or the list was never laid out.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a button of a list row. */
    static void tap(ListView list, int position, int button) {
        View view = row(list, position).findViewById(button);
        // Checking visibility first makes a tap on a button that the row's state hides fail the
        // test, rather than clicking a view the user could not reach.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    @Test
    public void patientsPageToDetailDataAndChat() throws Exception {
        MyPatientsActivity patients = open(R.id.my_patients_action, MyPatientsActivity.class);
        final ListView list = patients.findViewById(R.id.memberList);
        // The first page holds 20 rows. Selecting the last one makes the list fetch the next page,
        // which brings the total to 23 here.
        waitFor(() -> list.getAdapter() != null && list.getCount() == 20);
        list.setSelection(19);
        waitFor(() -> list.getCount() == 23);
        assertTrue(texts(row(list, 22)).contains("郑浩"));

        // Clicking position 5 opens the detail screen of the member whose id, 6, the later intents
        // carry.
        list.performItemClick(row(list, 5), 5, 5);
        final PatientDetailActivity detail = start(PatientDetailActivity.class, nextStarted());
        // 杨磊 has no age on file.
        waitFor(() -> texts(detail.getWindow().getDecorView()).contains(
                "杨磊\n手机号\n13900000006\n性别\n女\n年龄\n未知\n地区\n武汉\n身高(cm)\n168\n体重(kg)\n80\n"));

        // Each menu action only starts an intent. The extras hold the member id and name, and for
        // the chat also the icon index and a positive task id.
        menu(detail, R.id.patientInfo);
        Intent data = nextStarted();
        assertEquals(DataDisplayActivity.class.getName() + " 6 杨磊", data.getComponent().getClassName() + " "
                + data.getIntExtra("memberId", 0) + " " + data.getStringExtra("memberName"));
        menu(detail, R.id.patientInteraction);
        Intent chat = nextStarted();
        assertEquals(MessageActivity.class.getName() + " 6 杨磊 6", chat.getComponent().getClassName() + " "
                + chat.getIntExtra("memberId", 0) + " " + chat.getStringExtra("memberName") + " " + chat.getIntExtra("iconIdx", 0));
        assertTrue(chat.getIntExtra("taskId", 0) > 0);
    }

    @Test
    public void trialsAcceptRejectRevoke() throws Exception {
        final PatientTrialActivity trials = open(R.id.trial_action, PatientTrialActivity.class);
        // A second screen built from the same intent loads the list before any change. It
        // therefore keeps rows that the first screen changes later.
        PatientTrialActivity stale = start(PatientTrialActivity.class, trials.getIntent());
        final ListView list = trials.findViewById(R.id.memberList);
        final ListView staleList = stale.findViewById(R.id.memberList);
        final String inTrial = trials.getString(R.string.in_trial);
        // Waiting for the stale screen's adapter too makes sure both lists came from the server
        // before the first change.
        waitFor(() -> list.getAdapter() != null && list.getCount() == 20 && staleList.getAdapter() != null);
        // Accepting keeps the row but shows it as in trial with today's date. Rejecting and
        // revoking each remove a row, so the count drops from 20 to 19 and then to 18.
        tap(list, 1, R.id.acceptButton);
        waitFor(() -> texts(row(list, 1)).contains(inTrial));
        assertTrue(texts(row(list, 1)).contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        tap(list, 2, R.id.rejectButton);
        waitFor(() -> list.getCount() == 19);
        tap(list, 0, R.id.revokeButton);
        waitFor(() -> list.getCount() == 18);

        // A screen opened before can no longer reject 周丽: it says so and keeps the row.
        final String error = trials.getString(R.string.inputError);
        // Position 1 of the stale list is the row the first screen already accepted. The app
        // reports the server's refusal with the inputError toast and leaves all 20 rows.
        tap(staleList, 1, R.id.rejectButton);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20, staleList.getCount());

        // Opened anew: 周丽 is first and in trial, then 徐娟.
        PatientTrialActivity again = start(PatientTrialActivity.class, trials.getIntent());
        final ListView list2 = again.findViewById(R.id.memberList);
        waitFor(() -> list2.getAdapter() != null);
        // The pattern allows any number of lines between the name and the in-trial label, so the
        // check does not depend on which other fields the row shows.
        assertTrue(texts(row(list2, 0)).matches("周丽\n(.*\n)*" + inTrial + "\n(.*\n)*"));
        assertTrue(texts(row(list2, 1)).startsWith("徐娟\n"));
    }

    @Test
    public void servicesToInvitedPatientsInviteWithIcon() throws Exception {
        MyServiceActivity services = open(R.id.my_service_action, MyServiceActivity.class);
        final ListView list = services.findViewById(R.id.memberList);
        waitFor(() -> list.getAdapter() != null && list.getCount() == 20);
        assertTrue(texts(row(list, 0)).contains("王芳"));

        // The expand menu opens the invited list, which must have its 20 names before the invite
        // action is used.
        menu(services, R.id.expand_menu);
        InvitedPatientActivity invited = start(InvitedPatientActivity.class, nextStarted());
        final ListView names = invited.findViewById(R.id.invitedList);
        waitFor(() -> names.getCount() == 20);
        menu(invited, R.id.invite_customer_action);
        Intent createIntent = nextStarted();
        // createIntent is kept so the create screen's result can later be delivered to the invited
        // list as if it had come back from that screen.
        final CreateCustomerInviteActivity create = start(CreateCustomerInviteActivity.class, createIntent);

        create.findViewById(R.id.headIcon).performClick();
        Intent chooseIntent = nextStarted();
        IconChoiceActivity chooser = start(IconChoiceActivity.class, chooseIntent);
        ListView icons = chooser.findViewById(R.id.listView);
        // Choosing position 3 sets the chooser's result. receiveResult hands it to the create
        // screen, which then shows head203 and later saves icon index 3.
        icons.performItemClick(row(icons, 3), 3, 3);
        shadowOf(create).receiveResult(chooseIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ImageView head = create.findViewById(R.id.headIcon);
        assertEquals(R.mipmap.head203, shadowOf(head.getDrawable()).getCreatedFromResId());

        type(create, R.id.member_name, "马新");
        type(create, R.id.phone, "13600000099");
        type(create, R.id.member_age, "40");
        create.findViewById(R.id.male_radio).performClick();
        // Valid fields make the screen finish. The new name appears first only after its result
        // reaches the invited list, raising the count from 20 to 21.
        click(create.getWindow().getDecorView(), "保存");
        waitFor(create::isFinishing);
        shadowOf(invited).receiveResult(createIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        assertEquals("马新", names.getItemAtPosition(0));
        assertEquals(21, names.getCount());

        // The server holds what was entered, the icon too (asked through the app's client).
        final JSONObject[] got = new JSONObject[1];
        // The request goes through the app's own client and session. The one-element array lets
        // the callback pass the first invite back to the polling wait.
        ApiCallback.sendRequest(invited, new RequestParams("member", "get_customer_invites"), null, new ApiCallback() {
            public void onSuccess(JSONObject response) throws JSONException {
                got[0] = response.getJSONArray("data").getJSONObject(0);
            }
        });
        waitFor(() -> got[0] != null);
        // is_male is 1 because the male radio was clicked, and icon_idx is 3 because the fourth
        // icon was chosen.
        assertEquals("马新 13600000099 40 1 3", got[0].getString("name") + " " + got[0].getString("login_id") + " "
                + got[0].getInt("age") + " " + got[0].getInt("is_male") + " " + got[0].getInt("icon_idx"));
    }

    @Test
    public void customerInviteNeedsNameValidPhoneAndNewCustomer() throws Exception {
        // Logging in only creates the session. The create screen is started directly, with no
        // invited list waiting for its result.
        logIn(DOCTOR, PASSWORD);
        final CreateCustomerInviteActivity create = start(CreateCustomerInviteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateCustomerInviteActivity.class));
        View form = create.getWindow().getDecorView();
        // An empty name is reported even though the phone is valid. Next, an 11-character number
        // starting with 0 is refused with the 11-digit message.
        type(create, R.id.phone, "13600000099");
        click(form, "保存");
        assertEquals("姓名必填！", ShadowToast.getTextOfLatestToast());
        type(create, R.id.member_name, "马新");
        type(create, R.id.phone, "01360000009");
        click(form, "保存");
        assertEquals("手机号必需11位！", ShadowToast.getTextOfLatestToast());
        // This phone passes the local checks. The refusal therefore comes from the server and
        // needs a wait, and the screen stays open.
        type(create, R.id.phone, "13600000001");
        click(form, "保存");
        waitFor(() -> create.getString(R.string.dup_invite).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(create.isFinishing());
    }
}
