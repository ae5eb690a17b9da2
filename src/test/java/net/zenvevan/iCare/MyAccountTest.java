/*
 * Tests cover the doctor's own account screens: editing details, changing the password, changing
 * the login phone with an SMS code, the shared card page and About. Most of them log in, open a
 * screen from the home drawer, start an editor for result and pass the editor's outcome back
 * through MoneyTest.giveBack. Each change is then checked on the account screen and again where it
 * is stored, either in the default shared preferences or on the server through a fresh screen or a
 * new login. The card test gives the WebView a frame by reflection so the share buttons have a
 * laid-out view to capture.
 */
package net.zenvevan.iCare;

import static net.zenvevan.iCare.MoneyTest.giveBack;
import static net.zenvevan.iCare.MoneyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Jobs 33-34: my account, password, login phone, my card, About. */
public class MyAccountTest extends BackendTest {

    /** Logs the doctor in and opens a screen from the home screen's drawer. */
    private static <T extends Activity> T fromDrawer(int item, Class<T> type) throws Exception {
        // The home intent from logIn opens MainActivity; tapping the drawer item starts the wanted
        // screen, which nextStarted returns.
        MainActivity main = start(MainActivity.class, logIn(DOCTOR, PASSWORD));
        main.findViewById(item).performClick();
        return start(type, nextStarted());
    }

    /**
     * The app keeps the login name and password in the default preferences, under the keys
     * "user_name" and "password" read below.
     */
    private static SharedPreferences prefs(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    }

    @Test
    public void myAccountShowsAndEditsTheDetails() throws Exception {
        MyAccountActivity account = fromDrawer(R.id.my_account_action, MyAccountActivity.class);
        waitFor(() -> text(account, R.id.hospital).equals("北京协和医院"));
        assertTrue(texts(account.getWindow().getDecorView()).contains(
                DOCTOR + "\n修改\n姓名\n张明\n性别\n男\n"));
        assertEquals("北京", text(account, R.id.city));

        menu(account, R.id.modify_menu);
        IntentForResult edit = shadowOf(account).getNextStartedActivityForResult();
        MyInfoEditActivity form = start(MyInfoEditActivity.class, edit.intent);
        Spinner province = form.findViewById(R.id.province), city = form.findViewById(R.id.city);
        View save = form.findViewById(R.id.saveButton);
        // A selected city means the cities of the starting province have loaded, so the form is
        // ready to edit.
        waitFor(() -> city.getSelectedItem() != null);
        type(form, R.id.hospital, "北京医院");
        // Saving right after picking another province, before its cities have come, sends nothing.
        province.setSelection(6, false);
        new Handler(Looper.getMainLooper()).post(save::performClick);
        // Once the three cities of the new province have come, saving goes through, and the
        // account screen then shows a city from that province.
        waitFor(() -> city.getCount() == 3);
        save.performClick();
        giveBack(account, edit, form);
        assertEquals("北京医院", text(account, R.id.hospital));
        assertEquals("张明", text(account, R.id.name));
        assertEquals("广州", text(account, R.id.city));
        // The server holds the change.
        MyAccountActivity again = start(MyAccountActivity.class, account.getIntent());
        waitFor(() -> text(again, R.id.hospital).equals("北京医院"));
    }

    @Test
    public void passwordChangeNeedsSixCharactersAndTheOldPassword() throws Exception {
        MyAccountActivity account = fromDrawer(R.id.my_account_action, MyAccountActivity.class);
        click(account.getWindow().getDecorView(), "修改密码");
        IntentForResult change = shadowOf(account).getNextStartedActivityForResult();
        ChangePwActivity form = start(ChangePwActivity.class, change.intent);
        View root = form.getWindow().getDecorView();
        type(form, R.id.oldPassword, PASSWORD);
        // Five characters fail the six-character minimum on the device, so the toast appears
        // without waiting.
        type(form, R.id.newPassword, "65432");
        click(root, "确定");
        assertEquals("密码至少6个字", ShadowToast.getTextOfLatestToast());
        // A wrong old password reaches the server, whose rejection leaves the form open.
        type(form, R.id.oldPassword, "654321");
        type(form, R.id.newPassword, "654321");
        click(root, "确定");
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());

        type(form, R.id.oldPassword, PASSWORD);
        click(root, "确定");
        giveBack(account, change, form);
        assertEquals("654321", prefs(account).getString("password", ""));
        // The server takes the new password.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals(MainActivity.class.getName(), logIn(DOCTOR, "654321").getComponent().getClassName());
    }

    @Test
    public void loginPhoneChangesOnlyWithTheSmsCode() throws Exception {
        MyAccountActivity account = fromDrawer(R.id.my_account_action, MyAccountActivity.class);
        // Several rows have a modify button, so the click is limited to the phone number's row.
        View phoneRow = (View) account.findViewById(R.id.phone_number).getParent();
        click(phoneRow, "修改");
        IntentForResult change = shadowOf(account).getNextStartedActivityForResult();
        ChangeLoginActivity form = start(ChangeLoginActivity.class, change.intent);
        View root = form.getWindow().getDecorView();
        // A ten-digit number is refused before any code is requested.
        type(form, R.id.loginId, "1380000009");
        click(root, "获取验证码");
        assertEquals("非法手机号，请重新正确填写", ShadowToast.getTextOfLatestToast());
        String phone = "13800000099";
        type(form, R.id.loginId, phone);
        click(root, "获取验证码");
        waitFor(() -> "验证码已发送，请注意查看短信".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code is refused by the server, and the login phone stays unchanged.
        type(form, R.id.confirmationNum, "1234567");
        click(root, "确定");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // Leaving now keeps the login phone.
        form.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        giveBack(account, change, form);
        assertEquals(DOCTOR, text(account, R.id.phone_number));
        assertEquals(DOCTOR, prefs(account).getString("user_name", ""));

        click(phoneRow, "修改");
        change = shadowOf(account).getNextStartedActivityForResult();
        form = start(ChangeLoginActivity.class, change.intent);
        type(form, R.id.loginId, phone);
        // The backend records the code it sent to this number, so the right code is typed and the
        // change goes through.
        type(form, R.id.confirmationNum, backend.lastSmsCode(phone));
        click(form.getWindow().getDecorView(), "确定");
        giveBack(account, change, form);
        assertEquals(phone, text(account, R.id.phone_number));
        assertEquals(phone, prefs(account).getString("user_name", ""));
    }

    @Test
    public void myCardSharesAndAboutShowsTheAgreement() throws Exception {
        MainActivity main = start(MainActivity.class, logIn(DOCTOR, PASSWORD));
        main.findViewById(R.id.my_card_action).performClick();
        MyCardActivity card = start(MyCardActivity.class, nextStarted());
        WebView page = card.findViewById(R.id.cardWebView);
        assertEquals("http://clinic.example/php/pages/clinic_doctor/doctor_info.php?doctor_id=1",
                shadowOf(page).getLastLoadedUrl());
        // Sharing captures the card for WeChat (not on the device). Robolectric's WebView keeps no
        // frame from layout; it gets the size it is laid out to, as on a device.
        waitFor(() -> page.getMeasuredHeight() > 0);
        Field right = View.class.getDeclaredField("mRight"), bottom = View.class.getDeclaredField("mBottom");
        right.setAccessible(true);
        bottom.setAccessible(true);
        right.setInt(page, ((View) page.getParent()).getWidth());
        bottom.setInt(page, page.getMeasuredHeight());
        click(card.getWindow().getDecorView(), "发送给朋友");
        click(card.getWindow().getDecorView(), "分享到朋友圈");
        // Neither share tap closes the card screen.
        assertFalse(card.isFinishing());

        main.findViewById(R.id.about_action).performClick();
        AboutActivity about = start(AboutActivity.class, nextStarted());
        // About loads the agreement page into its WebView and shows the site address and privacy
        // agreement line.
        assertEquals("http://care-portal.example/php/pages/agreement/agree_d.php",
                shadowOf((WebView) about.findViewById(R.id.agreement)).getLastLoadedUrl());
        assertEquals("[我好了]网址: http://www.care-portal.example\n了解[我好了]《隐私协议》\n",
                texts(about.getWindow().getDecorView()));
    }
}
