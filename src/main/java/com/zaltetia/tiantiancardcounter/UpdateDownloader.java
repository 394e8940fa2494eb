/*
 * Downloads an update package into a target file with resume support, accepting it only when its
 * length equals the expected size and its SHA-256 matches. A sidecar ".source" file records which
 * URL the partial bytes came from; download tries that URL first and discards partial data that
 * came from anywhere else. Each attempt rehashes the bytes already on disk, asks for the rest with
 * a Range header, checks the 200/206 response headers, then streams while reporting whole
 * percentages. Cancellation is polled through the supplier and the thread's interrupt flag;
 * Cancelled is rethrown at once, while other failures move on to the next URL until none remain.
 */
package com.zaltetia.tiantiancardcounter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

final class UpdateDownloader {

    /**
     * Accepted range for expectedLength, checked before any file or network work: 1 KiB up to 300
     * MiB.
     */
    private static final long MAX_APK_BYTES = 300L * 1024L * 1024L;
    private static final int MIN_APK_BYTES = 1024;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;
    private final ConnectionFactory connections;

    enum StopReason {NONE, PAUSED, RECORDING}

    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    UpdateDownloader() {
        this(url -> (HttpURLConnection) url.openConnection());
    }

    UpdateDownloader(ConnectionFactory connections) {
        this.connections = connections;
    }

    /**
     * Being an IOException, this passes through the same catch in download, which rethrows it
     * instead of trying another URL, so a pause leaves the partial file and sidecar in place.
     */
    static final class Cancelled extends IOException {
        final StopReason reason;

        Cancelled(StopReason reason) {
            super(reason == StopReason.RECORDING ? "已暂停下载，请停止记牌后继续" : "下载已暂停，可继续下载");
            this.reason = reason;
        }
    }

    /**
     * Marks bytes on disk that cannot be trusted; download's catch deletes the target and sidecar
     * whenever it sees one.
     */
    private static final class InvalidContent extends IOException {
        InvalidContent(String message) {
            super(message);
        }
    }

    /**
     * The supplier's reason is checked before the interrupt flag, and isInterrupted does not clear
     * the flag, so every later check throws again.
     */
    private static void checkCancelled(Supplier<StopReason> cancellation) throws Cancelled {
        StopReason reason = cancellation.get();
        if (reason != StopReason.NONE) throw new Cancelled(reason);
        if (Thread.currentThread().isInterrupted()) throw new Cancelled(StopReason.PAUSED);
    }

    private static MessageDigest digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Emits two lowercase hex digits per byte (value & 255 turns -1 into 255, giving "ff"), so
     * sha256 only matches when given in lowercase.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        return builder.toString();
    }

    private static File sourceFile(File target) {
        return new File(target.getPath() + ".source");
    }

    /**
     * A missing sidecar, or one of 2048 bytes or more, counts as no recorded source.
     */
    private static String savedSource(File target) throws IOException {
        File source = sourceFile(target);
        return source.isFile() && source.length() < 2048L
                ? new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * A failed delete throws, so the download stops rather than resuming from stale bytes.
     */
    private static void discard(File target) throws IOException {
        if (target.exists() && !target.delete()) {
            throw new IOException("无法清理未完成的下载，请重试");
        }
        File source = sourceFile(target);
        if (source.exists() && !source.delete()) {
            throw new IOException("无法清理下载状态，请重试");
        }
    }

    void download(String primary, String legacy, String sha256, String primaryHint, String legacyHint,
                  File target, long expectedLength, Supplier<StopReason> cancellation,
                  IntConsumer progress) throws IOException {
        String[] urls = UpdateDownloadPolicy.sources(primary, legacy, sha256, primaryHint, legacyHint);
        if (expectedLength < MIN_APK_BYTES || expectedLength > MAX_APK_BYTES) {
            throw new IOException("安装包大小不正确");
        }
        // Try the source the partial file came from first so it can be resumed.
        String source = savedSource(target);
        // Only a recorded second URL needs moving; a recorded first URL is already in place.
        if (urls.length == 2 && urls[1].equals(source)) {
            urls = new String[]{urls[1], urls[0]};
        }
        // The partial file survives only if it came from the URL now tried first and is not longer
        // than expected.
        if (target.length() > expectedLength || !urls[0].equals(source)) {
            discard(target);
        }
        for (int index = 0; index < urls.length; index++) {
            HttpURLConnection connection = null;
            try {
                checkCancelled(cancellation);
                MessageDigest digest = digest();
                long current = target.isFile() ? target.length() : 0L;
                if (current > 0L) {
                    // Rehashing the existing bytes lets the final digest cover the whole file, not
                    // just the resumed part.
                    try (InputStream input = new FileInputStream(target)) {
                        byte[] buffer = new byte[32768];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            checkCancelled(cancellation);
                            digest.update(buffer, 0, read);
                        }
                    }
                    // A complete file with the right hash finishes without any request; with the
                    // wrong hash it is dropped and the download restarts from zero.
                    if (current == expectedLength) {
                        if (sha256.equals(hex(digest.digest()))) {
                            progress.accept(100);
                            return;
                        }
                        discard(target);
                        digest = digest();
                        current = 0L;
                    }
                }
                // For example 512 KiB of a 2 MiB package reports 25.
                progress.accept((int) (current * 100L / expectedLength));
                connection = connections.open(new URL(urls[index]));
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                // With redirects off, any 3xx status falls into the generic failure branch.
                connection.setInstanceFollowRedirects(false);
                // Identity encoding keeps byte counts in step with the file length and the
                // Content-Range offsets.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (current > 0L) {
                    connection.setRequestProperty("Range", "bytes=" + current + "-");
                }
                int status = connection.getResponseCode();
                // A 200 carries the whole file, so the offset resets and the output below opens
                // without append, overwriting partial data.
                if (status == HttpURLConnection.HTTP_OK) {
                    digest = digest();
                    current = 0L;
                    progress.accept(0);
                } else if (status == HttpURLConnection.HTTP_PARTIAL && current > 0L) {
                    // The range must match exactly: resuming at 1000 of 5000 bytes needs "bytes
                    // 1000-4999/5000", and a declared Content-Length, if any, must be 4000.
                    String expectedRange = "bytes " + current + "-" + (expectedLength - 1L) + "/"
                            + expectedLength;
                    long declaredLength = connection.getContentLengthLong();
                    if (!expectedRange.equals(connection.getHeaderField("Content-Range"))
                            || declaredLength >= 0L && declaredLength != expectedLength - current) {
                        throw new InvalidContent("续传响应不正确，请重新下载");
                    }
                } else {
                    // A 416, or a 206 nobody asked for, means the partial file is inconsistent and
                    // is discarded; other statuses fail without marking the content invalid.
                    throw status == 416
                            || status == HttpURLConnection.HTTP_PARTIAL
                            ? new InvalidContent("续传响应不正确，请重新下载")
                            : new IOException("安装包暂不可用，请重新检查更新");
                }
                String encoding = connection.getHeaderField("Content-Encoding");
                if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                    throw new InvalidContent("安装包传输格式不正确");
                }
                checkCancelled(cancellation);
                // The source is written before any bytes arrive, so a transfer cut short can
                // resume from the same URL.
                Files.write(sourceFile(target).toPath(),
                        urls[index].getBytes(StandardCharsets.UTF_8));
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(target, current > 0L)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    int lastProgress = -1;
                    while ((read = input.read(buffer)) != -1) {
                        checkCancelled(cancellation);
                        current += read;
                        // Fails before writing a buffer that would push the file past the expected
                        // size.
                        if (current > expectedLength) {
                            throw new InvalidContent("安装包大小不一致");
                        }
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        // Progress is only reported when the whole percentage changes.
                        int percent = (int) (current * 100L / expectedLength);
                        if (percent != lastProgress) {
                            progress.accept(percent);
                            lastProgress = percent;
                        }
                    }
                }
                checkCancelled(cancellation);
                if (current != expectedLength) {
                    // A short stream is not InvalidContent, so on the last URL the partial file
                    // and sidecar stay for a later resume.
                    throw new IOException("下载中断，可重试继续下载");
                }
                if (!sha256.equals(hex(digest.digest()))) {
                    throw new InvalidContent("安装包校验失败，请重新下载");
                }
                return;
            } catch (IOException e) {
                // Cancellation is checked after discarding invalid data, so a pause during a
                // failed attempt still surfaces as Cancelled.
                if (e instanceof InvalidContent) discard(target);
                checkCancelled(cancellation);
                if (e instanceof Cancelled) throw e;
                if (index + 1 == urls.length) throw e;
                // Before the next URL the target is cleared, since its bytes belong to the source
                // that just failed.
                discard(target);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }
}
