/*
 * Keeps a text log capped at LIMIT characters by rewriting the whole file on each append and
 * dropping the oldest whole lines. recent and stack format text for the log.
 */
package com.zaltetia.tiantiancardcounter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Size-bounded diagnostic log, synced to disk on every append. */
final class DiagnosticJournal {
    private final File file;
    private final int LIMIT;

    DiagnosticJournal(File file) {
        this(file, 24000);
    }

    DiagnosticJournal(File file, int limit) {
        this.file = file;
        LIMIT = limit;
    }

    synchronized void append(String line) throws IOException {
        String text = read() + line + '\n';
        if (text.length() > LIMIT) {
            // Searching from LIMIT characters before the end keeps the newest LIMIT characters,
            // then moves forward to the next line start so no partial line survives.
            int cut = text.indexOf('\n', text.length() - LIMIT);
            text = text.substring(cut < 0 ? text.length() - LIMIT : cut + 1);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
    }

    synchronized String read() throws IOException {
        if (!file.exists()) return "";
        // Four bytes per character bounds any UTF-8 file that fits within LIMIT. A larger file
        // yields only the marker, so the next append rewrites the file as that marker plus the new
        // line.
        if (file.length() > LIMIT * 4L) return "[oversized diagnostic omitted]\n";
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Keeps the newest lines rather than the beginning of the journal. */
    static String recent(String value, int limit) {
        String marker = "[older events omitted; newest events below]\n";
        if (value.length() <= limit) return value;
        if (limit < marker.length()) return "";
        // With limit 100 and the 44-character marker, the newest 56 characters are searched for a
        // line start. If none is found, only the marker is returned.
        int cut = value.indexOf('\n', value.length() - (limit - marker.length()));
        return marker + (cut < 0 ? "" : value.substring(cut + 1));
    }

    static String stack(Throwable throwable) {
        StringBuilder output = new StringBuilder();
        Throwable current = throwable;
        // At most four exceptions in the cause chain are written, with up to 24 frames each, as
        // class names without messages.
        for (int level = 0; current != null && level < 4; level++, current = current.getCause()) {
            output.append(current.getClass().getName()).append('\n');
            StackTraceElement[] frames = current.getStackTrace();
            for (int i = 0; i < Math.min(24, frames.length); i++) {
                output.append(" at ").append(frames[i]).append('\n');
            }
        }
        return output.toString();
    }
}
