/*
 * Shows a referral screen built entirely in code: a signed-out user gets a sign-in prompt, and a
 * signed-in user gets a referral summary, their own code, a binding form and a reward history.
 * That data is fetched from the account service on a single background thread and drawn on the UI
 * thread. Every load bumps a generation counter, and each background result carries the value it
 * started with, so results from superseded loads or a destroyed screen are dropped. The busy flag
 * turns button taps into no-ops while a request is in flight. Typed invite digits survive page
 * rebuilds and recreation through the draft string.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReferralActivity extends Activity {
    /**
     * Single-thread executor, so referral reads and bind requests run one at a time in submission
     * order; it is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * body and message are replaced on every page() rebuild; code is null unless the current page
     * shows the binding form.
     */
    private LinearLayout body; private TextView message; private EditText code;
    /**
     * generation is the staleness token: load() and onDestroy increment it, and callbacks compare
     * it with the value captured when their request started. busy is true while a request is
     * pending.
     */
    private String draft = ""; private int generation; private boolean busy;
    /**
     * Cleared at each load, so the rules dialog shows generic text until a response has been
     * rendered.
     */
    private JSONObject currentRules;
    private final int ink = Color.rgb(16, 47, 50), teal = Color.rgb(17, 96, 100),
            canvas = Color.rgb(248, 245, 236);

    @Override public void onCreate(Bundle state) {
        // Only the draft is restored here because the input field does not exist yet; showBinding
        // puts the draft back into it.
        super.onCreate(state); if (state != null) draft = state.getString("inviteDraft", "");
    }
    /**
     * Reloading on every resume means returning from LoginActivity picks up a new session.
     */
    @Override protected void onResume() { super.onResume(); load(); }
    @Override protected void onSaveInstanceState(Bundle state) {
        // When no binding form is shown, the last captured draft is saved so earlier input is not
        // lost.
        state.putString("inviteDraft", code == null ? draft : code.getText().toString());
        super.onSaveInstanceState(state);
    }
    /**
     * Incrementing first makes any callback already posted by the worker fail its token check.
     */
    @Override protected void onDestroy() { generation++; worker.shutdown(); super.onDestroy(); }

    /**
     * Converts dp to pixels, e.g. at density 2.75, dp(16) = round(44.0) = 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(ink); view.setPadding(0, dp(9), 0, dp(9)); view.setLineSpacing(dp(3), 1f); return view;
    }

    /**
     * The whole content view is rebuilt, so the field text must be captured before code is nulled
     * and the old EditText is dropped.
     */
    private void page() {
        if (code != null) draft = code.getText().toString();
        code = null;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(canvas);
        // Pads the root by the system window insets so the header and content stay clear of the
        // status and navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(8), dp(16), dp(8));
        TextView back = text("‹ 返回", 17); back.setMinHeight(dp(48));
        back.setOnClickListener(view -> finish());
        header.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button activityRules = new Button(this); activityRules.setText("活动细则");
        activityRules.setTextSize(15); activityRules.setTextColor(teal);
        activityRules.setMinHeight(dp(48)); activityRules.setBackgroundColor(Color.TRANSPARENT);
        activityRules.setOnClickListener(view -> showRules());
        header.addView(activityRules);
        root.addView(header);
        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(8), dp(24), dp(24)); scroll.addView(body);
        // Width -1 is MATCH_PARENT; height 0 with weight 1 lets the scroll area fill the space
        // below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
        TextView title = text("邀请好友，得免费次数", 25); title.setTypeface(null, Typeface.BOLD); body.addView(title);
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
        // Taps while busy are ignored, not queued.
        view.setOnClickListener(item -> { if (!busy) action.run(); });
        return view;
    }

    private void load() {
        // Incrementing first invalidates any in-flight load or bind result, which is why busy can
        // be reset before the page is rebuilt.
        int token = ++generation; busy = false; currentRules = null; page(); AccountClient account = new AccountClient(this);
        JSONObject session = account.session();
        if (session == null) {
            body.addView(text("好友注册并绑定，双方得免费次数\n好友首次付费，符合条件再得更多奖励", 18));
            body.addView(text("登录后可复制专属邀请码，或填写好友的邀请码。奖励次数随账号在两端共用。", 16));
            button("登录 / 注册", true, () -> startActivity(new Intent(this, LoginActivity.class)));
            return;
        }
        // The token is read on the UI thread and captured, so the worker and the later validity
        // check compare against the same session.
        String sessionToken = session.optString("token"); message.setText("正在读取邀请与奖励记录…"); busy = true;
        worker.execute(() -> {
            try {
                JSONObject data = account.request("/referrals", null, sessionToken);
                // valid() may itself start a fresh load when the signed-in account changed, in
                // which case this result is discarded.
                runOnUiThread(() -> { if (!valid(token, sessionToken)) return; busy = false;
                    RewardAccess.accountChanged(sessionToken); RewardAccess.accept(sessionToken, data); render(data, sessionToken); });
            } catch (Exception failure) {
                // Unlike the success path, only staleness and lifecycle are checked; API errors
                // show the server message, other exceptions a generic network message, and a retry
                // button is appended.
                runOnUiThread(() -> { if (token != generation || isFinishing() || isDestroyed()) return; busy = false;
                    message.setText(failure instanceof AccountClient.ApiException
                            ? failure.getMessage() : "网络暂不可用，请重试");
                    button("重新读取", false, this::load); });
            }
        });
    }

    // A result is only applied if the page is still current and the same account is signed in;
    // if the account changed, the page is reloaded instead.
    private boolean valid(int token, String sessionToken) {
        if (token != generation || isFinishing() || isDestroyed()) return false;
        JSONObject current = new AccountClient(this).session();
        // A signed-out state fails this check too, and the reload below then shows the sign-in
        // prompt.
        if (current != null && sessionToken.equals(current.optString("token"))) return true;
        busy = false; load(); return false;
    }

    private void render(JSONObject data, String sessionToken) {
        // optInt yields 0 for missing fields, so a response without balance shows 0 rounds.
        page(); message.setText("奖励剩余 " + data.optInt("balance") + " 局 · 已邀请 "
                + data.optInt("invited") + " 人");
        if (data.optInt("pending") > 0)
            body.addView(text("首付奖励等待确认：" + data.optInt("pending") + " 人", 14));
        JSONObject rules = data.optJSONObject("rules");
        currentRules = rules;
        if (rules != null) {
            // When binding is paused only a notice is added; the reward lines below are still
            // drawn.
            if (!rules.optBoolean("enabled")) body.addView(text("活动暂停接受新绑定", 16));
            TextView rule = text("好友注册并绑定，你得 " + rules.optInt("registrationReward") + " 局", 21);
            rule.setTypeface(null, Typeface.BOLD); body.addView(rule);
            body.addView(text("好友同时得" + rules.optInt("inviteeReward")
                    + "局；首次付费符合条件，你再得" + rules.optInt("paymentReward") + "局。", 16));
        }
        body.addView(text("我的邀请码", 19));
        TextView ownCode = text(data.optString("code"), 36);
        ownCode.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); ownCode.setLetterSpacing(.12f);
        ownCode.setContentDescription("我的邀请码 " + data.optString("code")); body.addView(ownCode);
        // Copies the server's shareText rather than the bare code; a missing field copies an empty
        // string.
        button("复制邀请内容", true, () -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("通用记牌器邀请", data.optString("shareText")));
            Toast.makeText(this, "邀请内容已复制", Toast.LENGTH_SHORT).show();
        });
        showBinding(data, sessionToken, rules);
        // The ledger array is taken from this same response; showLedger accepts null.
        button("查看奖励记录", false, () -> showLedger(data.optJSONArray("ledger")));
        button("刷新奖励", false, this::load);
    }

    private void showLedger(JSONArray entries) {
        StringBuilder details = new StringBuilder();
        if (entries == null || entries.length() == 0) details.append("暂无记录，复制邀请内容分享给好友吧。");
        // The loop condition repeats the null check so a null array skips the loop; items that are
        // not objects are skipped.
        for (int index = 0; entries != null && index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null) continue;
            String raw = entry.optString("kind");
            // Any other kind, including an empty one, is labelled as reward usage.
            String kind = raw.equals("registration") ? "邀请注册" : raw.equals("welcome") ? "新用户奖励"
                    : raw.equals("payment") ? "好友首付奖励" : raw.equals("refund") ? "退款收回未用奖励" : "使用奖励记牌";
            // at is epoch milliseconds shown in Shanghai time regardless of the device zone, e.g.
            // at = 0 prints 01-01 08:00.
            SimpleDateFormat shanghai = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            shanghai.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            // Positive deltas get an explicit plus sign, negatives keep their own minus and zero
            // has none, e.g. delta -1 prints "-1局".
            int reward = entry.optInt("delta"); details.append(kind).append("  ").append(reward > 0 ? "+" : "")
                    .append(reward).append("局\n").append(shanghai.format(new Date(entry.optLong("at"))))
                    .append("（北京时间）\n\n");
        }
        showDetails("奖励记录", details.toString());
    }

    private void showRules() {
        // Without loaded rules a generic summary is used; otherwise the text is built from the
        // rule numbers, with a pause notice prefixed when binding is disabled.
        String rules = currentRules == null ? "好友注册并绑定邀请码后双方获奖励；好友首次真实付费且符合条件，邀请人再获奖励。登录后可查看当前奖励数量、绑定时限和确认周期。"
                : (currentRules.optBoolean("enabled") ? "" : "活动暂停接受新绑定。\n\n")
                + "好友首次注册后" + currentRules.optInt("bindingHours") + "小时内、首次付费前填写邀请码：邀请人得"
                + currentRules.optInt("registrationReward") + "局，好友得" + currentRules.optInt("inviteeReward") + "局。\n\n好友首次"
                + "真实付费满" + currentRules.optInt("paymentWaitDays") + "天且符合条件，邀请人再得"
                + currentRules.optInt("paymentReward") + "局。";
        // These fixed terms are appended in both cases.
        rules += "\n\n旧付费用户、续订、恢复购买、免费试用和测试交易不重复发奖。"
                + "\n\n仅在 App 内手动填写邀请码。绑定后不可更换邀请人，不可自邀或相互邀请。"
                + "\n\n奖励不每日清零，两端同一账号共用；先用每日免费次数，再用奖励，会员期间不扣次数。奖励使用需要联网核验。"
                + "\n\n退款收回对应未使用的付款奖励，不追扣已用次数。已有邀请按绑定时规则兑现，具体资格以账号核验结果为准。";
        showDetails("活动细则", rules);
    }

    private void showDetails(String title, String content) {
        ScrollView scroll = new ScrollView(this); TextView details = text(content, 15);
        details.setPadding(dp(24), dp(12), dp(24), dp(12)); scroll.addView(details);
        // A null listener simply dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(title).setView(scroll).setPositiveButton("知道了", null).show();
    }

    private void showBinding(JSONObject data, String sessionToken, JSONObject rules) {
        // When binding is not allowed, the bound code is shown if present, otherwise the server's
        // reason.
        if (!data.optBoolean("canBind")) {
            body.addView(text(data.isNull("boundCode") ? data.optString("bindingReason")
                    : "已绑定好友邀请码：" + data.optString("boundCode"), 14));
            return;
        }
        body.addView(text("我有好友的邀请码", 19));
        // Number input plus the length filter caps entry at six digits; the draft is restored so
        // text survives rebuilds.
        code = new EditText(this); code.setHint("6位数字邀请码（选填）"); code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setSingleLine(true); code.setTextSize(20); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        code.setText(draft); body.addView(code, new LinearLayout.LayoutParams(-1, dp(58)));
        // The dialog reads the code at click time. The rewards are deliberately swapped: the user
        // here is the invitee, so inviteeReward is "you" and registrationReward is "friend".
        Button bind = button("确认绑定", false, () -> new AlertDialog.Builder(this)
                .setTitle("确认邀请人").setMessage("绑定邀请码 " + code.getText() + " 后不可更换。\n本次你获得"
                        + (rules == null ? 0 : rules.optInt("inviteeReward")) + "局，好友获得"
                        + (rules == null ? 0 : rules.optInt("registrationReward")) + "局。确认后记录邀请关系"
                        + "并按右上角活动细则发奖。")
                .setNegativeButton("再想想", null)
                .setPositiveButton("确认绑定", (dialog, which) -> bind(sessionToken,
                        rules == null ? "" : rules.optString("version"))).show());
        // Enabled only when not busy and exactly six digits are present, e.g. "12345" stays dimmed
        // and "123456" is enabled.
        Runnable sync = () -> { boolean ready = !busy && code.getText().toString().matches("[0-9]{6}");
            bind.setEnabled(ready); bind.setAlpha(ready ? 1f : .45f); };
        code.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) { sync.run(); }
            public void afterTextChanged(Editable s) {}
        });
        // Applies the state once for the restored draft, since the watcher only fires on later
        // edits.
        sync.run();
    }

    private void bind(String sessionToken, String rulesVersion) {
        // Guards against a second submission while one is pending or after the form is gone.
        if (busy || code == null) return;
        String entered = code.getText().toString(); busy = true; message.setText("正在绑定…");
        // Captures the generation without incrementing, so any later load discards this bind's
        // result.
        int token = generation;
        worker.execute(() -> {
            try {
                JSONObject response = new AccountClient(this).request("/referrals/bind",
                        new JSONObject().put("code", entered).put("rulesVersion", rulesVersion), sessionToken);
                runOnUiThread(() -> { if (!valid(token, sessionToken)) return; busy = false;
                    // The draft is cleared so a rebuild does not restore the bound code, and the
                    // bind response is rendered as full referral data.
                    RewardAccess.accept(sessionToken, response); draft = "";
                    if (code != null) code.setText(""); render(response, sessionToken);
                    Toast.makeText(this, "绑定成功，奖励已到账", Toast.LENGTH_SHORT).show(); });
            } catch (Exception failure) {
                runOnUiThread(() -> { if (!valid(token, sessionToken)) return; busy = false;
                    // rules_changed means the rulesVersion sent was outdated; the page reloads to
                    // fetch and show the current rules.
                    boolean changed = failure instanceof AccountClient.ApiException
                            && ((AccountClient.ApiException) failure).code.equals("rules_changed");
                    if (changed) { Toast.makeText(this, failure.getMessage(), Toast.LENGTH_LONG).show(); load(); return; }
                    // For non-API failures the outcome is unknown, so the entered code stays in
                    // the field for a retry.
                    message.setText(failure instanceof AccountClient.ApiException ? failure.getMessage()
                            : "绑定结果暂未确认，可重试同一邀请码，不会重复发奖"); });
            }
        });
    }
}
