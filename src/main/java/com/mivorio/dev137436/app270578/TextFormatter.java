package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for times and download progress.
 */
public final class TextFormatter {
    private TextFormatter() {
    }

    /** A position or length in milliseconds as "m:ss" (or "h:mm:ss"); "0:00" for none. */
    public static String formatTime(int milliseconds) {
        return formatDuration(milliseconds / 1000);
    }

    public static String formatDuration(int seconds) {
        seconds = Math.max(seconds, 0);
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The format takes the bytes so far and the total, each as a size text. */
    public static String formatDownloadProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    /** The format takes the bytes so far as a size text, when the total is not known. */
    public static String formatDownloadProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Bytes in the kilobytes a progress bar counts, so that large files fit an int. */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
