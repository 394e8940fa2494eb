/*
 * Drives the app with AppStart scripts of steps such as tap, type, wait, back and job. It then
 * checks the saved AccountClient session, the pending_payment preferences and HostDevice.server's
 * accounts, sessions and checkouts. Each screen test starts from its own launch; the last test
 * checks DailyGameAllowance alone at fixed times.
 */
package com.zaltetia.tiantiancardcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-in, purchase, rewards and the daily quota, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final AppStart app = new AppStart();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signUpSavesTheSessionAndTheMainScreenShowsTheUid() throws Exception {
        app.print = false;
        app.launch().run("job sign-up");
        JSONObject session = new AccountClient(context).session();
        // The UID shown must be the uid the server holds for the saved session's token.
        assertEquals(HostDevice.server.sessions.get(session.getString("token")).uid, AccountClient.displayUid(session));
        assertTrue(app.screen(), app.screen().contains("账号 UID " + AccountClient.displayUid(session)));
    }

    @Test
    public void refusalsShowTheServersMessage() throws Exception {
        app.print = false;
        // 12345 has 5 digits, not 11, so the refusal expected here is the format message.
        app.launch().run("tap 登录 / 注册; type 手机号=12345; type 密码=secret1; tap 登录; wait 800");
        assertTrue(app.screen().contains("请输入11位中国大陆手机号（+86）"));
        // An 11-digit number passes the format check, so this time the server's wrong
        // phone-or-password message is shown.
        app.run("type 手机号=13800138000; tap 登录; wait 800");
        assertTrue(app.screen().contains("手机号或密码错误"));
        assertEquals(null, new AccountClient(context).session());
    }

    @Test
    public void purchaseCreatesACheckoutAndAPaidOrderActivatesMembership() throws Exception {
        app.print = false;
        app.launch().run("job buy");
        assertTrue(app.top() instanceof CheckoutActivity);
        JSONObject session = new AccountClient(context).session();
        String uid = session.getJSONObject("user").getString("uid");
        // The purchase job leaves its checkout id in pending_payment under '<uid>.checkout'.
        String checkout = context.getSharedPreferences("pending_payment", Context.MODE_PRIVATE)
                .getString(uid + ".checkout", "");
        StandInServer.Checkout pending = HostDevice.server.checkouts.get(checkout);
        assertEquals("pending", pending.status);
        // Paid here, by the test alone: the billing service is not rebuilt.
        pending.status = "paid";
        HostDevice.server.sessions.get(session.getString("token")).membershipExpiresAt =
                System.currentTimeMillis() + 30 * StandInServer.DAY;
        // Only after this forced refresh and the wait must membership be active and the uid's
        // pending checkout id be removed.
        MembershipAccess.refresh(context, true);
        app.run("wait 1500");
        assertTrue(MembershipAccess.active(context));
        assertFalse(context.getSharedPreferences("pending_payment", Context.MODE_PRIVATE).contains(uid + ".checkout"));
    }

    @Test
    public void inviteeBindsAnInviteCodeAndBothAreRewarded() throws Exception {
        app.print = false;
        app.launch().run("job sign-up; tap 邀请好友; wait 800");
        StandInServer.Account inviter = HostDevice.server.accounts.get("13800138000");
        // The inviter signs out through the account UID entry, then 13900139000 registers and
        // binds the inviter's 6-digit code on the invite page.
        app.run("back; tap 账号 UID " + inviter.uid + "; tap 退出登录; back; tap 登录 / 注册;"
                + " type 手机号=13900139000; type 密码=secret2; tap 注册新账号; wait 1000; tap 邀请好友; wait 800;"
                + " type 6位数字邀请码（选填）=" + inviter.code + "; tap 确认绑定; tap 确认绑定; wait 1000");
        assertTrue(app.screen(), app.screen().contains("已绑定好友邀请码：" + inviter.code));
        assertEquals(5, inviter.balance);
        assertEquals(3, HostDevice.server.accounts.get("13900139000").balance);
    }

    @Test
    public void dailyAllowanceGivesTenRoundsADayAndReadmitsARound() {
        long day = 1_700_000_000_000L;
        DailyGameAllowance allowance = new DailyGameAllowance("");
        // Ten distinct ids spend the day, so r10 is refused at 0 remaining, yet r3, admitted
        // before, is let in again.
        for (int round = 0; round < 10; round++) assertTrue(allowance.admit("r" + round, day));
        assertEquals(0, allowance.remaining(day));
        assertFalse(allowance.admit("r10", day));
        assertTrue(allowance.admit("r3", day));
        // encode() and the String constructor carry the state over: the copy still refuses r11
        // that day, but one DAY later it has 10 left and admits it.
        DailyGameAllowance stored = new DailyGameAllowance(allowance.encode());
        assertFalse(stored.admit("r11", day));
        assertEquals(10, stored.remaining(day + StandInServer.DAY));
        assertTrue(stored.admit("r11", day + StandInServer.DAY));
    }
}
