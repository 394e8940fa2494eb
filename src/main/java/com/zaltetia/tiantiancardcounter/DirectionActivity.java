/*
 * Builds a screen, entirely in code, where the user picks how the game screen is oriented and
 * returns that pick to the caller. The starting pick comes from saved state, then the launching
 * intent, then stored preferences. Each choice button writes into `selected` and calls
 * `refresh()`, which syncs every button's selected look, the preview drawing and the explanation
 * text. The back button finishes without a result. "完成" returns `RESULT_OK` with the pick, unless
 * `CaptureService` reports it is running.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Screen-direction selector with a preview of the chosen direction.
 */
public final class DirectionActivity extends Activity {
    /**
     * One key serves three purposes: the incoming intent extra, the saved-instance entry and the
     * extra in the returned result.
     */
    static final String EXTRA_DIRECTION = "direction";

    private static final int CANVAS = 0xfff8f5ec;
    private static final int CARD = 0xffeeece0;
    private static final int INK = 0xff102f32;
    private static final int MUTED = 0xff576f6c;
    private static final int TEAL = 0xff116064;

    /**
     * `choice()` fills each slot, and `refresh()` walks every slot. The four grid buttons take
     * indices 0–3 and the auto button takes index 4, so `DIRECTIONS` must hold exactly five
     * entries or `refresh()` meets a null slot.
     */
    private final Button[] choices = new Button[GameConfiguration.DIRECTIONS.length];
    private DirectionPreview preview;
    private TextView explanation;
    /**
     * Holds the current pick. It is set only to an entry of `DIRECTIONS` or to the stored
     * preference, and it is returned unchanged by the "完成" button.
     */
    private String selected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the intent, so recreating the activity keeps a pick the
        // user has not yet confirmed.
        selected = savedInstanceState == null
                ? getIntent().getStringExtra(EXTRA_DIRECTION)
                : savedInstanceState.getString(EXTRA_DIRECTION);
        // A missing extra (null) or a value outside `DIRECTIONS` falls back to the direction held
        // in `GamePreferences`.
        if (!Arrays.asList(GameConfiguration.DIRECTIONS).contains(selected)) {
            selected = new GamePreferences(this).load().direction;
        }

        LinearLayout root = column();
        root.setBackground(HeaderChrome.pageBackground(root, CANVAS));
        // The layout flags below let content draw behind the system bars, so the root pads itself
        // by the bar insets. API 30 and up also include the display cutout. Older releases use the
        // system-window insets.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        getWindow().setStatusBarColor(HeaderChrome.COLOR);
        getWindow().setNavigationBarColor(CANVAS);
        // Uses dark status and navigation icons over the light bar colours and requests a layout
        // that extends under both bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(4), dp(16), dp(4), dp(16));
        header.setBackgroundColor(HeaderChrome.COLOR);

        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_settings_chevron);
        back.setRotation(180f);
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setContentDescription("返回首页，不保存选择");
        back.setBackground(ripple(HeaderChrome.COLOR, 24));
        back.setOnClickListener(view -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));

        TextView title = text("屏幕方向", 23, INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // An empty 48dp box mirrors the back button, so the weighted title is centred across the
        // full header.
        header.addView(new View(this), new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);

        View divider = new View(this);
        divider.setBackgroundColor(HeaderChrome.DIVIDER);
        root.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = column();
        body.setPadding(dp(16), dp(16), dp(16), dp(24));
        scroll.addView(body);

        TextView heading = text("对照游戏画面选择方向", 18, INK);
        heading.setTypeface(null, Typeface.BOLD);
        add(body, heading, 0);
        add(body, text("多数游戏选「横向」。", 14, MUTED), 6);

        preview = new DirectionPreview(this);
        preview.setBackground(shape(CARD, 18));
        add(body, preview, 14, 300);

        explanation = text("", 14, MUTED);
        explanation.setMinHeight(dp(24));
        add(body, explanation, 12);

        // Fixed four-column grid of direction choices.
        LinearLayout row = new LinearLayout(this);
        // Builds the four fixed directions as equal-weight cells, using indices 0–3 of
        // `DIRECTIONS`. Index 4 becomes the full-width auto button below the grid.
        for (int i = 0; i < 4; i++) {
            Button choice = choice(GameConfiguration.DIRECTIONS[i], i);
            choice.setGravity(Gravity.CENTER);
            choice.setPadding(dp(3), dp(8), dp(3), dp(6));
            choice.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, TypedValue.COMPLEX_UNIT_SP);
            Drawable direction = new DirectionPreview.DirectionIcon(i);
            direction.setBounds(0, 0, dp(30), dp(28));
            // Replaces the radio marker that `choice()` set as the start drawable. Grid buttons
            // show only the direction icon above their text, and only the auto button keeps the
            // marker.
            choice.setCompoundDrawablesRelative(null, direction, null, null);
            choice.setCompoundDrawablePadding(dp(6));
            FrameLayout cell = new FrameLayout(this);
            cell.addView(choice, new FrameLayout.LayoutParams(-1, -1));
            if (i == 0) {
                TextView badge = text("常用", 10, TEAL);
                badge.setIncludeFontPadding(false);
                badge.setPadding(dp(5), dp(2), dp(5), dp(2));
                badge.setBackground(shape(0xffdce7d5, 5));
                badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                        -2, -2, Gravity.END | Gravity.TOP);
                badgeParams.topMargin = dp(2);
                badgeParams.rightMargin = dp(2);
                cell.addView(badge, badgeParams);
                // `refresh()` runs after this and rebuilds every content description from
                // `DIRECTIONS`, so this value is replaced.
                choice.setContentDescription("横向，常用");
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(78), 1f);
            if (i > 0) params.leftMargin = dp(6);
            row.addView(cell, params);
        }
        add(body, row, 8);

        // The visible label differs from the stored value. Tapping stores `DIRECTIONS[4]`, not
        // this text.
        Button auto = choice("自动判断画面方向", 4);
        add(body, auto, 8, 56);
        add(body, text("短横条表示系统手势条。", 13, MUTED), 14);

        root.addView(HeaderChrome.scrollViewport(this, scroll), new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout footer = column();
        footer.setPadding(dp(16), dp(10), dp(16), dp(14));
        Button done = new Button(this);
        done.setText("完成");
        done.setTextSize(18);
        done.setAllCaps(false);
        done.setTextColor(CANVAS);
        done.setBackground(ripple(TEAL, 18));
        done.setStateListAnimator(null);
        done.setOnClickListener(view -> {
            // Changing direction is refused while capture runs. The activity stays open and
            // nothing is returned.
            if (CaptureService.isRunning()) {
                Toast.makeText(this, "请先停止记牌，再修改屏幕方向",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DIRECTION, selected));
            finish();
        });
        footer.addView(done, new LinearLayout.LayoutParams(-1, dp(56)));
        root.addView(footer);

        setContentView(root);
        // Requests a fresh insets pass now that the root is attached, so the padding listener runs
        // for the first layout.
        root.requestApplyInsets();
        // Must come last, because it reads `preview`, `explanation` and every `choices` slot, all
        // of which are created above.
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the unconfirmed pick so `onCreate` can restore it ahead of the intent extra.
        outState.putString(EXTRA_DIRECTION, selected);
        super.onSaveInstanceState(outState);
    }

    /**
     * Registers the button in `choices[index]` so `refresh()` can toggle its selected state. It
     * also gives the button a two-state background and a radio-style start marker, both driven by
     * `View.setSelected`.
     */
    private Button choice(String direction, int index) {
        Button button = new Button(this);
        choices[index] = button;
        button.setText(direction);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setPadding(dp(12), 0, dp(12), 0);
        // Drop the platform Button's default minimum width so narrow grid cells can shrink.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setSingleLine(true);
        button.setAutoSizeTextTypeUniformWithConfiguration(
                12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        // `StateListDrawable` uses the first matching entry, so the selected state is added first.
        // The empty state set matches anything and therefore acts as the fallback.
        StateListDrawable background = new StateListDrawable();
        GradientDrawable selectedBackground = shape(CANVAS, 13);
        selectedBackground.setStroke(dp(2), TEAL);
        GradientDrawable normalBackground = shape(CARD, 13);
        normalBackground.setStroke(dp(1), HeaderChrome.DIVIDER);
        background.addState(new int[]{android.R.attr.state_selected}, selectedBackground);
        background.addState(new int[0], normalBackground);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22116064), background, null));
        GradientDrawable selectedMarkerRing = new GradientDrawable();
        selectedMarkerRing.setShape(GradientDrawable.OVAL);
        selectedMarkerRing.setColor(Color.TRANSPARENT);
        selectedMarkerRing.setStroke(dp(2), TEAL);
        GradientDrawable selectedMarkerDot = new GradientDrawable();
        selectedMarkerDot.setShape(GradientDrawable.OVAL);
        selectedMarkerDot.setColor(TEAL);
        LayerDrawable selectedMarker = new LayerDrawable(
                new Drawable[]{selectedMarkerRing, selectedMarkerDot});
        // Insets the filled dot by 5dp inside the 18dp ring, leaving an 8dp dot centred in the
        // outline.
        selectedMarker.setLayerInset(1, dp(5), dp(5), dp(5), dp(5));

        GradientDrawable normalMarker = new GradientDrawable();
        normalMarker.setShape(GradientDrawable.OVAL);
        normalMarker.setColor(Color.TRANSPARENT);
        normalMarker.setStroke(dp(1), MUTED);
        StateListDrawable marker = new StateListDrawable();
        marker.addState(new int[]{android.R.attr.state_selected}, selectedMarker);
        marker.addState(new int[0], normalMarker);
        // Compound drawables set through `setCompoundDrawablesRelative` keep the bounds they
        // already have, so the 18dp size must be set beforehand.
        marker.setBounds(0, 0, dp(18), dp(18));
        button.setCompoundDrawablesRelative(marker, null, null, null);
        button.setCompoundDrawablePadding(dp(8));
        button.setOnClickListener(view -> {
            // Captures `index` rather than the button label, so the stored value is always the
            // `DIRECTIONS` entry at that position.
            selected = GameConfiguration.DIRECTIONS[index];
            refresh();
        });
        return button;
    }

    private void refresh() {
        // Index 0 always gets "，常用" appended. The selected button additionally gets "，已选中", so
        // screen readers hear the same state that the bold teal styling shows.
        for (int i = 0; i < choices.length; i++) {
            boolean isSelected = selected.equals(GameConfiguration.DIRECTIONS[i]);
            choices[i].setSelected(isSelected);
            choices[i].setTextColor(isSelected ? TEAL : INK);
            choices[i].setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
            choices[i].setContentDescription(GameConfiguration.DIRECTIONS[i]
                    + (i == 0 ? "，常用" : "") + (isSelected ? "，已选中" : ""));
        }
        preview.direction(selected);
        String text;
        // Any value not listed here, including "横向", falls to the default landscape text.
        switch (selected) {
            case "反向":
                text = "手机竖屏，手牌在左侧。";
                break;
            case "立屏":
                text = "游戏竖直显示，手牌在下方。";
                break;
            case "竖屏":
                text = "手机竖屏，手牌在右侧。";
                break;
            case "自动":
                text = "自动识别方向，需短暂等待。";
                break;
            default:
                text = "横屏显示，左右调转都适用。";
        }
        explanation.setText(text);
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

    private RippleDrawable ripple(int color, int radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(0x33116064),
                shape(color, radiusDp), null);
    }

    /**
     * Converts dp to whole pixels with rounding. For example, at density 2.75, `dp(6)` is 16.5,
     * which rounds to 17px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void add(LinearLayout parent, View view, int topDp) {
        add(parent, view, topDp, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Non-negative heights are taken as dp and converted. Negative values such as `WRAP_CONTENT`
     * (-2) pass through unchanged. Width is always `MATCH_PARENT`.
     */
    private void add(LinearLayout parent, View view, int topDp, int heightDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, heightDp >= 0 ? dp(heightDp) : heightDp);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }
}
