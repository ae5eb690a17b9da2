/*
 * Robolectric tests drive the income screens through login and server-filled lists, checking the
 * balance and cash-out, a month's items, the paged financial detail list and doctor invitations.
 * The helpers scroll a paged list until it holds a given total, read the next message dialog, hand
 * a finished for-result screen's outcome back to its opener, and imitate WeChat's sign-in reply by
 * starting WXEntryActivity with response extras. A screen opened for result is started from the
 * intent recorded on the opener's shadow, and giveBack may run only once that screen is finishing,
 * since it reads the result code and intent from the screen's shadow.
 */
package net.zenvevan.iCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvevan.iCare.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 30-32: income, a month's items, the financial detail list, invited doctors. */
public class MoneyTest extends BackendTest {

    /** Scrolls the list to its end, waits until it holds the rows the server has and shows its last. */
    static void scrollTo(final ListView list, final int rows) throws Exception {
        // Selecting the last loaded row makes the list fetch its next page; the wait ends only
        // when the count equals rows exactly, so rows must be the server's full total, e.g. 20
        // after the first page, then 22.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getCount() == rows);
        // Selection alone does not lay the row out; waiting for it to be the last visible position
        // lets later checks on the list's shown texts include the final row, e.g. index 21 of 22.
        list.setSelection(rows - 1);
        waitFor(() -> list.getLastVisiblePosition() == rows - 1);
    }

    /** Texts of the message dialog the app shows next (not the wait spinner). */
    static String dialogText() throws Exception {
        // The type check passes over other dialogs, such as the wait spinner shown during a
        // request, so only the message dialog's text is read.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Hands the result of a screen started for result back to its opener. */
    static void giveBack(Activity opener, IntentForResult started, Activity screen) throws Exception {
        // The result code and intent are settled once the screen finishes; receiveResult then
        // delivers them to the opener together with the intent it started the screen with.
        waitFor(screen::isFinishing);
        shadowOf(opener).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** WeChat answers a sign-in request by starting the app's WXEntryActivity. */
    static void wechatAnswers(int error, String code) {
        // The extras carry the answer type, the error code (0 for success and -4 for a refusal, as
        // the bind test below uses them) and the sign-in code; setup runs the activity through
        // create, start and resume, so it handles the answer at once.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("_wxapi_resp_type", 1)
                .putExtra("_wxapi_resp_errcode", error).putExtra("_wxapi_sendauth_resp_token", code)).setup();
    }

    @Test
    public void incomeHomeCashesOutTheBalance() throws Exception {
        // This account's login leads straight to the income screen rather than the home screen.
        Intent home = logIn("13800000030", PASSWORD);
        assertEquals(MoneyActivity.class.getName(), home.getComponent().getClassName());
        MoneyActivity money = start(MoneyActivity.class, home);
        View root = money.getWindow().getDecorView();
        // Both the balance and the first month row come from the server, so the wait covers both
        // loads.
        waitFor(() -> text(money, R.id.total_balance).equals("5600.0 元") && texts(root).contains("2024-10\n1500.0元"));

        menu(money, R.id.cashOut);
        assertTrue(dialogText().contains("提现申请已提交，金额5600.0元"));
        // After cash-out the screen shows "0 元" itself, while a reload from the server formats the
        // balance as "0.0 元".
        assertEquals("0 元", text(money, R.id.total_balance));
        // Nothing is left to cash out, and the server holds the new balance.
        menu(money, R.id.cashOut);
        assertEquals("没有可提现的余额", ShadowToast.getTextOfLatestToast());
        // A new screen fetches the balance again, which shows the server stored the withdrawal and
        // the screen did not only change its text.
        MoneyActivity again = start(MoneyActivity.class, home);
        waitFor(() -> text(again, R.id.total_balance).equals("0.0 元"));
    }

    @Test
    public void doctorsIncomePagesAndCashesOutThroughWechatBinding() throws Exception {
        MainActivity main = start(MainActivity.class, logIn(DOCTOR, PASSWORD));
        main.findViewById(R.id.my_money_action).performClick();
        MoneyActivity money = start(MoneyActivity.class, nextStarted());
        ListView list = money.findViewById(R.id.listView);
        // The first page holds 20 months; scrolling then loads the remaining 2, for 22 rows in
        // all.
        waitFor(() -> list.getCount() == 20 && text(money, R.id.total_balance).equals("1280.5 元"));
        scrollTo(list, 22);
        assertTrue(texts(list).contains("2023-01\n190.0元"));

        // Not bound: the bind screen opens first; left without binding, no withdrawal goes.
        menu(money, R.id.cashOut);
        IntentForResult left = shadowOf(money).getNextStartedActivityForResult();
        BindWechatActivity leftScreen = start(BindWechatActivity.class, left.intent);
        leftScreen.onBackPressed();
        // The dialog count is taken before the back-pressed result is returned; an unchanged count
        // afterwards shows that no withdrawal request and no confirmation followed.
        int dialogs = ShadowDialog.getShownDialogs().size();
        giveBack(money, left, leftScreen);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Bound there, the withdrawal goes when it comes back.
        menu(money, R.id.cashOut);
        IntentForResult bind = shadowOf(money).getNextStartedActivityForResult();
        // Clearing earlier toasts lets the null check below catch any toast raised while the bind
        // screen sets up.
        ShadowToast.reset();
        // A controller is used instead of start so the test can pause and resume the screen around
        // WeChat's answer, as when WeChat comes to the front and then returns.
        ActivityController<BindWechatActivity> binding = Robolectric.buildActivity(BindWechatActivity.class, bind.intent).setup();
        BindWechatActivity screen = binding.get();
        // Nothing has failed yet.
        assertNull(ShadowToast.getTextOfLatestToast());
        View form = screen.getWindow().getDecorView();
        type(screen, R.id.phone, DOCTOR);
        click(form, "绑定微信");
        // The user refuses in WeChat first.
        binding.pause();
        wechatAnswers(-4, null);
        ShadowToast.reset();
        binding.resume();
        assertEquals("微信绑定失败，请重试", ShadowToast.getTextOfLatestToast());
        click(form, "绑定微信");
        binding.pause();
        wechatAnswers(0, "code1");
        binding.resume();
        // The server wants the real name; with the code kept, the next tap sends it again.
        waitFor(() -> "输入有误，请检查后重试".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open after the server's rejection and keeps the code, so the next tap
        // resends it without another trip to WeChat.
        assertFalse(screen.isFinishing());
        type(screen, R.id.name, "张明");
        click(form, "绑定微信");
        waitFor(screen::isFinishing);
        // Result code 15 marks a completed binding; handing it back with no data makes the income
        // screen go on with the withdrawal.
        assertEquals(15, shadowOf(screen).getResultCode());
        binding.pause().stop().destroy();
        shadowOf(money).receiveResult(bind.intent, 15, null);
        assertTrue(dialogText().contains("提现申请已提交，金额1280.5元"));
    }

    @Test
    public void monthOpensItsItemsAndTheirDetail() throws Exception {
        MoneyActivity money = start(MoneyActivity.class, logIn("13800000030", PASSWORD));
        ListView months = money.findViewById(R.id.listView);
        waitFor(() -> months.getCount() == 4);
        shadowOf(months).performItemClick(0);
        IncomeDetailsActivity details = start(IncomeDetailsActivity.class, nextStarted());
        ListView items = details.findViewById(R.id.listView);
        waitFor(() -> items.getCount() == 1);
        assertEquals("分销收入\n2024-10-15\n1500.0元\n", texts(items));
        shadowOf(items).performItemClick(0);
        // The detail dialog shows the amount with two decimals, while the list row shows one.
        assertTrue(dialogText().contains("金额：1500.00 元\n说明：分销收入\n下级医生服务分成，订单号ZV2024100030"));
    }

    @Test
    public void financialDetailListPages() throws Exception {
        MainActivity main = start(MainActivity.class, logIn(DOCTOR, PASSWORD));
        main.findViewById(R.id.my_money_action).performClick();
        MoneyActivity money = start(MoneyActivity.class, nextStarted());
        menu(money, R.id.financialDetail);
        // The financial detail menu starts its screen plainly, not for result, so the next started
        // activity is read from the income screen's shadow.
        FinancialDetailActivity screen = start(FinancialDetailActivity.class, shadowOf(money).getNextStartedActivity());
        ListView list = screen.findViewById(R.id.memberList);
        waitFor(() -> list.getCount() == 20);
        assertTrue(texts(list).contains("唐诗"));
        // The first page showed 20 members; scrolling loads the rest, for 26.
        scrollTo(list, 26);
        assertTrue(texts(list).contains("王芳"));
    }

    @Test
    public void invitedDoctorsListInviteAndResend() throws Exception {
        Intent home = logIn("13800000031", PASSWORD);
        assertEquals(IncomeMembersActivity.class.getName(), home.getComponent().getClassName());
        IncomeMembersActivity members = start(IncomeMembersActivity.class, home);
        ListView list = members.findViewById(R.id.memberList);
        waitFor(() -> list.getCount() == 20);
        // Rows of invitations not yet accepted carry a status line and a resend button after the
        // name; accepted doctors show only the name.
        assertTrue(texts(list).startsWith("宋雪医生\n梁鹏医生\n未接受邀请\n重发\n"));
        scrollTo(list, 22);
        assertTrue(texts(list).endsWith("王芳医生\n"));
        // Going back to the top keeps the first rows among the list's children, where the new
        // invitee will appear.
        list.setSelection(0);

        menu(members, R.id.addGrpMember);
        IntentForResult invite = shadowOf(members).getNextStartedActivityForResult();
        InviteDoctorActivity form = start(InviteDoctorActivity.class, invite.intent);
        type(form, R.id.loginId, "13700000300");
        type(form, R.id.name, "新医生");
        form.findViewById(R.id.saveButton).performClick();
        // Saving finishes the form with a result; on receiving it the list reloads with the new
        // doctor first.
        giveBack(members, invite, form);
        waitFor(() -> texts(list).startsWith("新医生\n未接受邀请\n重发\n宋雪医生\n"));

        click(list.getChildAt(0), "重发");
        waitFor(() -> "邀请已重发，请提醒对方暂停短信拦截".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void inviteNeedsPhoneAndNameAndANewDoctor() throws Exception {
        IncomeMembersActivity members = start(IncomeMembersActivity.class, logIn("13800000031", PASSWORD));
        menu(members, R.id.addGrpMember);
        InviteDoctorActivity form = start(InviteDoctorActivity.class, shadowOf(members).getNextStartedActivityForResult().intent);
        // A ten-digit number fails the eleven-digit check on the device, so the toast comes at
        // once, before any request.
        type(form, R.id.loginId, "1370000030");
        type(form, R.id.name, "新医生");
        form.findViewById(R.id.saveButton).performClick();
        assertEquals("手机号必须是11位数字", ShadowToast.getTextOfLatestToast());
        type(form, R.id.loginId, "13700000300");
        type(form, R.id.name, "");
        form.findViewById(R.id.saveButton).performClick();
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
        // Already invited, and not yet registered.
        type(form, R.id.loginId, "13700000101");
        type(form, R.id.name, "李强医生");
        form.findViewById(R.id.saveButton).performClick();
        // The first two toasts came from local checks; waiting for the third catches the server's
        // answer that the number was already invited, and the form stays open.
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("该用户已被邀请", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }
}
