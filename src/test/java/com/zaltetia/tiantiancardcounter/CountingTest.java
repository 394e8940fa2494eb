/*
 * Runs counting through AppStart scripts and reads the floating panel from the screen dump, from
 * its '== OverlayView' header on. Tests check seat histories and remaining counts for doudizhu and
 * chudadi frames, corner snapping, panel settings and resizing. They also cover the refresh of a
 * stale detector model copy and the block once the daily allowance is spent.
 */
package com.zaltetia.tiantiancardcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screen recording to floating panel, through CaptureService as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class CountingTest {
    private final AppStart app = new AppStart();

    @After
    public void stop() throws Exception {
        if (CaptureService.isRunning()) app.run("tap 停止记牌");
    }

    private String panel() {
        String screen = app.screen();
        // With no panel in the dump, indexOf gives -1 and substring throws instead of an assertion
        // failing.
        return screen.substring(screen.indexOf("== OverlayView"));
    }

    @Test
    public void doudizhuFramesCountCardsAndSeatHistories() throws Exception {
        app.print = false;
        app.launch().run("job count-doudizhu");
        String panel = panel();
        assertTrue(panel, panel.contains("55 上") && panel.contains("33 我") && panel.contains("KK 下"));
        // Deck less the own 17 cards and the opponents' 55 and KK.
        assertTrue(panel, panel.contains("0 0 2 3 1 3 3 3 3 3 3 3 1 3 2"));
    }

    @Test
    public void fourPlayerFramesCountEachSeat() throws Exception {
        app.print = false;
        app.launch().run("job count-chudadi");
        String panel = panel();
        assertTrue(panel, panel.contains("QQ 上") && panel.contains("9 对") && panel.contains("22 下"));
        assertTrue(panel, panel.contains("0 0 2 3 3 1 3 3 2 3 3 3 3 3 2"));
    }

    @Test
    public void panelSnapsToTheNearestCornerAndKeepsIt() throws Exception {
        app.print = false;
        app.launch().run("turn; tap 开始记牌; wait 1500; drag -300 200; wait 500");
        // The drag of (-300, 200) must end with the panel snapped to x = 8 and corner 1 stored.
        assertTrue(app.screen(), app.screen().contains("OverlayView at 8,"));
        assertEquals(1, new GamePreferences(RuntimeEnvironment.getApplication()).overlayGameCorner());
        app.run("tap 停止记牌; tap 开始记牌; wait 1500");
        // After a stop and a start, the position prefix 8,2 shows the stored corner was used
        // again.
        assertTrue(app.screen(), app.screen().contains("OverlayView at 8,2"));
    }

    @Test
    public void panelFollowsPredictionAndSeatCountSettings() throws Exception {
        app.print = false;
        app.launch().run("turn; tap 开始记牌; wait 1500; frames stubs/frames/doudizhu/1-deal.png");
        assertFalse(panel().contains("预测"));
        int height = height();
        app.run("tap 手牌预测; tap 各家牌数; tap 剩余; wait 300");
        String panel = panel();
        assertTrue(panel, panel.contains("预测 · 上 —   下 —") && panel.contains("我 17"));
        // The prediction row is added below, so the panel grows.
        assertTrue(panel, height() > height);
    }

    private int height() {
        // (?s) lets .* span the multi-line dump so only the height of 'OverlayView at X,Y size
        // WxH' remains; without that line the whole dump is left and parseInt throws.
        return Integer.parseInt(app.screen().replaceAll("(?s).*OverlayView at \\S+ size \\d+x(\\d+).*", "$1"));
    }

    @Test
    public void panelShownAgainAfterHidingIsSizedAgain() {
        OverlayController overlay = new OverlayController(RuntimeEnvironment.getApplication());
        overlay.show("等待");
        String shown = app.screen();
        overlay.hide();
        overlay.show("等待");
        assertEquals(shown, app.screen());
        overlay.hide();
    }

    @Test
    public void staleModelCopyIsReplacedAfterAnUpdate() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File model = new File(context.getFilesDir(), "detector.mnn");
        // An outdated copy: 2,000,000 bytes last modified at 1,000,000 ms, before the update time
        // set next.
        Files.write(model.toPath(), new byte[2_000_000]);
        model.setLastModified(1_000_000L);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .lastUpdateTime = System.currentTimeMillis();
        MnnDetector detector = new MnnDetector();
        detector.initialize(context);
        detector.close();
        try (InputStream asset = context.getAssets().open("models/detector.mnn")) {
            // Only lengths are compared: the copy counts as replaced when its size equals the
            // bundled asset's.
            assertEquals(asset.readAllBytes().length, model.length());
        }
    }

    @Test
    public void usedUpAllowanceBlocksThePanelAndItsTapOpensPurchase() throws Exception {
        app.print = false;
        GameAllowanceStore allowance = new GameAllowanceStore(RuntimeEnvironment.getApplication());
        // Ten distinct round ids use up the allowance before launch.
        for (int round = 0; round < 10; round++) assertTrue(allowance.admit("earlier-" + round));
        app.launch().run("job count-doudizhu");
        assertTrue(panel(), panel().contains("可用额度已用完"));
        // A zero-length drag is the tap on the blocked panel; with no one signed in, purchase asks
        // for sign-in first.
        app.run("drag 0 0");
        assertTrue(app.screen(), app.screen().contains("请先登录，再购买会员"));
    }
}
