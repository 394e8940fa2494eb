/*
 * The launcher screen, built in code like DirectionActivity: game setup (game, players, decks,
 * variant, joker switches, and for the custom game hand, bottom and rank quantities), the
 * direction page, start and stop of CaptureService, and the rows that lead to account, membership,
 * invite, settings, updates and diagnostics. Every setup change goes through GameConfiguration's
 * own setters and is stored with GamePreferences.save once storageError passes; start is refused
 * with validationError's message.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request codes that tell apart the three results handled in onActivityResult.
     */
    private static final int DIRECTION_REQUEST = 1, OVERLAY_REQUEST = 2, CAPTURE_REQUEST = 3;
    /**
     * Colours are packed ARGB with full alpha.
     */
    private static final int CANVAS = 0xfff8f5ec;
    private static final int CARD = 0xffeeece0;
    private static final int INK = 0xff102f32;
    private static final int MUTED = 0xff576f6c;
    private static final int TEAL = 0xff116064;

    private GamePreferences preferences;
    /**
     * The in-memory setup being edited; pickGame replaces it with preferences.forGame, and store
     * writes it back.
     */
    private GameConfiguration configuration;
    private AppUpdates.AutoCheck updates;
    private LinearLayout body;
    private Button start;
    /**
     * Follows CaptureService's ACTION_STATE broadcasts and reads the "running" extra to label the
     * start button; it is registered only between onResume and onPause.
     */
    private final BroadcastReceiver captureState = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            startLabel(intent.getBooleanExtra("running", false));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new GamePreferences(this);
        // Loads the last stored setup before any view is built, since render reads it.
        configuration = preferences.load();
        // Busy while counting runs, so no update prompt interrupts a game.
        updates = new AppUpdates.AutoCheck(this, CaptureService::isRunning);
        LinearLayout root = column();
        root.setBackground(HeaderChrome.pageBackground(root, CANVAS));
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // The cutout's safe edges are remembered in natural orientation for the overlay on
            // releases that cannot read them from the display.
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics real = new DisplayMetrics();
            display.getRealMetrics(real);
            DisplayCutout cutout = insets.getDisplayCutout();
            // Passes the real screen size, the rotation and the four safe cutout insets, each 0
            // when the insets carry no cutout.
            LegacyDisplaySafety.SHARED.remember(real.widthPixels, real.heightPixels,
                    display.getRotation(), cutout == null ? 0 : cutout.getSafeInsetLeft(),
                    cutout == null ? 0 : cutout.getSafeInsetTop(),
                    cutout == null ? 0 : cutout.getSafeInsetRight(),
                    cutout == null ? 0 : cutout.getSafeInsetBottom());
            return insets;
        });
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(14), dp(16), dp(14));
        header.setBackgroundColor(HeaderChrome.COLOR);
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.brand_mark);
        header.addView(brand, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView title = text(getString(R.string.app_name), 23, INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(12), 0, 0, 0);
        header.addView(title);
        root.addView(header);
        View divider = new View(this);
        divider.setBackgroundColor(HeaderChrome.DIVIDER);
        root.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        body = column();
        body.setPadding(dp(16), dp(8), dp(16), dp(24));
        scroll.addView(body);
        // Weight 1 lets the scroll area take the height between header and footer, so the start
        // button stays pinned at the bottom.
        root.addView(HeaderChrome.scrollViewport(this, scroll), new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout footer = column();
        footer.setPadding(dp(16), dp(10), dp(16), dp(14));
        start = new Button(this);
        start.setTextSize(18);
        start.setAllCaps(false);
        start.setTextColor(CANVAS);
        start.setBackground(shape(TEAL, 18));
        start.setOnClickListener(view -> toggleCounting());
        footer.addView(start, new LinearLayout.LayoutParams(-1, dp(56)));
        root.addView(footer);
        setContentView(root);
        // Asks for insets once the content is set, so the listener pads the root and records the
        // cutout straight away.
        root.requestApplyInsets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        registerReceiver(captureState, new IntentFilter(CaptureService.ACTION_STATE),
                Context.RECEIVER_NOT_EXPORTED);
        // Broadcasts sent while paused are missed, so the label is set from the service's current
        // state on every resume.
        startLabel(CaptureService.isRunning());
        MembershipAccess.refresh(this, false);
        // Rebuilding on resume picks up changes made on other screens, such as sign-in, membership
        // or the overlay permission.
        render();
        updates.resume();
    }

    @Override
    protected void onPause() {
        updates.pause();
        unregisterReceiver(captureState);
        super.onPause();
    }

    private void startLabel(boolean running) {
        start.setText(running ? "停止记牌" : "开始记牌");
    }

    /**
     * Rebuilds the whole body from configuration and preferences. Click handlers capture values
     * read here, such as the stepper value, the seat mode or the prediction flag, so every change
     * must be followed by another render, which store and pick do.
     */
    private void render() {
        body.removeAllViews();
        section("选择游戏", R.drawable.ic_game_grid);
        ChoiceGrid games = new ChoiceGrid(this, 96, 4);
        Button selected = null;
        // Buttons for the recent games; the button of the current game is kept for the pointer,
        // and selected stays null when the list lacks the current game.
        for (String game : preferences.recent(configuration.game)) {
            Button choice = choice(game, game.equals(configuration.game), () -> pickGame(game));
            if (game.equals(configuration.game)) selected = choice;
            games.addView(choice);
        }
        Button more = choice("更多游戏", false, this::moreGames);
        more.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown, 0);
        games.addView(more);
        add(body, games, 8);
        add(body, new ChoicePointer(this, selected, CARD), 4, 10);
        LinearLayout options = column();
        options.setPadding(dp(12), dp(8), dp(12), dp(12));
        options.setBackground(shape(CARD, 13));
        add(body, options, 0);
        optionRow(options, "人数", configuration.playerChoices(), configuration.players, "人",
                configuration::selectPlayers);
        // The deck count row is offered only for 510K and the custom game.
        if (configuration.game.equals("510K") || configuration.game.equals(GameConfiguration.CUSTOM))
            optionRow(options, "副数", new int[]{1, 2}, configuration.decks, "副",
                    configuration::selectDecks);
        String[] variants = configuration.visibleVariantChoices();
        // The variant row appears only when there is more than one visible variant; choosing one
        // sets it and applies its preset through change, so a running count blocks it.
        if (variants.length > 1) {
            LinearLayout row = row(options, "玩法");
            for (String variant : variants)
                row.addView(choice(configuration.variantTitle(variant),
                        variant.equals(configuration.variant), () -> change(() -> {
                            configuration.variant = variant;
                            configuration.applyPreset();
                        })), new LinearLayout.LayoutParams(0, dp(44), 1f));
        }
        // The joker switches appear only when the configuration reports them eligible; each flips
        // its flag through change.
        if (configuration.laiJokerEligible())
            toggle(options, "癞子王", configuration.laiJokerEnabled,
                    () -> configuration.laiJokerEnabled = !configuration.laiJokerEnabled);
        if (configuration.starJokerEligible())
            toggle(options, "星王", configuration.starJokerEnabled,
                    () -> configuration.starJokerEnabled = !configuration.starJokerEnabled);
        if (configuration.game.equals(GameConfiguration.CUSTOM)) customDeal(options);
        // An empty validation error means the setup is valid and its summary is shown; otherwise
        // the error takes its place in red.
        String error = configuration.validationError();
        add(options, text(error.isEmpty() ? configuration.summary() : error, 14,
                error.isEmpty() ? MUTED : Color.rgb(176, 48, 40)), 8);
        // The chosen direction comes back through onActivityResult with DIRECTION_REQUEST.
        entry(R.drawable.ic_usage_guide, "屏幕方向", configuration.direction, () ->
                startActivityForResult(new Intent(this, DirectionActivity.class)
                        .putExtra(DirectionActivity.EXTRA_DIRECTION, configuration.direction),
                        DIRECTION_REQUEST));

        section("账号", R.drawable.ic_account);
        // A null session means signed out; the UID is read from it for the title and for copying.
        JSONObject session = new AccountClient(this).session();
        String uid = AccountClient.displayUid(session);
        entry(R.drawable.ic_account, session == null ? "登录 / 注册" : "账号 UID " + uid,
                session == null ? "登录后同步会员与奖励" : "管理账号",
                () -> startActivity(new Intent(this, LoginActivity.class)));
        // Copying the UID is offered only when signed in.
        if (session != null) entry(R.drawable.ic_copy_uid, "复制 UID", uid, () -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("UID", uid));
            Toast.makeText(this, "UID 已复制", Toast.LENGTH_SHORT).show();
        });
        MembershipPresentation.State state = MembershipAccess.state(this);
        // Opens LoginActivity in purchase mode, which asks for sign-in first when signed out.
        entry(R.drawable.ic_membership, state == MembershipPresentation.State.ACTIVE ? "会员已开通"
                        : state.needsAttention() ? state.notice() : "开通会员",
                MembershipAccess.detail(this), () -> startActivity(
                        new Intent(this, LoginActivity.class).putExtra("purchase", true)));
        entry(R.drawable.ic_invite, "邀请好友", "得免费次数",
                () -> startActivity(new Intent(this, ReferralActivity.class)));

        section("设置", R.drawable.ic_settings_gear);
        SeatCountPresentation.Mode mode = preferences.seatCountMode();
        entry(R.drawable.ic_settings_chevron, "各家牌数", mode.title, () -> {
            SeatCountPresentation.Mode[] modes = SeatCountPresentation.Mode.values();
            String[] titles = new String[modes.length];
            for (int i = 0; i < modes.length; i++) titles[i] = modes[i].title;
            // Choosing a mode saves it at once; pick then redraws so the entry shows the new
            // title.
            pick("各家牌数", titles, mode.ordinal(), which -> preferences.seatCountMode(modes[which]));
        });
        String[] historyTitles = {"双手都显示", "只显示自己", "只显示对手"};
        HistoryPresentation.DualHandHistory history = preferences.dualHandHistory();
        // Titles are indexed by ordinal, so their order must match the DualHandHistory constants,
        // and there must be as many titles as constants.
        entry(R.drawable.ic_settings_chevron, "双手出牌记录", historyTitles[history.ordinal()], () ->
                pick("双手出牌记录", historyTitles, history.ordinal(), which -> preferences.dualHandHistory(
                        HistoryPresentation.DualHandHistory.values()[which])));
        boolean prediction = preferences.predictionEnabled();
        // Flips the value captured at render time, then redraws so the next tap sees the new
        // value.
        entry(R.drawable.ic_settings_chevron, "手牌预测", prediction ? "已开启" : "已关闭",
                () -> { preferences.predictionEnabled(!prediction); render(); });
        entry(R.drawable.ic_game_modes, "常用游戏", String.join("、", preferences.enabled()),
                this::enabledGames);
        // Permission status is read on each render; onResume renders, so returning from system
        // settings updates it.
        entry(R.drawable.ic_system_permissions, "悬浮窗权限",
                Settings.canDrawOverlays(this) ? "已允许" : "未允许", () -> startActivity(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()))));
        entry(R.drawable.ic_system_update, "检查更新", "当前版本 " + BuildConfig.VERSION_NAME,
                () -> AppUpdates.open(this));
        entry(R.drawable.ic_customer_service, "复制诊断信息", "发给客服以排查问题", () -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                    ClipData.newPlainText("诊断信息", CaptureDiagnostics.report(this)));
            Toast.makeText(this, "诊断信息已复制", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Reselecting the current game does nothing, and switching is refused while counting runs.
     * Otherwise the game joins the recent list and its own stored setup replaces the current one
     * before it is saved and drawn.
     */
    private void pickGame(String game) {
        if (game.equals(configuration.game)) return;
        if (CaptureService.isRunning()) {
            Toast.makeText(this, "请先停止记牌，再切换游戏", Toast.LENGTH_SHORT).show();
            return;
        }
        preferences.remember(game);
        configuration = preferences.forGame(game);
        store();
    }

    /**
     * Lists every game plus the custom one; indexOf gives -1 when the current game is not listed,
     * which leaves no item checked.
     */
    private void moreGames() {
        List<String> all = new ArrayList<>(Arrays.asList(GameConfiguration.GAMES));
        all.add(GameConfiguration.CUSTOM);
        String[] names = all.toArray(new String[0]);
        pick("选择游戏", names, all.indexOf(configuration.game), which -> pickGame(names[which]));
    }

    /**
     * Checkbox taps edit the set in place; it is handed to preferences.enabled only on 完成, after
     * which the page redraws. 取消 just closes the dialog.
     */
    private void enabledGames() {
        Set<String> enabled = preferences.enabled();
        boolean[] checked = new boolean[GameConfiguration.GAMES.length];
        for (int i = 0; i < checked.length; i++) checked[i] = enabled.contains(GameConfiguration.GAMES[i]);
        new AlertDialog.Builder(this).setTitle("常用游戏")
                .setMultiChoiceItems(GameConfiguration.GAMES, checked, (dialog, which, on) -> {
                    if (on) enabled.add(GameConfiguration.GAMES[which]);
                    else enabled.remove(GameConfiguration.GAMES[which]);
                })
                .setPositiveButton("完成", (dialog, which) -> { preferences.enabled(enabled); render(); })
                .setNegativeButton("取消", null).show();
    }

    /**
     * The steppers pass one less or one more than the shown value to GameConfiguration's custom
     * setters, which decide whether the value is taken.
     */
    private void customDeal(LinearLayout options) {
        LinearLayout hand = row(options, "手牌");
        stepper(hand, configuration.hand, configuration::setCustomHand);
        LinearLayout bottom = row(options, "底牌");
        stepper(bottom, configuration.bottom, configuration::setCustomBottom);
        add(options, text("每种牌的张数（点击修改）", 14, MUTED), 8);
        ChoiceGrid ranks = new ChoiceGrid(this, 44, 8);
        int[] deck = configuration.deck();
        // Fifteen buttons, one per entry of CardCounterEngine.RANKS, with deck() counts indexed
        // the same way; index is a final copy of rank for the lambdas.
        for (int rank = 0; rank < 15; rank++) {
            int index = rank;
            ranks.addView(choice(CardCounterEngine.RANKS[rank] + " ×" + deck[rank], false, () ->
                    rankQuantitySheet(CardCounterEngine.RANKS[index], deck[index],
                            configuration.customRankLimit(index),
                            value -> change(() -> configuration.setCustomRank(index, value)))));
        }
        add(options, ranks, 4);
    }

    /**
     * Offers one button per count from 0 to limit with the current count highlighted, e.g. limit 4
     * gives five buttons, 0 to 4. A tap posts a RankQuantityPick to the sheet's message queue
     * instead of acting inside the click.
     */
    private void rankQuantitySheet(String rank, int current, int limit, IntConsumer picked) {
        Dialog dialog = new Dialog(this);
        LinearLayout sheet = column();
        sheet.setPadding(dp(16), dp(16), dp(16), dp(16));
        sheet.setBackgroundColor(CANVAS);
        sheet.addView(text(rank + " 的张数", 18, INK));
        LinearLayout values = new LinearLayout(this);
        for (int value = 0; value <= limit; value++) {
            int chosen = value;
            values.addView(choice(String.valueOf(value), value == current, () -> sheet.post(
                    new RankQuantityPick(this, dialog, chosen, current, picked))),
                    new LinearLayout.LayoutParams(0, dp(48), 1f));
        }
        add(sheet, values, 12);
        dialog.setContentView(sheet);
        // The sheet is anchored to the bottom of the screen with its own window animation.
        dialog.getWindow().setWindowAnimations(R.style.CardQuantityAnimation);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    /** Closes the sheet, then hands on a changed quantity. */
    public void pickRankQuantity(Dialog dialog, int value, int current, IntConsumer picked) {
        dialog.dismiss();
        if (value != current) picked.accept(value);
    }

    /**
     * Every setup edit goes through here: it is refused while CaptureService runs, otherwise it is
     * applied and then stored.
     */
    private void change(Runnable edit) {
        if (CaptureService.isRunning()) {
            Toast.makeText(this, "请先停止记牌，再修改设置", Toast.LENGTH_SHORT).show();
            return;
        }
        edit.run();
        store();
    }

    /** Stores the setup when it can be stored, else shows why, then redraws. */
    private void store() {
        // When storageError is non-empty the edit stays in configuration but is not saved, and the
        // toast explains why; render shows it either way.
        String error = configuration.storageError();
        if (error.isEmpty()) preferences.save(configuration);
        else Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        render();
    }

    /**
     * Stops the service when running. Otherwise the checks run in order: a valid setup, then
     * overlay permission, then screen capture consent, and each permission step resumes from
     * onActivityResult.
     */
    private void toggleCounting() {
        if (CaptureService.isRunning()) {
            stopService(new Intent(this, CaptureService.class));
            startLabel(false);
            return;
        }
        String error = configuration.validationError();
        if (!error.isEmpty()) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), OVERLAY_REQUEST);
            return;
        }
        startActivityForResult(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent(), CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DIRECTION_REQUEST && resultCode == RESULT_OK && data != null) {
            configuration.direction = data.getStringExtra(DirectionActivity.EXTRA_DIRECTION);
            store();
        } else if (requestCode == OVERLAY_REQUEST && Settings.canDrawOverlays(this)) {
            toggleCounting();
        } else if (requestCode == CAPTURE_REQUEST) {
            // A refused or empty capture consent starts nothing.
            if (resultCode != RESULT_OK || data == null) {
                Toast.makeText(this, "需要允许录屏才能记牌", Toast.LENGTH_SHORT).show();
                return;
            }
            // The consent's result code and data are handed to the service as extras, and the
            // service is started in the foreground.
            startForegroundService(new Intent(this, CaptureService.class)
                    .putExtra("resultCode", resultCode).putExtra("resultData", data));
        }
    }

    /**
     * A choice dismisses the dialog, runs the callback and redraws; there is no confirm button.
     */
    private void pick(String title, String[] items, int checked, IntConsumer chosen) {
        new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(items, checked, (dialog, which) -> {
            dialog.dismiss();
            chosen.accept(which);
            render();
        }).show();
    }

    /**
     * One equal-width button per value, the current value highlighted; taps go through change.
     */
    private void optionRow(LinearLayout options, String label, int[] values, int current, String unit,
                           IntConsumer select) {
        LinearLayout row = row(options, label);
        for (int value : values)
            row.addView(choice(value + unit, value == current,
                    () -> change(() -> select.accept(value))), new LinearLayout.LayoutParams(0, dp(44), 1f));
    }

    /**
     * Both buttons compute from the value shown at render time, e.g. 17 gives 16 and 18.
     */
    private void stepper(LinearLayout row, int value, IntConsumer set) {
        row.addView(choice("−", false, () -> change(() -> set.accept(value - 1))),
                new LinearLayout.LayoutParams(dp(52), dp(44)));
        TextView shown = text(String.valueOf(value), 18, INK);
        shown.setGravity(Gravity.CENTER);
        row.addView(shown, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(choice("+", false, () -> change(() -> set.accept(value + 1))),
                new LinearLayout.LayoutParams(dp(52), dp(44)));
    }

    private void toggle(LinearLayout options, String label, boolean on, Runnable flip) {
        row(options, label).addView(choice(on ? "已开启" : "已关闭", on, () -> change(flip)),
                new LinearLayout.LayoutParams(0, dp(44), 1f));
    }

    /**
     * The label takes a fixed 56dp so the choices of each row line up.
     */
    private LinearLayout row(LinearLayout parent, String label) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(label, 15, INK), new LinearLayout.LayoutParams(dp(56), -2));
        add(parent, row, 6);
        return row;
    }

    private void section(String title, int icon) {
        TextView heading = text(title, 18, INK);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        heading.setCompoundDrawablePadding(dp(8));
        add(body, heading, 18);
    }

    /**
     * The detail line is left out when it is empty.
     */
    private void entry(int icon, String title, String detail, Runnable action) {
        LinearLayout entry = new LinearLayout(this);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setPadding(dp(12), dp(10), dp(12), dp(10));
        entry.setBackground(shape(CARD, 13));
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        entry.addView(image, new LinearLayout.LayoutParams(dp(24), dp(24)));
        LinearLayout texts = column();
        texts.setPadding(dp(12), 0, 0, 0);
        texts.addView(text(title, 16, INK));
        if (!detail.isEmpty()) texts.addView(text(detail, 13, MUTED));
        entry.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        ImageView chevron = new ImageView(this);
        chevron.setImageResource(R.drawable.ic_settings_chevron);
        entry.addView(chevron, new LinearLayout.LayoutParams(dp(16), dp(16)));
        entry.setOnClickListener(view -> action.run());
        add(body, entry, 8);
    }

    /**
     * Clearing the minimum widths lets narrow grid cells shrink the button, and a null state list
     * animator drops the pressed elevation effect.
     */
    private Button choice(String label, boolean selected, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(4), 0, dp(4), 0);
        button.setStateListAnimator(null);
        button.setSelected(selected);
        button.setTextColor(selected ? CANVAS : INK);
        GradientDrawable background = shape(selected ? TEAL : CANVAS, 13);
        background.setStroke(dp(1), selected ? TEAL : HeaderChrome.DIVIDER);
        button.setBackground(background);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void add(LinearLayout parent, View view, int topDp) {
        add(parent, view, topDp, -2);
    }

    /**
     * A negative heightDp is passed through as a layout constant, -2 meaning wrap content; a
     * non-negative one is converted, so add(body, pointer, 4, 10) gives a 10dp-high view with a
     * 4dp top margin.
     */
    private void add(LinearLayout parent, View view, int topDp, int heightDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, heightDp >= 0 ? dp(heightDp) : heightDp);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }
}
