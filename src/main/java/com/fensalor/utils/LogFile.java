/*
 * Keeps one process-wide instance tied to the application context, so callers may pass any
 * context. log appends a line to a file in the app's files directory, and loadLogFile reads the
 * file back line by line. Both methods are synchronized on that instance, so a read made through
 * it never sees half of a write.
 */
package com.fensalor.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity log: one line per entry, kept in a file of the app's own storage.
 */
public class LogFile {

    private static final String FILE_NAME = "activity_log.txt";
    private static LogFile Instance;
    private final File file;

    public static synchronized LogFile getInstance(Context context) {
        if (Instance == null) {
            Instance = new LogFile(context.getApplicationContext());
        }
        return Instance;
    }

    private LogFile(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
    }

    public synchronized void log(String line) {
        try (FileWriter writer = new FileWriter(file, true)) {
            // Each entry gets its own newline, which readLine strips again when the file is read
            // back.
            writer.write(line + "\n");
        } catch (IOException e) {
            LogUtils.e("LogFile", e.getMessage());
        }
    }

    public synchronized List<Spanned> loadLogFile() throws IOException {
        List<Spanned> lines = new ArrayList<>();
        // When no entry has been logged yet, the result is an empty list rather than an error.
        if (!file.exists()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(new SpannableString(line));
            }
        }
        return lines;
    }
}
