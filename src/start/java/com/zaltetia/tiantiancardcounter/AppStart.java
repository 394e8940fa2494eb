/*
 * Host side of the README start command, not part of the app: it opens the app's launcher activity
 * under Robolectric the way a user opens it, then runs the steps given in -Dsteps (separated by
 * ';', or read from a file with -Dsteps=@file). After each step it follows what the app asked the
 * system for (activities, results, services), prints the visible texts of every window, and
 * answers the system pages a user would answer (overlay permission, screen-recording consent).
 *   tap TEXT        clicks the view whose text or description is TEXT (else contains it)
 *   type HINT=VALUE types VALUE into the field whose hint or text is HINT
 *   back            presses back on the top page or dialog
 *   wait MS         lets MS milliseconds pass for the app's threads
 *   shot FILE       renders the windows into a PNG file
 *   frames PATH     hands a PNG, or the PNGs of a folder in name order, to the screen recording
 *   drag DX DY      drags the floating panel by DX, DY pixels and lets go
 *   turn            turns the device between portrait and landscape
 *   job NAME        runs a named job's steps (see JOBS)
 *   quiet / show    stops / resumes printing the texts after each step
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Named jobs: the steps a user takes for each of the app's jobs. */
    static final Map<String, String> JOBS = new LinkedHashMap<>();

    static {
        JOBS.put("count-doudizhu", "turn; tap 开始记牌; wait 1500; frames stubs/frames/doudizhu/1-deal.png;"
                + " frames stubs/frames/doudizhu/2-left-plays.png; frames stubs/frames/doudizhu/3-own-play.png;"
                + " frames stubs/frames/doudizhu/4-right-plays.png");
        JOBS.put("count-chudadi", "tap 更多游戏; tap 锄大地; turn; tap 开始记牌; wait 1500;"
                + " frames stubs/frames/chudadi/1-deal.png; frames stubs/frames/chudadi/2-opposite-plays.png;"
                + " frames stubs/frames/chudadi/3-right-plays.png; frames stubs/frames/chudadi/4-own-play.png;"
                + " frames stubs/frames/chudadi/5-left-plays.png");
        JOBS.put("sign-up", "tap 登录 / 注册; type 手机号=13800138000; type 密码=secret1; tap 注册新账号; wait 1500");
        JOBS.put("buy", "job sign-up; tap 查看会员套餐 · 不自动续费; wait 800; tap 微信购买会员; wait 1500");
        JOBS.put("update", "tap 检查更新; wait 1500; tap 下载更新; wait 1500; tap 安装更新; wait 500");
    }

    final List<ActivityController<? extends Activity>> pages = new ArrayList<>();
    final List<Integer> requestCodes = new ArrayList<>();
    final List<Intent> startIntents = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    boolean print = true;
    final List<Intent> systemPages = new ArrayList<>();
    String lastToast;

    @Test
    public void start() throws Exception {
        launch();
        String steps = System.getProperty("steps", "");
        if (steps.startsWith("@")) steps = new String(Files.readAllBytes(new File(steps.substring(1)).toPath()), "UTF-8");
        run(steps);
    }

    /** Opens the launcher activity as a user does; tests start here too. */
    AppStart launch() throws Exception {
        HostDevice.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher, -1);
        settle(300);
        if (print) texts();
        return this;
    }

    void run(String steps) throws Exception {
        for (String raw : steps.split("[;\n]")) {
            String step = raw.trim();
            if (step.isEmpty()) continue;
            String verb = step.split(" ", 2)[0], arg = step.contains(" ") ? step.split(" ", 2)[1].trim() : "";
            System.out.println("\n> " + step);
            if (verb.equals("job")) {
                if (!JOBS.containsKey(arg)) throw new IllegalArgumentException("no job " + arg + "; jobs: " + JOBS.keySet());
                run(JOBS.get(arg));
                continue;
            }
            if (verb.equals("tap")) tap(arg);
            else if (verb.equals("type")) type(arg.substring(0, arg.indexOf('=')).trim(), arg.substring(arg.indexOf('=') + 1).trim());
            else if (verb.equals("back")) back();
            else if (verb.equals("wait")) settle(Long.parseLong(arg));
            else if (verb.equals("shot")) shot(new File(arg));
            else if (verb.equals("frames")) HostDevice.frames(new File(arg), () -> settle(200));
            else if (verb.equals("turn")) HostDevice.turn();
            else if (verb.equals("drag")) drag(Integer.parseInt(arg.split(" ")[0]), Integer.parseInt(arg.split(" ")[1]));
            else if (verb.equals("quiet")) print = false;
            else if (verb.equals("show")) print = true;
            else throw new IllegalArgumentException("unknown step " + step);
            settle(300);
            if (print) texts();
        }
    }

    /** Lets time pass on the main looper while the app's worker threads run, then follows the app. */
    void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            follow();
            try { Thread.sleep(20); } catch (InterruptedException stop) { return; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    Activity top() { return pages.isEmpty() ? null : pages.get(pages.size() - 1).get(); }

    /** Starts, finishes and result deliveries the system would carry out for the app. */
    void follow() {
        Application app = RuntimeEnvironment.getApplication();
        for (boolean again = true; again; ) {
            again = false;
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) System.out.println("  [toast] " + toast);
            lastToast = toast;
            Activity top = top();
            ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
            Intent started = forResult != null ? forResult.intent : shadowOf(app).getNextStartedActivity();
            if (started != null) {
                again = true;
                if (forResult != null) shadowOf(app).getNextStartedActivity();
                open(started, forResult == null ? -1 : forResult.requestCode);
                continue;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                again = true;
                startService(service);
                continue;
            }
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                again = true;
                stopService(stopped.getComponent().getClassName());
                continue;
            }
            for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) { again = true; stopService(entry.getKey()); }
            }
            if (top != null && top.isFinishing()) {
                again = true;
                ActivityController<? extends Activity> page = pages.remove(pages.size() - 1);
                int requestCode = requestCodes.remove(requestCodes.size() - 1);
                Intent startIntent = startIntents.remove(startIntents.size() - 1);
                ShadowActivity shadow = shadowOf(page.get());
                page.pause().stop().destroy();
                System.out.println("  [closed " + page.get().getClass().getSimpleName() + "]");
                Activity below = top();
                if (below != null) {
                    if (requestCode >= 0) shadowOf(below).receiveResult(startIntent, shadow.getResultCode(), shadow.getResultIntent());
                    pages.get(pages.size() - 1).restart().resume();
                }
            }
        }
    }

    void open(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        Application app = RuntimeEnvironment.getApplication();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            systemPages.add(intent);
            Intent answer = HostDevice.system(intent);
            System.out.println("  [system] " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                    + (answer == null ? "" : " -> answered"));
            Activity top = top();
            if (top != null && requestCode >= 0)
                shadowOf(top).receiveResult(intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            Activity below = top();
            if (below != null) pages.get(pages.size() - 1).pause();
            ActivityController<? extends Activity> page = Robolectric.buildActivity(type, intent).setup();
            if (below != null) pages.get(pages.size() - 1).stop();
            pages.add(page);
            requestCodes.add(requestCode);
            startIntents.add(intent);
            System.out.println("  [opened " + type.getSimpleName() + "]");
        } catch (ClassNotFoundException missing) {
            System.out.println("  [not in this build: " + component.getClassName() + "]");
        }
    }

    @SuppressWarnings("unchecked")
    void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
                System.out.println("  [service started " + name.substring(name.lastIndexOf('.') + 1) + "]");
            }
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException missing) {
            System.out.println("  [not in this build: " + name + "]");
        }
    }

    void stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller == null) return;
        controller.destroy();
        System.out.println("  [service stopped " + name.substring(name.lastIndexOf('.') + 1) + "]");
    }

    /** The root views of all windows, bottom first: pages, dialogs and the floating panel. */
    static List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews())
            if (root.isShown()) roots.add(root);
        return roots;
    }

    void texts() {
        System.out.print(screen());
    }

    /** The visible texts of every window, as the start command prints them. */
    String screen() {
        StringBuilder all = new StringBuilder();
        for (View root : windows()) {
            String title = root.getContext() instanceof Activity ? root.getContext().getClass().getSimpleName() : root.getClass().getSimpleName();
            android.view.WindowManager.LayoutParams params = floating(root);
            if (params != null) {
                title += " at " + params.x + "," + params.y + " size " + params.width + "x" + params.height;
            }
            StringBuilder out = new StringBuilder("  == " + title + " ==\n");
            collect(root, out);
            all.append(out);
        }
        return all.toString();
    }

    static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = label(view);
        if (!text.isEmpty()) out.append("  | ").append(text.replace("\n", " / ")).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    static String label(View view) {
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            return "[" + (field.getHint() == null ? "" : field.getHint()) + ": " + field.getText() + "]";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            return view.isClickable() && !view.isEnabled() ? text + " (disabled)" : text;
        }
        if (!(view instanceof ViewGroup) && !(view instanceof TextView) && !(view instanceof android.widget.ImageView)
                && view.getWidth() > 0) return drawn(view);
        if (view.getContentDescription() != null && (view.isClickable() || !(view instanceof ViewGroup)))
            return "(" + view.getContentDescription() + ")";
        return "";
    }

    /** The texts a custom-drawn view paints, row by row from the top. */
    static String drawn(View view) {
        List<float[]> at = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        Canvas recorder = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                float[] mapped = {x, y};
                getMatrix().mapPoints(mapped);
                at.add(mapped);
                texts.add(text);
            }
        };
        view.draw(recorder);
        Integer[] order = new Integer[texts.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        java.util.Arrays.sort(order, (a, b) -> Math.abs(at.get(a)[1] - at.get(b)[1]) > 2
                ? Float.compare(at.get(a)[1], at.get(b)[1]) : Float.compare(at.get(a)[0], at.get(b)[0]));
        StringBuilder out = new StringBuilder();
        float row = Float.NaN;
        for (int i : order) {
            if (!Float.isNaN(row) && Math.abs(at.get(i)[1] - row) > 2) out.append("\n");
            else if (out.length() > 0) out.append(' ');
            row = at.get(i)[1];
            out.append(texts.get(i));
        }
        return out.toString();
    }

    static View find(String text, boolean editable) {
        List<View> roots = windows();
        for (int exact = 1; exact >= 0; exact--) {
            for (int i = roots.size() - 1; i >= 0; i--) {
                View found = find(roots.get(i), text, exact == 1, editable);
                if (found != null) return found;
            }
        }
        throw new IllegalStateException("nothing shows \"" + text + "\"");
    }

    static View find(View view, String text, boolean exact, boolean editable) {
        if (!view.isShown()) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text, exact, editable);
                if (found != null) return found;
            }
        }
        if (editable != view instanceof EditText) return null;
        List<String> names = new ArrayList<>();
        if (view instanceof TextView) names.add(((TextView) view).getText().toString());
        if (view instanceof EditText && ((EditText) view).getHint() != null) names.add(((EditText) view).getHint().toString());
        if (view.getContentDescription() != null) names.add(view.getContentDescription().toString());
        for (String name : names) if (exact ? name.equals(text) : name.contains(text)) return view;
        return null;
    }

    /** An item of a list that is not laid out on the small screen, found through its adapter. */
    static boolean tapListItem(View view, String text) {
        if (view instanceof AdapterView && view.isShown()) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    return true;
                }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tapListItem(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    void tap(String text) {
        View view;
        try {
            view = find(text, false);
        } catch (IllegalStateException notShown) {
            List<View> roots = windows();
            for (int i = roots.size() - 1; i >= 0; i--) if (tapListItem(roots.get(i), text)) return;
            throw notShown;
        }
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            if (clickable.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) clickable.getParent();
                int position = list.getPositionForView(clickable);
                list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
                return;
            }
            clickable = (View) clickable.getParent();
        }
        if (!clickable.isEnabled()) throw new IllegalStateException("\"" + text + "\" is disabled");
        clickable.performClick();
    }

    /** The window's layout when it is the floating panel (an overlay window), else null. */
    static android.view.WindowManager.LayoutParams floating(View root) {
        return root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                && ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).type
                == android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                ? (android.view.WindowManager.LayoutParams) root.getLayoutParams() : null;
    }

    void drag(int dx, int dy) {
        View panel = null;
        for (View root : windows()) if (floating(root) != null) panel = root;
        if (panel == null) throw new IllegalStateException("no floating panel");
        android.view.WindowManager.LayoutParams at = floating(panel);
        float x = at.x + at.width / 2f, y = at.y + at.height / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    void type(String hint, String value) {
        EditText field = (EditText) find(hint, true);
        field.requestFocus();
        field.setText(value);
    }

    void back() {
        List<View> roots = windows();
        View root = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        if (root != null && !(root.getContext() instanceof Activity && root == ((Activity) root.getContext()).getWindow().getDecorView())) {
            root.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        } else if (top() != null) top().onBackPressed();
    }

    void shot(File file) throws Exception {
        View base = top() == null ? null : top().getWindow().getDecorView();
        int width = base == null ? 1080 : Math.max(1, base.getWidth()), height = base == null ? 1920 : Math.max(1, base.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        for (View root : windows()) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("  [saved " + file + "]");
    }
}
