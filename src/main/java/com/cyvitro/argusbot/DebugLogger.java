package com.cyvitro.argusbot;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.Minecraft;

/**
 * Optional diagnostics logger for ArgusBot. Writes to argusbot-debug.log in
 * the Minecraft game directory, falling back to the working directory.
 *
 * Design notes:
 *   - Lines are buffered and flushed every 16 lines, or when logging is
 *     switched off.
 *   - The log file is opened once and reused across enable/disable toggles so
 *     we never spam the filesystem with open+close pairs.
 *   - Writer access is synchronized to keep the file stream and the buffer
 *     coherent.
 */
public final class DebugLogger {
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    // File name of the log; the resolved path is cached in logFile.
    private static final String LOG_NAME = "argusbot-debug.log";
    private static volatile File logFile;
    private static volatile boolean pathFailureReported;

    /** Flush the buffer to disk every N lines. Cheap enough for tick rate. */
    private static final int FLUSH_EVERY = 16;

    // Set once startup() has written its proof-of-life line.
    private static volatile boolean startupReported;

    private static volatile boolean enabled;
    private static BufferedWriter writer;
    private static File writerFile;
    private static int pending;

    /** Resolve the log file path from Minecraft.gameDirectory, cached. */
    private static File logFile() {
        File cached = logFile;
        if (cached != null) return cached;
        File resolved;
        try {
            Minecraft mc = Minecraft.getInstance();
            File gameDir = mc == null ? null : mc.gameDirectory;
            if (gameDir == null) {
                resolved = new File(LOG_NAME);
                reportPathFailure("Minecraft.gameDirectory unavailable; using working directory");
            } else {
                resolved = new File(gameDir, LOG_NAME);
            }
        } catch (Throwable t) {
            resolved = new File(LOG_NAME);
            reportPathFailure("gameDirectory lookup failed ("
                + t.getClass().getSimpleName() + "); using working directory");
        }
        logFile = resolved;
        return resolved;
    }

    /** One-shot stderr note so a missing debug log isn't a silent mystery. */
    private static void reportPathFailure(String detail) {
        if (pathFailureReported) return;
        pathFailureReported = true;
        System.err.println("[argusbot] DebugLogger: " + detail);
    }

    private DebugLogger() {}

    /** Toggle logging on/off; flushes pending lines when switching off. */
    public static synchronized void setEnabled(boolean value) {
        if (!value) flush();
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** Unconditional licence-flow logging; not gated by the debug toggle. */
    public static void licence(String message) {
        String line = "[" + LocalDateTime.now().format(FORMATTER) + "] " + message + System.lineSeparator();
        write(line);
    }

    public static void log(String message) {
        if (!enabled) return;
        String line = "[" + LocalDateTime.now().format(FORMATTER) + "] " + message + System.lineSeparator();
        write(line);
    }

    /** Log a state transition with a human label and optional detail string. */
    public static void logState(String from, String to, String detail) {
        if (!enabled) return;
        String line = String.format("[%s] STATE %s -> %s%s%n",
            LocalDateTime.now().format(FORMATTER), from, to,
            detail == null || detail.isEmpty() ? "" : " " + detail);
        write(line);
    }

    private static synchronized void write(String line) {
        try {
            File target = logFile();
            if (writer == null || writerFile == null || !writerFile.equals(target)) {
                flush();
                closeQuietly();
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(target, true), StandardCharsets.UTF_8), 8192);
                writerFile = target;
            }
            writer.write(line);
            if (++pending >= FLUSH_EVERY) {
                writer.flush();
                pending = 0;
            }
        } catch (IOException e) {
            // Swallow: diagnostics must never crash the client. Report the
            // failure once to stderr so "file didn't appear" is diagnosable.
            if (!pathFailureReported) {
                pathFailureReported = true;
                System.err.println("[argusbot] DebugLogger: cannot write "
                    + logFile() + " (" + e.getClass().getSimpleName() + ")");
            }
            closeQuietly();
        }
    }

    public static synchronized void flush() {
        if (writer == null) return;
        try { writer.flush(); } catch (IOException ignored) {}
        pending = 0;
    }

    private static synchronized void closeQuietly() {
        if (writer == null) return;
        try { writer.close(); } catch (IOException ignored) {}
        writer = null;
        writerFile = null;
    }

    /**
     * Proof-of-life write. Goes straight to disk through a fresh
     * open/close cycle on FIRST call, independent of {@link DebugLogger#setEnabled}
     * and of the buffered writer. Also mirrors to stdout so the line is
     * visible in the console even when file I/O is broken.
     */
    public static synchronized void startup() {
        if (startupReported) return;
        startupReported = true;
        File target = logFile();
        String path = target.getAbsolutePath();
        System.out.println("[argusbot] DebugLogger startup: path=" + path + " enabled=" + enabled);
        String line = "[" + LocalDateTime.now().format(FORMATTER) + "] DEBUG startup path="
            + path + " enabled=" + enabled + System.lineSeparator();
        // Fresh, standalone handle so a broken buffered writer can't swallow this line.
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(target, true);
                 OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                 BufferedWriter bw = new BufferedWriter(osw)) {
                bw.write(line);
                bw.flush();
            }
            System.out.println("[argusbot] DebugLogger startup: write succeeded");
        } catch (Throwable t) {
            // Catch everything: the marker line is either written or reported.
            System.err.println("[argusbot] DebugLogger startup: write failed for " + path);
            t.printStackTrace();
        }
    }
}
