/*
 * Covers the doctor's group, referral and price screens against the test backend. It reuses open,
 * row and tap from PatientTest to reach a screen from the home drawer and act on list rows.
 * Screens that return a result are finished and their result is handed back with receiveResult.
 * Feedback is read from the latest toast, or for the price form from the latest alert dialog
 * through dialogText. The group test sends, resends and deletes invites, then refreshes to compare
 * the list with what the server holds.
 */
package net.zenvevan.iCare;

import static net.zenvevan.iCare.PatientTest.open;
import static net.zenvevan.iCare.PatientTest.row;
import static net.zenvevan.iCare.PatientTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.zenvevan.iCare.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 27-29: my group, referral, service prices and their detail. */
public class ServiceTest extends BackendTest {
    /**
     * The price form's labels and values in screen order, joined by newlines as texts returns
     * them. Tests replace one value to build the expected text after an edit.
     */
    static final String PRICES = "单次咨询\n30\n季度服务\n250\n半年服务\n450\n年度服务\n800\n";

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns empty when no alert dialog exists or the latest one is closed, so a wait on a
        // message only succeeds while a dialog showing it is open.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void groupInviteResendDeleteRefresh() throws Exception {
        GroupActivity group = open(R.id.my_group_action, GroupActivity.class);
        final ListView list = group.findViewById(R.id.listView);
        // The served data gives the group three members.
        waitFor(() -> list.getCount() == 3);

        menu(group, R.id.addGrpMember);
        Intent inviteIntent = nextStarted();
        SponsorDoctorActivity sponsor = start(SponsorDoctorActivity.class, inviteIntent);
        type(sponsor, R.id.loginId, "13800000099");
        type(sponsor, R.id.name, "孙助理");
        sponsor.findViewById(R.id.saveButton).performClick();
        waitFor(sponsor::isFinishing);
        shadowOf(group).receiveResult(inviteIntent, shadowOf(sponsor).getResultCode(), shadowOf(sponsor).getResultIntent());
        assertEquals("邀请已发出，请提醒对方暂停短信拦截", ShadowToast.getTextOfLatestToast());
        // The invitee is appended as the fourth row, unregistered, with a resend button.
        assertEquals("孙助理\n未注册\n重发\n", texts(row(list, 3)));

        tap(list, 3, R.id.sendAgain);
        waitFor(() -> "邀请已重发，请提醒对方暂停短信拦截".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting the first row brings the count back from 4 to 3.
        tap(list, 0, R.id.deleteButton);
        waitFor(() -> list.getCount() == 3);

        // Refresh shows what the server holds, once.
        menu(group, R.id.groupRefresh);
        // The refresh shows a progress dialog. When it closes, the list has been rebuilt from the
        // server with no row added twice.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, list.getCount());
        assertEquals("钱助理\n未工作\n删除\n赵小青\n未注册\n重发\n孙助理\n未注册\n重发\n",
                texts(row(list, 0)) + texts(row(list, 1)) + texts(row(list, 2)));
    }

    @Test
    public void assistantInviteChecksPhoneNameAndDuplicates() throws Exception {
        logIn(DOCTOR, PASSWORD);
        final SponsorDoctorActivity sponsor = start(SponsorDoctorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SponsorDoctorActivity.class));
        View invite = sponsor.findViewById(R.id.saveButton);
        // A 10-digit phone is refused first. With a valid phone, an empty name is refused next.
        // Only when both pass does the request reach the server, whose duplicate answer arrives
        // later as a toast while the screen stays open.
        type(sponsor, R.id.loginId, "1380000009");
        type(sponsor, R.id.name, "孙助理");
        invite.performClick();
        assertEquals("手机号必须是11位数字", ShadowToast.getTextOfLatestToast());
        type(sponsor, R.id.loginId, "13800000003");
        type(sponsor, R.id.name, "");
        invite.performClick();
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
        type(sponsor, R.id.name, "李华");
        invite.performClick();
        waitFor(() -> sponsor.getString(R.string.duplicateUser).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sponsor.isFinishing());
    }

    @Test
    public void referralShowsServerAddressAsQrAndShares() throws Exception {
        MainActivity main = start(MainActivity.class, logIn(DOCTOR, PASSWORD));
        main.findViewById(R.id.referral_action).performClick();
        Intent intent = nextStarted();
        // The QR code is tapped before the server has answered: there is nothing to share yet.
        ReferralActivity referral = startAndTapFirst(ReferralActivity.class, intent, "发送二维码");
        final ImageView image = referral.findViewById(R.id.qc_image);
        // The image becomes a bitmap only after the server's answer arrives.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals("扫码购买心电监测设备，绑定我为您的家庭医生，即可享受专业解读服务。",
                ((TextView) referral.findViewById(R.id.desc_text)).getText().toString());
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // The pixels are copied out of the bitmap so ZXing's core reader, which has no Android
        // types, can take them as RGB luminance data and decode the text.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The encoded text is the configured server address followed by the mall page with this
        // doctor's id, 1.
        assertEquals(System.getProperty("icare.server") + "pages/mall.php?doctor_id=1", text);

        // Each share builds its message for WeChat (the stand-in takes none: WeChat is not here).
        for (int button : new int[] {R.id.send_friend_b, R.id.send_moments_b, R.id.send_qr_b}) {
            // These clicks assert nothing. The test only needs none of them to throw.
            referral.findViewById(button).performClick();
        }
        // WeChat's answer reaches the app in a run that never opened the bind screen.
        BindWechatActivity.wxApi = null;
        // With the shared API cleared, the entry screen built for a response of type 2 must still
        // finish itself.
        WXEntryActivity answer = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("_wxapi_resp_type", 2)).setup().get();
        assertTrue(answer.isFinishing());
    }

    @Test
    public void pricesReadSavedAndDetailed() throws Exception {
        final MyPriceActivity prices = open(R.id.price_action, MyPriceActivity.class);
        View form = prices.getWindow().getDecorView();
        // The form is ready once the stored prices appear.
        waitFor(() -> texts(form).contains(PRICES));
        // Changing the quarterly price from 250 to 260 and saving shows the saved dialog. A new
        // screen built from the same intent then reads 260 from the server.
        type(prices, R.id.quarterlyPrice, "260");
        click(form, "保存");
        waitFor(() -> prices.getString(R.string.priceSaved).equals(dialogText()));
        final MyPriceActivity again = start(MyPriceActivity.class, prices.getIntent());
        waitFor(() -> texts(again.getWindow().getDecorView()).contains(PRICES.replace("250", "260")));
        // Set back and saved again, the old price is saved.
        type(prices, R.id.quarterlyPrice, "250");
        click(form, "保存");
        waitFor(() -> prices.getString(R.string.priceSaved).equals(dialogText()));
        // A third screen confirms that the server holds 250 again.
        final MyPriceActivity third = start(MyPriceActivity.class, prices.getIntent());
        waitFor(() -> texts(third.getWindow().getDecorView()).contains(PRICES));

        // The service-detail link opens a five-row list whose first row names the service.
        click(form, "服务说明");
        ServiceDetailActivity detail = start(ServiceDetailActivity.class, nextStarted());
        final ListView list = detail.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(5, list.getCount());
        assertEquals("服务名称\n心电监测包月服务\n", texts(row(list, 0)));
    }

    @Test
    public void priceFormUnchangedOrEmptySaysSo() throws Exception {
        MyPriceActivity prices = open(R.id.price_action, MyPriceActivity.class);
        View form = prices.getWindow().getDecorView();
        waitFor(() -> texts(form).contains(PRICES));
        // Both messages are checked right after the click with no wait. An unchanged form gives
        // no_change, and an emptied yearly price gives system_problem.
        click(form, "保存");
        assertEquals(prices.getString(R.string.no_change), dialogText());
        type(prices, R.id.yearlyPrice, "");
        click(form, "保存");
        assertEquals(prices.getString(R.string.system_problem), dialogText());
    }
}
