/*
 * Shows a draggable overlay panel as a floating application overlay window. show() builds the
 * panel and places it in a saved corner of a usable rectangle: the window bounds minus system bar
 * and cutout insets and an 8dp margin. Dragging moves it inside that rectangle, and releasing
 * snaps it to the nearest corner, which is saved. The update methods post work to the panel's
 * thread, drop it if the panel has been replaced or hidden, then refresh the prediction, geometry
 * and content. The capture mask is invalidated while the panel moves and told its final rectangle.
 * show() must run first, since updates without a panel are ignored.
 */
package com.zaltetia.tiantiancardcounter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.DecelerateInterpolator;

public final class OverlayController {
    private final Context context;
    private final WindowManager wm;
    private final GameConfiguration configuration;
    private final GamePreferences preferences;
    private OverlayView panel;
    private WindowManager.LayoutParams params;
    /**
     * Set only by updateAccess; while true, a tap on the panel opens the purchase screen, and
     * snapshot updates reapply it to the view.
     */
    private boolean accessBlocked;
    private boolean showAllowance;
    private String accessCaption = "";
    /**
     * Screen-pixel area the panel's top-left and bottom-right must stay within; empty until the
     * first successful refreshGeometry and again after hide.
     */
    private final Rect usable = new Rect();
    /**
     * -1 means no rotation recorded yet; a change against this value resets the panel to the
     * top-right corner.
     */
    private int rotation = -1;
    private ValueAnimator snapAnimation;
    private boolean right = true;
    private boolean bottom = false;
    /**
     * Raw touch position at ACTION_DOWN; each move is applied as an offset from it to
     * startX/startY, the window position at that moment.
     */
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    /**
     * Last snapshot rendered, kept so the preference listener can re-render it when the prediction
     * setting flips.
     */
    private AndroidGameSnapshot latestSnapshot;
    private boolean predictionVisible;
    /**
     * The predictionVisible value the current panel size was computed for, so toggling the
     * prediction forces a resize even when usable is unchanged.
     */
    private boolean geometryPrediction;
    /**
     * Full display bounds from the last geometry refresh, passed to the capture mask with each
     * placement.
     */
    private final Rect display = new Rect();
    private final OverlayCaptureMask captureMask = new OverlayCaptureMask();

    OverlayController(Context context) {
        this.context = context;
        preferences = new GamePreferences(context);
        configuration = preferences.load();
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Does nothing while a panel is already shown; message is what the panel first displays.
     */
    void show(String message) {
        if (panel != null) {
            return;
        }
        panel = new OverlayView(context);
        panel.gameName(configuration.game);
        historySettings();
        // Corner bit 2 is the right edge and bit 1 the bottom, so the default 2 is top-right.
        int corner = preferences.overlayGameCorner();
        right = (corner & 2) != 0;
        bottom = (corner & 1) != 0;
        // Recorded before refreshGeometry so the first refresh does not see a rotation change and
        // overwrite the saved corner with top-right.
        rotation = wm.getDefaultDisplay().getRotation();
        context.getSharedPreferences("game_configuration", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(predictionListener);
        // Must run before refreshGeometry, because predictionVisible chooses the panel height
        // there.
        applyPrediction(null);
        panel.render(null, false, message, null);
        // A 1x1 placeholder; refreshGeometry replaces the size and position. If the usable area
        // comes out empty, the window keeps this size at 0,0.
        params = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Stops the system from shifting the window for insets, because refreshGeometry
            // subtracts bars and cutouts itself.
            params.setFitInsetsTypes(0);
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // apply is false because the view has not been added yet; addView below uses the params as
        // set here.
        refreshGeometry(false);
        // The refresh is posted so it runs after the inset dispatch, and is skipped if this view
        // is no longer the current panel.
        panel.setOnApplyWindowInsetsListener((view, insets) -> {
            view.post(() -> {
                if (panel == view) {
                    refreshGeometry(true);
                }
            });
            return insets;
        });
        panel.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a running snap so it does not fight the drag.
                    cancelSnap();
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    captureMask.invalidate();
                    // Example: usable.left 20, usable.right 1060, width 468 keeps x within
                    // 20..592.
                    params.x = clamp(
                            startX + Math.round(event.getRawX() - downX),
                            usable.left,
                            usable.right - params.width);
                    params.y = clamp(
                            startY + Math.round(event.getRawY() - downY),
                            usable.top,
                            usable.bottom - params.height);
                    wm.updateViewLayout(panel, params);
                    return true;
                case MotionEvent.ACTION_UP:
                    // A tap on a blocked panel opens the purchase screen instead of snapping.
                    if (accessBlocked
                            && Math.hypot(
                            event.getRawX() - downX,
                            event.getRawY() - downY)
                            < ViewConfiguration.get(context).getScaledTouchSlop()) {
                        context.startActivity(new Intent(
                                context,
                                LoginActivity.class)
                                .putExtra("purchase", true)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return true;
                    }
                    // A release that was not a tap, and a cancel, fall through to choose a corner
                    // and snap.
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                default:
                    return true;
            }

            // The corner is picked by comparing the panel's centre with the usable centre: with
            // usable 20..1060 (centre 540), x 100 and width 468 give 334, so the left side.
            right = params.x + params.width / 2
                    >= usable.centerX();
            bottom = params.y + params.height / 2
                    >= usable.centerY();
            // Saved as bits: 2 for right, 1 for bottom.
            preferences.overlayGameCorner((right ? 2 : 0) | (bottom ? 1 : 0));
            snapToCorner();
            return true;
        });
        wm.addView(panel, params);
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * When maximum is below minimum (panel larger than the area), the result is minimum; clamp(5,
     * 10, 3) returns 10.
     */
    private int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(Math.max(minimum, maximum), value));
    }

    /**
     * Recomputes the usable area and panel size. When anything changed, it cancels any snap and
     * moves the panel to its current corner. apply says whether to push the new params to the
     * window manager.
     */
    private void refreshGeometry(boolean apply) {
        int currentRotation = wm.getDefaultDisplay().getRotation();
        Rect displayBounds;
        int left;
        int top;
        int rightInset;
        int bottomInset;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            displayBounds = new Rect(metrics.getBounds());
            WindowInsets insets = metrics.getWindowInsets();
            Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
            // Taken ignoring visibility, so a notch still reserves room when bars are hidden; each
            // edge uses the larger of the two.
            Insets cutout = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.displayCutout());
            left = Math.max(systemBars.left, cutout.left);
            top = Math.max(systemBars.top, cutout.top);
            rightInset = Math.max(systemBars.right, cutout.right);
            bottomInset = Math.max(systemBars.bottom, cutout.bottom);
        } else {
            Display display = wm.getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            Point appSize = new Point();
            display.getSize(appSize);
            displayBounds = new Rect(
                    0,
                    0,
                    realMetrics.widthPixels,
                    realMetrics.heightPixels);
            int statusId = context.getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
            // A resource id of 0 means the framework dimension was not found, so 24dp is used
            // instead.
            int statusHeight = statusId == 0
                    ? dp(24)
                    : context.getResources().getDimensionPixelSize(statusId);
            int[] safeEdges;
            // On API 29 safe edges come from the display cutout (zeros if none); below it they
            // come from LegacyDisplaySafety.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                DisplayCutout cutout = display.getCutout();
                safeEdges = cutout == null
                        ? new int[4]
                        : new int[]{
                        cutout.getSafeInsetLeft(),
                        cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(),
                        cutout.getSafeInsetBottom()
                };
            } else {
                safeEdges = LegacyDisplaySafety.SHARED.edges(
                        realMetrics.widthPixels,
                        realMetrics.heightPixels,
                        currentRotation,
                        statusHeight);
            }
            // The result is read as left, top, right, bottom insets.
            int[] legacyInsets = LegacyOverlayInsets.calculate(
                    realMetrics.widthPixels,
                    realMetrics.heightPixels,
                    appSize.x,
                    appSize.y,
                    currentRotation,
                    statusHeight,
                    safeEdges[0],
                    safeEdges[1],
                    safeEdges[2],
                    safeEdges[3]);
            left = legacyInsets[0];
            top = legacyInsets[1];
            rightInset = legacyInsets[2];
            bottomInset = legacyInsets[3];
        }
        int margin = dp(8);
        Rect nextUsable = new Rect(displayBounds.left + left + margin,
                displayBounds.top + top + margin,
                displayBounds.right - rightInset - margin,
                displayBounds.bottom - bottomInset - margin);
        // A non-positive area leaves the previous geometry in place. An unchanged area, rotation
        // and prediction state skips the work and keeps the panel where it is.
        if (nextUsable.width() <= 0
                || nextUsable.height() <= 0
                || (nextUsable.equals(usable)
                && currentRotation == rotation
                && geometryPrediction == predictionVisible)) {
            return;
        }
        cancelSnap();
        // A rotation drops the user's corner and returns to top-right; the preference is not
        // rewritten here.
        if (currentRotation != rotation) {
            right = true;
            bottom = false;
        }
        rotation = currentRotation;
        usable.set(nextUsable);
        display.set(displayBounds);
        geometryPrediction = predictionVisible;
        // Example: usable width 1000 with a 1430px cap and no prediction gives height
        // round(1000/9.2)=109, then 90% scaling gives 900 by 98.
        int[] panelSize = OverlayPanelSize.calculate(
                dp(520),
                usable.width(),
                usable.height(),
                predictionVisible);
        params.width = panelSize[0];
        params.height = panelSize[1];
        params.x = right ? usable.right - params.width : usable.left;
        params.y = bottom ? usable.bottom - params.height : usable.top;
        if (apply) {
            wm.updateViewLayout(panel, params);
        }
        // Reports the new rectangle even when the window was not updated.
        placed();
    }

    /**
     * Gives the mask the window rectangle, the display size and a monotonic timestamp of this
     * placement.
     */
    private void placed() {
        captureMask.placed(params.x, params.y, params.width, params.height,
                display.width(), display.height(), SystemClock.elapsedRealtime());
    }

    OverlayCaptureMask captureMask() {
        return captureMask;
    }

    /**
     * Animates from the current position to the corner over 220ms with deceleration. The mask
     * stays invalidated until the frame where progress reaches 1 calls placed; cancel stops the
     * animator without running that frame.
     */
    private void snapToCorner() {
        cancelSnap();
        int targetX = right ? usable.right - params.width : usable.left;
        int targetY = bottom ? usable.bottom - params.height : usable.top;
        int startWindowX = params.x;
        int startWindowY = params.y;
        snapAnimation = ValueAnimator.ofFloat(0f, 1f);
        snapAnimation.setDuration(220L);
        snapAnimation.setInterpolator(new DecelerateInterpolator());
        snapAnimation.addUpdateListener(animation -> {
            // Frames can still arrive after hide has cleared the panel.
            if (panel == null) {
                return;
            }
            float progress = (float) animation.getAnimatedValue();
            // Linear in progress: start 100, target 20, progress 0.5 gives 60.
            params.x = Math.round(startWindowX
                    + (targetX - startWindowX) * progress);
            params.y = Math.round(startWindowY
                    + (targetY - startWindowY) * progress);
            wm.updateViewLayout(panel, params);
            if (progress == 1f) {
                placed();
            }
        });
        captureMask.invalidate();
        snapAnimation.start();
    }

    private void cancelSnap() {
        if (snapAnimation != null) {
            snapAnimation.cancel();
            snapAnimation = null;
        }
    }

    /**
     * Can be called without a shown panel; the view is only removed when one exists.
     */
    void hide() {
        cancelSnap();
        captureMask.invalidate();
        // Emptied so the next show sizes and places its fresh 1x1 params again.
        usable.setEmpty();
        context.getSharedPreferences("game_configuration", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(predictionListener);
        if (panel != null) {
            wm.removeView(panel);
            panel = null;
        }
        latestSnapshot = null;
    }

    /**
     * Visible only when the preference is on and the configuration is supported; the evaluation
     * receives the snapshot, which may be null.
     */
    private void applyPrediction(AndroidGameSnapshot snapshot) {
        predictionVisible = preferences.predictionEnabled()
                && HandPrediction.supported(configuration);
        panel.prediction(predictionVisible
                ? HandPrediction.evaluate(snapshot, configuration)
                : null);
    }

    /**
     * Registered in show and removed in hide. A prediction toggle re-renders the last snapshot
     * through update, calibrated only when a snapshot exists; seat-count or dual-history changes
     * are passed to the panel.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener predictionListener =
            (prefs, key) -> {
                if ("showHandPrediction".equals(key)) {
                    update(latestSnapshot,
                            latestSnapshot != null && latestSnapshot.calibrated);
                } else if (GamePreferences.SEAT_COUNT_KEY.equals(key)
                        || GamePreferences.DUAL_HAND_HISTORY_KEY.equals(key)) {
                    historySettings();
                }
            };

    private void historySettings() {
        panel.seatCountMode(preferences.seatCountMode());
        panel.dualHandHistory(preferences.dualHandHistory());
    }

    void update(String message) {
        update(null, false, message, null);
    }

    /**
     * Renders a message-only state and clears latestSnapshot, so a later prediction toggle
     * re-renders with no snapshot.
     */
    void update(int[] dealt, boolean calibrated, String message, String[][] rankRows) {
        OverlayView current = panel;
        if (current == null) {
            return;
        }
        current.post(() -> {
            // Drops work queued for a panel that hide or a later show has replaced.
            if (panel != current) {
                return;
            }
            latestSnapshot = null;
            applyPrediction(null);
            refreshGeometry(true);
            current.render(dealt, calibrated, message, rankRows);
        });
    }

    void update(AndroidGameSnapshot snapshot, boolean calibrated) {
        OverlayView current = panel;
        if (current == null) {
            return;
        }
        current.post(() -> {
            if (panel != current) {
                return;
            }
            latestSnapshot = snapshot;
            applyPrediction(snapshot);
            // Reapplies the stored access state, so a blocked panel stays blocked across snapshot
            // updates.
            current.access(
                    accessCaption,
                    accessBlocked,
                    showAllowance);
            refreshGeometry(true);
            current.render(snapshot, calibrated);
        });
    }

    void updateAccess(
            AndroidGameSnapshot snapshot,
            boolean calibrated,
            String caption,
            boolean blocked,
            boolean allowance) {
        OverlayView current = panel;
        if (current == null) {
            return;
        }
        current.post(() -> {
            if (panel != current) {
                return;
            }
            // Stored so later snapshot updates and the tap handler use this access state.
            accessCaption = caption;
            accessBlocked = blocked;
            showAllowance = allowance;
            latestSnapshot = snapshot;
            applyPrediction(snapshot);
            current.access(caption, blocked, allowance);
            refreshGeometry(true);
            current.render(snapshot, calibrated);
        });
    }
}
