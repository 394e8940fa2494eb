/*
 * Serves a release from a temporary folder named by the release system property: update.apk of
 * 200,000 seeded random bytes and a release.json offering versionCode 200. Tests run check,
 * download and install through AppStart. They read back the file under filesDir/updates,
 * HostDevice.server.lastRange and the last system page. Others alter the package after the offer,
 * drop the release, snooze the automatic prompt, or call UpdateDownloadPolicy.sources directly.
 */
package com.zaltetia.tiantiancardcounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Update check, download and hand-over to the installer, against the server stand-in's release. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final AppStart app = new AppStart();
    private final Context context = RuntimeEnvironment.getApplication();
    private File release;
    private byte[] apk;

    @Before
    public void release() throws Exception {
        release = Files.createTempDirectory("release").toFile();
        apk = new byte[200_000];
        new Random(7).nextBytes(apk);
        Files.write(new File(release, "update.apk").toPath(), apk);
        Files.write(new File(release, "release.json").toPath(), ("{\"versionCode\":200,\"minSdk\":21,"
                + "\"channel\":\"bytequay\",\"versionName\":\"1.1.0\",\"notes\":\"修复识别问题\"}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("release", release.getPath());
        app.print = false;
    }

    @After
    public void noRelease() {
        // Clearing the property keeps this release from reaching any later test.
        System.clearProperty("release");
    }

    private File downloaded() {
        return new File(context.getFilesDir(), "updates/update.apk");
    }

    @Test
    public void newerReleaseDownloadsVerifiedAndGoesToTheInstaller() throws Exception {
        app.launch().run("back; job update");
        assertTrue(app.screen().contains("已下载 100%"));
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
        Intent install = app.systemPages.get(app.systemPages.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        app.launch().run("back; tap 检查更新; wait 1000");
        downloaded().getParentFile().mkdirs();
        // A partial download: the first 80,000 of the 200,000 bytes, plus a .source file naming
        // the URL it came from, which the resumed download must reuse.
        Files.write(downloaded().toPath(), Arrays.copyOf(apk, 80_000));
        Files.write(new File(downloaded().getPath() + ".source").toPath(),
                "https://updates.example/tiantian-cardcounter/files/update.apk".getBytes(StandardCharsets.UTF_8));
        app.run("tap 下载更新; wait 1500");
        // The open-ended HTTP range bytes=80000- asks only for the remaining 120,000 bytes, and
        // appended to the partial file they rebuild the whole package.
        assertEquals("bytes=80000-", HostDevice.server.lastRange);
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
    }

    @Test
    public void packageThatDoesNotMatchItsOfferIsRefused() throws Exception {
        app.launch().run("back; tap 检查更新; wait 1000");
        byte[] other = apk.clone();
        // Flipping one bit of byte 100 after the offer was read keeps the size but not the
        // content, so the check fails and the file is removed.
        other[100] ^= 1;
        Files.write(new File(release, "update.apk").toPath(), other);
        app.run("tap 下载更新; wait 1500");
        assertTrue(app.screen(), app.screen().contains("安装包校验失败，请重新下载"));
        assertFalse(downloaded().exists());
    }

    @Test
    public void withoutNewerReleaseThePageSaysSo() throws Exception {
        // Clears the property set in release(), so the check finds no newer release.
        System.clearProperty("release");
        app.launch().run("tap 检查更新; wait 1000");
        assertTrue(app.screen().contains("已是最新版本"));
    }

    @Test
    public void autoCheckPromptsOnceADayAndLaterSnoozesTheVersion() throws Exception {
        app.launch().run("wait 1000");
        assertTrue(app.screen().contains("发现新版本 1.1.0"));
        app.run("tap 稍后");
        long snoozed = AppUpdates.prefs(context).getLong("snooze-200", 0);
        // Tapping later stores a snooze time under snooze-200, at least 7 days ahead less 60
        // seconds for elapsed time; the next launch then shows no prompt.
        assertTrue(snoozed >= System.currentTimeMillis() + 7 * StandInServer.DAY - 60_000);
        AppStart again = new AppStart();
        again.print = false;
        again.launch().run("wait 1000");
        assertFalse(again.screen().contains("发现新版本"));
    }

    @Test
    public void offerUrlsComeFromTheOfferAndABadOneRejectsIt() throws IOException {
        String url = "https://updates.example/a.apk", cdn = "https://cdn.example/a.apk";
        // An empty second source is left out, and a non-empty one follows the primary url; a
        // string that does not parse as a URL makes sources throw IOException.
        assertArrayEquals(new String[]{url}, UpdateDownloadPolicy.sources(url, "", "", "1.1.0", "bytequay"));
        assertArrayEquals(new String[]{url, cdn}, UpdateDownloadPolicy.sources(url, cdn, "", "1.1.0", "bytequay"));
        try {
            UpdateDownloadPolicy.sources("not a url", "", "", "1.1.0", "bytequay");
            throw new AssertionError("accepted");
        } catch (IOException expected) {
        }
    }
}
