/*
 * Buffers SDK log items for periodic upload and keeps a plain-text log of each session on disk.
 * saveLogs appends every item to the session text file. If the item's level passes the threshold,
 * it also queues the item in tempLogs or mainLogs. Once setParameters posts the runnable, a
 * Handler tick every logThreshold seconds moves tempLogs into mainLogs and hands mainLogs to the
 * delegate. The upload result comes back through logsSentSuccessfully or logsSentFailed. After
 * stop, leftovers are written as JSON and reloaded by the next start.
 */
package com.dorletro.pointme.sdk.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;
import com.dorletro.pointme.sdk.api.dto.serialization.PNMLogLevelAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class PNMLogsService implements PNMLogs {
    static final String TAG = "PNMLogsService";

    private Context context;
    private final String FILE_DIRECTORY = "pointme-sdk";
    private final String FILE_NAME = "logs.json";

    /**
     * Seconds between ticks, read each time the runnable re-posts itself, so a new value from
     * setParameters applies from the next tick.
     */
    private int logThreshold;
    /**
     * Highest level value kept. While null, every item is kept and parked in tempLogs.
     */
    private Integer logLevel = null;

    private Handler handler;
    private Gson gson;

    private List<PNMLogsItem> mainLogs = new ArrayList<>();
    private List<PNMLogsItem> tempLogs = new ArrayList<>();

    private Runnable readyForSendLogsRunnable;

    private boolean isStarted = false;
    private boolean isSendInProgress = false;
    private Delegate delegate;

    private File logsFile = null;

    public PNMLogsService(Context context, Delegate delegate) {
        // The no-argument Handler binds to the Looper of the constructing thread, so the service
        // must be built on a thread that has one, and every tick runs there.
        handler = new Handler();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(PNMLogsItem.LogLevel.class, new PNMLogLevelAdapter());
        gson = gsonBuilder.create();

        // Re-posts itself after each run, so one post keeps the ticks going until stop removes the
        // callback.
        readyForSendLogsRunnable = new Runnable() {
            @Override
            public void run() {
                readyForSend();
                handler.postDelayed(readyForSendLogsRunnable, TimeUnit.SECONDS.toMillis(logThreshold));
            }
        };

        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public void setParameters(int logLevel, int logThreshold) {
        this.logLevel = logLevel;
        this.logThreshold = logThreshold;

        // Items parked while the level was unknown are filtered now: with logLevel 2, items of
        // value 1 or 2 move to mainLogs, and a 3 is dropped by the clear below.
        for (PNMLogsItem item : tempLogs) {
            if (item.getLogLevel().getValue() <= logLevel) {
                mainLogs.add(item);
            }
        }

        tempLogs.clear();

        handler.post(readyForSendLogsRunnable);
    }

    @Override
    public void start() {
        // Repeat calls while started do nothing. Clearing first makes the reloaded JSON file the
        // whole starting content of mainLogs.
        if (!isStarted) {
            mainLogs.clear();
            tempLogs.clear();

            readLogsFromFile();

            isStarted = true;

            try {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                File logs_dir = new File(context.getFilesDir(), "logs");
                logs_dir.mkdirs();

                // Keep only the newest log files
                File[] filesList = logs_dir.listFiles();
                if (filesList != null) {
                    // Sorts paths in descending order. The names are timestamps, so this is newest
                    // first, and each file from index 4 on is deleted, leaving four old logs plus
                    // the one created below.
                    Arrays.sort(filesList, (a, b) -> b.compareTo(a));
                    for (int i = 4; i < filesList.length; i++) {
                        filesList[i].delete();
                    }
                }

                logsFile = new File(logs_dir, df.format(new Date()) + ".log");

                try {
                    BufferedWriter buf = new BufferedWriter(new FileWriter(logsFile, true), 1024);

                    String deviceInfo = String.format("Device manufacturer: %s\n" +
                                    "Device model: %s\n" +
                                    "Android version: %s\n" +
                                    "Code version: %s\n\n",
                            Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, String.valueOf(10003L));

                    buf.write(deviceInfo);
                    buf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A failure setting up the session file turns off text logging. A failure writing
                // only the header keeps the file in use.
                logsFile = null;
            }

        }
    }

    @Override
    public void stop() {
        handler.removeCallbacks(readyForSendLogsRunnable);
        isStarted = false;

        // Sends what is buffered one last time, or leaves it to the upload still in flight.
        // isStarted is already false, so both send callbacks then write the leftovers to the JSON
        // file for the next start to reload.
        readyForSend();
    }

    @Override
    public void saveLogs(PNMLogsItem logsItem) {
        if (logsFile != null) {
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logsFile, true), 1024)) {
                String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(logsItem.getTimeStamp()));
                String log = String.format("%s: %s\n", time, logsItem.getMessage());
                buf.write(log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The level filter covers the queues and Logcat only, since the text file above already
        // got every item.
        if (logLevel == null || logsItem.getLogLevel().getValue() <= logLevel) {
            // Items wait in tempLogs while not started, during an upload so the in-flight batch
            // stays untouched, or before the level is known.
            if (!isStarted || isSendInProgress || logLevel == null) {
                tempLogs.add(logsItem);
            } else {
                mainLogs.add(logsItem);
            }
            switch (logsItem.getLogLevel()) {
                case DEBUG:
                    Log.d(TAG, logsItem.toString());
                    break;
                case ERROR:
                    Log.e(TAG, logsItem.toString());
                    break;
                case INFO:
                    Log.i(TAG, logsItem.toString());
                    break;
                case TRACE:
                    Log.v(TAG, logsItem.toString());
                    break;
                case WARNING:
                    Log.w(TAG, logsItem.toString());
                    break;
            }
        }
    }

    @Override
    public void logsSentSuccessfully() {
        // The sent batch is dropped, and items that arrived during the upload become the next
        // batch.
        mainLogs.clear();
        mainLogs.addAll(tempLogs);
        tempLogs.clear();
        isSendInProgress = false;
        Log.i(TAG, "sent successful: " + tempLogs.size() + " temp, " + mainLogs.size() + " main");

        // After stop, no tick will run again, so leftovers go to the JSON file.
        if (!isStarted) {
            writeLogsToFile();
        }
    }

    @Override
    public void logsSentFailed() {
        isSendInProgress = false;

        // While started, the failed batch stays in mainLogs with newer items appended, so the next
        // tick resends all of it.
        if (isStarted) {
            mainLogs.addAll(tempLogs);
            tempLogs.clear();
            Log.e(TAG, "sent failed: " + tempLogs.size() + " temp, " + mainLogs.size() + " main");
            return;
        }

        Log.e(TAG, "sent failed: write to file");
        writeLogsToFile();
    }

    private void readLogsFromFile() {
        File logsDir = context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE);
        File logsFile = new File(logsDir, FILE_NAME);

        // Any read or parse error is caught and printed, leaving mainLogs unchanged.
        try (Scanner scanner = new Scanner(logsFile)) {
            scanner.useDelimiter("\n");
            StringBuilder sb = new StringBuilder();
            while (scanner.hasNext()) {
                sb.append(scanner.next());
            }

            PNMLogsItem[] array = gson.fromJson(sb.toString(), PNMLogsItem[].class);
            List<PNMLogsItem> list = Arrays.asList(array);

            Log.i(TAG, "read "+ list.size() +" logs");

            mainLogs.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Deleted even after a failed read, so saved entries are loaded at most once.
        logsFile.delete();
    }

    private void writeLogsToFile() {
        List<PNMLogsItem> oldLogs = new ArrayList<>();
        oldLogs.addAll(mainLogs);
        oldLogs.addAll(tempLogs);

        Log.i(TAG, "write "+ oldLogs.size() +" logs");

        File logsDir = context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE);
        File logsFile = new File(logsDir, FILE_NAME);
        // Without append, this replaces any earlier JSON file. Both buffers are cleared afterwards
        // even if the write failed.
        try (FileWriter fileWriter = new FileWriter(logsFile)) {
            fileWriter.write(gson.toJson(oldLogs));
        } catch (IOException e) {
            e.printStackTrace();
        }

        mainLogs.clear();
        tempLogs.clear();
    }

    private void readyForSend() {
        // While an upload is in flight, mainLogs is the batch being sent: it is neither changed
        // nor handed out again until the upload reports back.
        if (isSendInProgress) {
            return;
        }

        mainLogs.addAll(tempLogs);
        tempLogs.clear();

        if (mainLogs.size() > 0) {
            isSendInProgress = true;

            // mainLogs itself is passed, not a copy, so the delegate holds the same list this
            // service later clears.
            delegate.didLogsReadyForSend(mainLogs);
        }
    }

    /**
     * Receives each batch. The default does nothing, which leaves the send marked in progress
     * until a send callback arrives.
     */
    public interface Delegate {
        default void didLogsReadyForSend(List<PNMLogsItem> logsItems) {}
    }
}
