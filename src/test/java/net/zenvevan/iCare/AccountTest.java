/*
 * Robolectric tests that drive the real activities against a served backend. Helpers launch
 * SplashActivity with chosen saved credentials, check which screen was started next, and hand a
 * child's result back to its parent by hand. Other helpers click views and wait for toasts and
 * dialogs. Each test follows one account flow from launch: forced and optional upgrade, login
 * retries, relogin after a lost session, registration, password reset, the agreement, the first
 * profile, and logging off by user type.
 */
package net.zenvevan.iCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start and account (jobs 1-6) and the login, session and SMS code rules they rest on. */
public class AccountTest extends BackendTest {
    /**
     * Compared whole against the latest toast by toast(String).
     */
    static final String SENT = "验证码已发送，请注意查看短信";


    /** Launches the app with these saved credentials (none if phone is null). */
    static SplashActivity splash(String phone, String password) {
        // clear() drops whatever an earlier test saved, so a null phone really starts with no
        // credentials.
        SharedPreferences.Editor prefs = prefs().edit().clear();
        if (phone != null) {
            prefs.putString("user_name", phone).putString("password", password);
        }
        prefs.commit();
        // setup() takes the activity through create, start and resume, so SplashActivity begins
        // its checks at once.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The next screen started, which must be of this type. */
    static Intent next(Class<?> type) throws Exception {
        // Fails with both class names when a different screen was started.
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands the result that the child set back to the screen that started it. */
    static void back(Activity parent, Intent request, Activity child) throws Exception {
        // The result is read only once the child is finishing, after it has set it. Robolectric
        // does not deliver results to the parent on its own, so receiveResult does it here.
        waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void click(Activity screen, int id) {
        // performClick runs the view's listener directly on the test thread.
        screen.findViewById(id).performClick();
    }

    static void click(Activity screen, String text) {
        // Searches the whole window from the decor view, for controls that are found only by their
        // label.
        click(screen.getWindow().getDecorView(), text);
    }

    static void toast(int id) throws Exception {
        toast(RuntimeEnvironment.getApplication().getString(id));
    }

    static void toast(String text) throws Exception {
        // Resetting after the match keeps the next toast call from matching this same toast again.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Waits for a new dialog and returns its message. */
    static String dialog() throws Exception {
        // Relies on press() having reset the shadow, so only a dialog shown after that counts.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reset comes before the click, so a dialog that the click opens becomes the latest one
        // and dialog() waits for it instead of returning this one.
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
    }

    @Test
    public void forcedUpgradeInstallsTheDownloadThroughFileProvider() throws Exception {
        JSONObject data = data();
        // Raising lowest to match latest turns the offer into a forced upgrade, whose negative
        // button is exit instead of a put-off.
        data.getJSONObject("version").put("lowest", 37).put("latest", 37);
        serve(data);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // The FileProvider has to be registered, or the install intent's content address cannot be
        // queried below.
        Robolectric.setupContentProvider(FileProvider.class);
        SplashActivity splash = splash(DOCTOR, PASSWORD);
        assertEquals(splash.getString(R.string.must_upgrade), dialog());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.exit), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Accepting starts the install path, which first asks for the storage write permission.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(splash).getLastRequestedPermission() != null);
        // Refused once, the offer comes back and install asks again.
        ShadowActivity.PermissionsRequest refused = shadowOf(splash).getLastRequestedPermission();
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        splash.onRequestPermissionsResult(11, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(splash.getString(R.string.must_upgrade), dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        // A request object different from the refused one proves that a second permission request
        // was made.
        waitFor(() -> shadowOf(splash).getLastRequestedPermission() != refused);
        splash.onRequestPermissionsResult(11, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The system's DownloadManager fetches the file to where the app asked, then announces it.
        DownloadManager.Request request = shadowOf((DownloadManager) splash.getSystemService(Activity.DOWNLOAD_SERVICE))
                .getRequest(splash.downloadId);
        // Robolectric's DownloadManager only records the request, so the test copies the file from
        // the requested URL to the requested destination itself.
        File apk = new File(shadowOf(request).getDestination().getPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath());
        }
        // The completion broadcast carries splash.downloadId, so the app recognises it as its own
        // download and starts the installer.
        splash.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, splash.downloadId));
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer must be granted read access to the content address, or it cannot open the
        // file.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer finds the downloaded file behind the content address.
        try (Cursor file = splash.getContentResolver().query(install.getData(), null, null, null, null)) {
            // Checking apk.length() > 0 keeps two empty sizes from passing the comparison below.
            assertTrue(file.moveToFirst() && apk.length() > 0);
            assertEquals(apk.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Once the installer is launched, the splash closes.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void optionalUpgradeIsPutOffAndNetworkErrorIsRetried() throws Exception {
        JSONObject data = data();
        // Only latest is raised, so the upgrade is optional and can be put off.
        data.getJSONObject("version").put("latest", 37);
        serve(data);
        // The server address is saved so that it can be restored before the retry.
        String server = System.getProperty("icare.server");
        SplashActivity splash = splash(null, null);
        assertEquals(splash.getString(R.string.upgrade_choice), dialog());
        press(DialogInterface.BUTTON_NEGATIVE);
        next(LoginActivity.class);

        // Port 1 on localhost refuses connections, so the login call fails as a network error.
        System.setProperty("icare.server", "http://127.0.0.1:1/php/");
        splash(DOCTOR, PASSWORD);
        assertEquals(splash.getString(R.string.system_problem), dialog());
        // The address is restored before the retry is pressed, so the retry reaches the server and
        // shows the upgrade choice again.
        System.setProperty("icare.server", server);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(splash.getString(R.string.upgrade_choice), dialog());
    }

    @Test
    public void logInOnLoginActivityAfterRefusals() throws Exception {
        // A wrong saved password: the server's error, then LoginActivity with the phone filled in.
        SplashActivity splash = splash(DOCTOR, "654321");
        toast(R.string.error_invalid_password);
        Intent request = next(LoginActivity.class);
        // LoginActivity is built from the very intent the splash sent, so its extras prefill the
        // phone.
        LoginActivity login = start(LoginActivity.class, request);
        assertEquals(DOCTOR, ((EditText) login.findViewById(R.id.loginId)).getText().toString());
        type(login, R.id.password, "000000");
        click(login, R.id.loginButton);
        toast(R.string.error_invalid_password);
        // A known phone whose user type does not belong to this app is refused with wrong_app.
        type(login, R.id.loginId, "13900000001");
        click(login, R.id.loginButton);
        toast(R.string.wrong_app);
        type(login, R.id.loginId, DOCTOR);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.loginButton);
        // The finished login's RESULT_OK goes back to the splash, which then opens the home
        // screen.
        back(splash, request, login);
        next(MainActivity.class);
        // The successful login overwrote the wrong password saved at the start.
        assertEquals(PASSWORD, prefs().getString("password", null));
    }

    @Test
    public void callWithoutSessionLogsInAgainAndGoesOn() throws Exception {
        Intent account = new Intent(RuntimeEnvironment.getApplication(), MyAccountActivity.class);
        // Without a login there is no session, so the account screen's call opens LoginActivity
        // with relogin set.
        start(MyAccountActivity.class, account);
        Intent relogin = next(LoginActivity.class);
        assertTrue(relogin.getBooleanExtra("relogin", false));
        // The income screen's two calls ask for it twice, and Android shows it once: it is single-top.
        start(MoneyActivity.class, new Intent(RuntimeEnvironment.getApplication(), MoneyActivity.class));
        next(LoginActivity.class);
        next(LoginActivity.class);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
                RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(relogin.getComponent(), 0).launchMode);
        LoginActivity login = start(LoginActivity.class, relogin);
        type(login, R.id.loginId, DOCTOR);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.loginButton);
        // With relogin the screen only finishes; nothing is handed back to the parent.
        waitFor(login::isFinishing);
        MyAccountActivity again = start(MyAccountActivity.class, account);
        // Reopened after the login, the account screen loads the profile name.
        waitFor(() -> texts(again.getWindow().getDecorView()).contains("张明"));
    }

    @Test
    public void registerWithSmsCode() throws Exception {
        SplashActivity splash = splash(null, null);
        Intent loginRequest = next(LoginActivity.class);
        LoginActivity login = start(LoginActivity.class, loginRequest);
        click(login, R.id.registerButton);
        Intent request = next(RegisterActivity.class);
        RegisterActivity register = start(RegisterActivity.class, request);
        View send = register.findViewById(R.id.getConfirmationNum);
        type(register, R.id.loginId, DOCTOR);
        send.performClick();
        // The send button is disabled while its request runs and enabled again once the request is
        // refused.
        assertFalse(send.isEnabled());
        toast(R.string.registration_failed_bound);
        assertTrue(send.isEnabled());

        String phone = "13800000099";
        type(register, R.id.loginId, phone);
        send.performClick();
        toast(SENT);
        type(register, R.id.password, "12345");
        // The backend records each code it sends, so the test types the real one.
        type(register, R.id.confirmationNum, backend.lastSmsCode(phone));
        click(register, R.id.saveButton);
        // The five-letter password is refused even with the correct code.
        toast("密码至少6个字");
        type(register, R.id.password, "abcdef");
        // A wrong code with a valid password is refused by the server.
        type(register, R.id.confirmationNum, "0");
        click(register, R.id.saveButton);
        toast(R.string.registration_failed_code);
        type(register, R.id.confirmationNum, backend.lastSmsCode(phone));
        click(register, R.id.saveButton);
        // Back on LoginActivity the new account logs in at once; a new user must agree first.
        back(login, request, register);
        // Registration hands the credentials to LoginActivity, which logs in and reports
        // needAgreement to the splash.
        back(splash, loginRequest, login);
        next(AgreementActivity.class);
    }

    @Test
    public void resetForgottenPasswordWithSmsCode() throws Exception {
        // An empty saved password sends the splash straight to LoginActivity with the phone filled
        // in.
        SplashActivity splash = splash(DOCTOR, "");
        Intent loginRequest = next(LoginActivity.class);
        LoginActivity login = start(LoginActivity.class, loginRequest);
        click(login, R.id.resetPasswordButton);
        Intent request = next(ResetPasswordActivity.class);
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, request);
        type(reset, R.id.loginId, "13800000098");
        click(reset, "获取验证码");
        toast(R.string.userNotExist);
        type(reset, R.id.loginId, DOCTOR);
        click(reset, "获取验证码");
        toast(SENT);
        String code = backend.lastSmsCode(DOCTOR);
        // A second request right away is refused with wait_for_60s, and the asserted code stays
        // the same.
        click(reset, "获取验证码");
        toast(R.string.wait_for_60s);
        assertEquals(code, backend.lastSmsCode(DOCTOR));

        type(reset, R.id.password, "abcdef");
        type(reset, R.id.confirmationNum, "0");
        click(reset, "重置密码");
        toast(R.string.invalid_confirmation);
        type(reset, R.id.confirmationNum, code);
        click(reset, "重置密码");
        // Reset hands back the new password, LoginActivity logs in with it, and the splash opens
        // the home screen.
        back(login, request, reset);
        back(splash, loginRequest, login);
        next(MainActivity.class);
        // The new password is the one saved for the next launch.
        assertEquals("abcdef", prefs().getString("password", null));
    }

    @Test
    public void userAgreementAfterFirstLogin() throws Exception {
        // A doctor from the served data who has not yet agreed.
        String newDoctor = "13800000002";
        SplashActivity splash = splash(newDoctor, PASSWORD);
        Intent request = next(AgreementActivity.class);
        AgreementActivity agreement = start(AgreementActivity.class, request);
        // Choosing disagree and submitting makes the splash clear the saved password and close.
        click(agreement, "不同意");
        click(agreement, "提交");
        back(splash, request, agreement);
        assertEquals("", prefs().getString("password", ""));
        assertTrue(splash.isFinishing());

        splash = splash(newDoctor, PASSWORD);
        request = next(AgreementActivity.class);
        agreement = start(AgreementActivity.class, request);
        // Submitting with the default choice agrees, and the empty profile then leads to
        // MyInfoEditActivity.
        click(agreement, "提交");
        back(splash, request, agreement);
        next(MyInfoEditActivity.class);
        // The server holds the agreement: the next start skips it.
        splash(newDoctor, PASSWORD);
        next(MyInfoEditActivity.class);
    }

    @Test
    public void firstInformationThenHome() throws Exception {
        JSONObject data = data();
        data.getJSONObject("users").getJSONArray("rows").getJSONArray(1).put(18, 0);
        serve(data);
        SplashActivity splash = splash("13800000002", PASSWORD);
        Intent request = next(MyInfoEditActivity.class);
        MyInfoEditActivity edit = start(MyInfoEditActivity.class, request);
        click(edit, R.id.saveButton);
        toast(R.string.name_is_empty);
        type(edit, R.id.name, "赵新");
        Spinner province = edit.findViewById(R.id.province), city = edit.findViewById(R.id.city);
        // The city spinner fills in later: the test waits for one entry before choosing a province
        // and for three after choosing one.
        waitFor(() -> city.getCount() == 1);
        province.setSelection(6, false);
        waitFor(() -> city.getCount() == 3);
        city.setSelection(1);
        // The icon opens a picker; its result is a 240 by 240 PNG file returned with RESULT_OK.
        click(edit, R.id.icon);
        Intent picker = nextStarted();
        File photo = new File(files, "photo.png");
        ImageIO.write(new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // With name, city and icon set, saving succeeds and the splash moves on to the home
        // screen.
        click(edit, R.id.saveButton);
        back(splash, request, edit);
        next(MainActivity.class);

        MyAccountActivity account = start(MyAccountActivity.class, new Intent(edit, MyAccountActivity.class));
        waitFor(() -> texts(account.getWindow().getDecorView()).contains("赵新\n"));
        assertTrue(texts(account.getWindow().getDecorView()).contains("深圳"));
        // The uploaded icon replaced headIconUrl.
        assertTrue(MainActivity.headIconUrl.contains("/img/doctor2-"));
    }

    @Test
    public void homeByUserTypeAndLogOff() throws Exception {
        // Each phone's user type picks its own home screen, and each home offers log-off in its
        // own place: a button, a toolbar menu item or the drawer.
        click(start(MoneyActivity.class, next("13800000030", MoneyActivity.class)), "退出登录");
        loggedOff("13800000030");

        IncomeMembersActivity members = start(IncomeMembersActivity.class, next("13800000031", IncomeMembersActivity.class));
        Menu menu = ((Toolbar) members.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.logOut).isVisible());
        menu.performIdentifierAction(R.id.logOut, 0);
        loggedOff("13800000031");

        MainActivity main = start(MainActivity.class, next(DOCTOR, MainActivity.class));
        ((DrawerLayout) main.findViewById(R.id.main_layout)).openDrawer(Gravity.LEFT, false);
        click(main, "退出登录");
        loggedOff(DOCTOR);
    }

    /** Logs in with saved credentials; the home screen must be of this type. */
    static Intent next(String phone, Class<?> home) throws Exception {
        // Logs in through logIn with the shared password and checks the class of the returned home
        // intent.
        Intent intent = logIn(phone, PASSWORD);
        assertEquals(home.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The app starts again from its launcher screen and asks for the password of the same phone. */
    static void loggedOff(String phone) throws Exception {
        // Log-off must have started SplashActivity; built from that intent, it must open
        // LoginActivity with the same phone prefilled.
        Robolectric.buildActivity(SplashActivity.class, next(SplashActivity.class)).setup();
        assertEquals(phone, next(LoginActivity.class).getStringExtra("user_name"));
    }
}
