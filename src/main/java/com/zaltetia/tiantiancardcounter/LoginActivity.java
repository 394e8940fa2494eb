/*
 * Sign-in, registration and membership purchase, built in code like ReferralActivity. Signed out,
 * it takes a mainland phone number and a password and posts them to the account service; the
 * returned session is saved with AccountClient.save. Signed in, it shows the UID and membership,
 * signs out, and creates a checkout that CheckoutActivity pays. With the extra "purchase" it opens
 * on the purchase part, after sign-in when signed out.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LoginActivity extends Activity {
    /**
     * Network calls run on this single worker thread, one at a time and in submission order, so no
     * UI thread ever waits on the account service; onDestroy shuts it down, and each task's UI
     * callback checks isDestroyed before touching views.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * busy is set while a request is in flight and cleared when it ends or a page loads; button()
     * ignores taps while it is true, so a second login or checkout cannot be queued behind the
     * first. message is the status line that each page() call recreates.
     */
    private LinearLayout body; private TextView message; private boolean busy;
    private final int ink = Color.rgb(16, 47, 50), teal = Color.rgb(17, 96, 100),
            canvas = Color.rgb(248, 245, 236);

    /**
     * Reloading on every resume redraws from the saved session and membership, so returning from
     * CheckoutActivity or from the app shows the current state.
     */
    @Override protected void onResume() { super.onResume(); load(); }
    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

    /**
     * Converts density-independent pixels to pixels, e.g. at density 2.75, dp(16) rounds 44.0 to
     * 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(ink); view.setPadding(0, dp(9), 0, dp(9)); view.setLineSpacing(dp(3), 1f); return view;
    }

    /**
     * Replaces the whole content view and reassigns body and message, so views from the previous
     * page are dropped; callers must add their views after calling this.
     */
    private void page(String heading) {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(HeaderChrome.pageBackground(root, canvas));
        // Pads the root by the system window insets so the header and content stay clear of the
        // status and navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(8), dp(16), dp(8)); header.setBackgroundColor(HeaderChrome.COLOR);
        TextView back = text("‹ 返回", 17); back.setMinHeight(dp(48));
        back.setOnClickListener(view -> finish()); header.addView(back);
        root.addView(header);
        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(8), dp(24), dp(24)); scroll.addView(body);
        // Zero height with weight 1 gives the scrolling body all the height left below the header.
        root.addView(HeaderChrome.scrollViewport(this, scroll), new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        TextView title = text(heading, 25); title.setTypeface(null, Typeface.BOLD); body.addView(title);
        message = text("", 14); body.addView(message);
    }

    private Button button(String label, boolean primary, Runnable action) {
        Button view = new Button(this); view.setText(label); view.setTextSize(16);
        view.setAllCaps(false); view.setTextColor(primary ? Color.WHITE : teal);
        view.setMinHeight(dp(52)); view.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable fill = new GradientDrawable(); fill.setColor(primary ? teal : Color.rgb(228, 237, 232));
        fill.setCornerRadius(dp(15)); view.setBackgroundTintList(null); view.setBackground(fill);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(10); body.addView(view, layout);
        // Taps are dropped rather than queued while a request is running.
        view.setOnClickListener(item -> { if (!busy) action.run(); });
        return view;
    }

    private EditText field(String hint, int type) {
        EditText field = new EditText(this); field.setHint(hint); field.setInputType(type);
        field.setSingleLine(true); field.setTextSize(18); body.addView(field, new LinearLayout.LayoutParams(-1, dp(56)));
        return field;
    }

    /**
     * Chooses the page from the stored session: none gives the sign-in form, otherwise the account
     * page. busy is reset because the page is rebuilt with fresh buttons.
     */
    private void load() {
        busy = false;
        JSONObject session = new AccountClient(this).session();
        if (session == null) signIn(); else account(session);
    }

    private void signIn() {
        page("登录 / 注册");
        if (getIntent().getBooleanExtra("purchase", false)) message.setText("请先登录，再购买会员");
        body.addView(text("本版本仅支持中国大陆手机号（+86）登录和购买。", 14));
        EditText phone = field("手机号", InputType.TYPE_CLASS_PHONE);
        EditText password = field("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("登录", true, () -> submit("/auth/login", phone, password));
        button("注册新账号", false, () -> submit("/auth/register", phone, password));
    }

    /**
     * Reads the fields on the UI thread before handing work to the worker, because views must be
     * read there; the phone number is trimmed and the password is sent exactly as typed.
     */
    private void submit(String path, EditText phone, EditText password) {
        busy = true; message.setText("正在提交…");
        String number = phone.getText().toString().trim(), secret = password.getText().toString();
        worker.execute(() -> {
            try {
                AccountClient client = new AccountClient(this);
                // The credentials pass through PlayInstallAttribution.login before being posted,
                // and the "session" object of the reply is what gets saved; request gets an empty
                // string in the position where checkout passes the session token.
                JSONObject body = PlayInstallAttribution.login(this,
                        new JSONObject().put("phone", number).put("password", secret));
                client.save(client.request(path, body, "").getJSONObject("session"));
                MembershipAccess.refresh(this, true);
                // Results go back to the UI thread; with the purchase extra the page reloads into
                // the purchase view, since the session now exists.
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // Without a purchase to finish, sign-in hands back to the page that opened it.
                    if (getIntent().getBooleanExtra("purchase", false)) load(); else finish();
                });
            } catch (Exception failure) {
                // An ApiException's own message is shown as is; any other failure, such as a
                // network or JSON error, shows the generic retry text. Clearing busy re-enables
                // the buttons.
                runOnUiThread(() -> { if (isDestroyed()) return; busy = false;
                    message.setText(failure instanceof AccountClient.ApiException
                            ? failure.getMessage() : "网络暂不可用，请重试"); });
            }
        });
    }

    /**
     * The purchase extra changes the title and hides sign-out, so this page stays focused on
     * buying.
     */
    private void account(JSONObject session) {
        boolean purchase = getIntent().getBooleanExtra("purchase", false);
        page(purchase ? "购买会员" : "我的账号");
        body.addView(text("UID " + AccountClient.displayUid(session), 18));
        MembershipPresentation.State state = MembershipAccess.state(this);
        // ACTIVE shows as opened; otherwise a state that needsAttention shows its own notice, and
        // any other state shows as not opened. The detail line follows on a new line.
        body.addView(text((state == MembershipPresentation.State.ACTIVE ? "会员已开通"
                : state.needsAttention() ? state.notice() : "未开通会员") + "\n"
                + MembershipAccess.detail(this), 16));
        TextView terms = text(PlayPurchaseCopy.terms(PlayBillingRegionPolicy.Route.WECHAT), 19);
        terms.setTypeface(null, Typeface.BOLD); body.addView(terms);
        body.addView(text(PlayPurchaseCopy.details(PlayBillingRegionPolicy.Route.WECHAT), 14));
        // optString gives an empty string when the session lacks a token.
        button("微信购买会员", true, () -> checkout(session.optString("token")));
        button("刷新会员状态", false, () -> { MembershipAccess.refresh(this, true); load(); });
        // Clearing the session and reloading drops back to the sign-in form.
        if (!purchase) button("退出登录", false, () -> { new AccountClient(this).clear(); load(); });
    }

    /**
     * Creates a checkout with an empty JSON body and the session token. getString throws when the
     * reply lacks checkoutId, and that failure lands in the catch below.
     */
    private void checkout(String token) {
        busy = true; message.setText("正在创建订单…");
        worker.execute(() -> {
            try {
                AccountClient client = new AccountClient(this);
                JSONObject created = client.request("/payments/checkouts", new JSONObject(), token);
                String id = created.getString("checkoutId");
                // The checkout is saved through MembershipAccess before CheckoutActivity opens;
                // when saving reports false, the thrown message becomes the status text.
                if (!MembershipAccess.saveCheckout(this, client, token, id, created.optString("product")))
                    throw new Exception("订单保存失败，请重试");
                runOnUiThread(() -> { if (isDestroyed()) return; busy = false; message.setText("");
                    // The payment page receives the reply's url, or an empty string if it is
                    // missing, together with the checkout id.
                    startActivity(new Intent(this, CheckoutActivity.class)
                            .putExtra("url", created.optString("url")).putExtra("checkoutId", id)); });
            } catch (Exception failure) {
                runOnUiThread(() -> { if (isDestroyed()) return; busy = false;
                    // A failure without a message shows the generic network text instead.
                    message.setText(failure.getMessage() == null ? "网络暂不可用，请重试" : failure.getMessage()); });
            }
        });
    }
}
