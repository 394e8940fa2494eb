/*
 * Exercises the main screen through AppStart scripts: game setup and custom deck counts, screen
 * direction, starting and stopping counting, and the invite, membership, history, update and
 * diagnostics entries. Results are checked on the screen dump and in what GamePreferences loads
 * back. A second AppStart instance shows what survives a restart.
 */
package com.zaltetia.tiantiancardcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen's jobs, through MainActivity as the start command opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final AppStart app = new AppStart();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gameSetupIsSavedAndComesBackOnTheNextStart() throws Exception {
        app.print = false;
        app.launch().run("tap 更多游戏; tap 锄大地; tap 更多游戏; tap 自定义; tap 3 ×4; tap 2");
        assertTrue(app.screen(), app.screen().contains("3 ×2"));
        // A second AppStart launches again in the same application, so the custom setup has to
        // come back from storage.
        AppStart again = new AppStart();
        again.print = false;
        again.launch();
        String screen = again.screen();
        assertTrue(screen, screen.contains("3 ×2") && screen.contains("锄大地") && screen.contains("共52张"));
        assertEquals("自定义", new GamePreferences(context).load().game);
    }

    @Test
    public void invalidCustomSetupIsRefusedWithItsMessage() throws Exception {
        app.print = false;
        app.launch().run("tap 更多游戏; tap 自定义");
        String[] ranks = CardCounterEngine.RANKS;
        // Each rank button is labelled with its current count, ×1 for the first two ranks and ×4
        // for the rest, and tapping 0 clears it; afterwards no card is left.
        for (int rank = 0; rank < ranks.length; rank++)
            app.run("tap " + ranks[rank] + " ×" + (rank < 2 ? 1 : 4) + "; tap 0");
        app.run("tap 开始记牌");
        assertEquals("请至少保留一些牌", ShadowToast.getTextOfLatestToast());
        // The refusal shows only a toast; capture must not have started.
        assertFalse(CaptureService.isRunning());
    }

    @Test
    public void directionPageReturnsThePick() throws Exception {
        app.print = false;
        app.launch().run("tap 屏幕方向; tap 竖屏; tap 完成");
        assertEquals("竖屏", new GamePreferences(context).load().direction);
        assertTrue(app.screen().contains("竖屏"));
    }

    @Test
    public void countingStartsThroughBothConsentsAndStops() throws Exception {
        app.print = false;
        app.launch().run("tap 开始记牌");
        assertTrue(CaptureService.isRunning());
        assertTrue(app.screen().contains("停止记牌"));
        app.run("tap 停止记牌");
        assertFalse(CaptureService.isRunning());
        assertTrue(app.screen().contains("开始记牌"));
    }

    @Test
    public void entriesOpenTheirPagesAndSettingsAreStored() throws Exception {
        app.print = false;
        app.launch().run("tap 邀请好友");
        assertTrue(app.screen().contains("邀请好友，得免费次数"));
        app.run("back; tap 开通会员");
        assertTrue(app.screen().contains("请先登录，再购买会员"));
        // No release system property is set here, so the update page reports the current version
        // as latest, as in UpdateTest's case without a release.
        app.run("back; tap 双手出牌记录; tap 只显示对手; tap 检查更新");
        assertEquals(HistoryPresentation.DualHandHistory.OPPONENT, new GamePreferences(context).dualHandHistory());
        assertTrue(app.screen().contains("已是最新版本"));
        app.run("back; tap 复制诊断信息");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied diagnostics text is checked only for an app_open entry.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("app_open"));
    }
}
