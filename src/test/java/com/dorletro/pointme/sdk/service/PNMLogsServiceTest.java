/*
 * Tests PNMLogsService with this class as its delegate: each batch handed to didLogsReadyForSend
 * goes to the swappable send consumer. The consumer built by uploading posts the batch through
 * PNMNetworkingService and reports back with logsSentSuccessfully or logsSentFailed. The tests
 * check filtering by the level given to setParameters, and that a batch failing at stop is kept
 * and sent once by the next start. They also check that no second batch goes out while one is
 * pending, and that LogFileComparator orders files by modification time.
 */
package com.dorletro.pointme.sdk.service;

import static com.dorletro.pointme.sdk.SdkHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.AppHost;
import com.dorletro.pointme.sdk.SdkHost;
import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;
import com.dorletro.pointme.sdk.api.dto.PNMLogsItem.LogLevel;
import com.dorletro.pointme.sdk.prefs.PrefsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PNMLogsServiceTest implements PNMLogsService.Delegate {
    private PNMLogsService logs;
    /**
     * Reassigned per test: an upload, a recorder of batches, or a failure when nothing may be
     * sent.
     */
    private Consumer<List<PNMLogsItem>> send;

    @Override
    public void didLogsReadyForSend(List<PNMLogsItem> batch) {
        send.accept(batch);
    }

    @After
    public void tearDown() throws Exception {
        SdkHost.reset();
    }

    /** The host's uploader: the batch goes to the backend; the result goes back to the logs service. */
    private PNMLogsService uploading(Application app, AtomicInteger done) {
        PNMNetworkingService network = new PNMNetworkingService(app, new PNMLogsEmptyService(), "key");
        // done counts finished uploads whether they succeeded or failed; the tests wait on it
        // instead of on the backend.
        send = batch -> network.uploadLogs(batch, ok -> { logs.logsSentSuccessfully(); done.incrementAndGet(); },
                error -> { logs.logsSentFailed(); done.incrementAndGet(); });
        return new PNMLogsService(app, this);
    }

    private void save(LogLevel level, String message) {
        logs.saveLogs(new PNMLogsItem(level, message));
    }

    private static void offline(boolean offline) {
        // The same preference key the networking service test reads; while it is true, uploads
        // fail at once with the offline message.
        PrefsManager.INSTANCE.put(PrefsManager.INSTANCE.providePrefs(), "is_offline_mode", offline);
    }

    private static List<String> received(int from) {
        // Skips items the backend held before the test, and renders each as "level message" for
        // comparison.
        return AppHost.backend.getLogItems().stream().skip(from)
                .map(item -> item.get("logLevel").getAsInt() + " " + item.get("message").getAsString()).collect(Collectors.toList());
    }

    @Test
    public void sendsBatchesUpToTheLevelAndKeepsWhatFailedForTheNextStart() throws Exception {
        Application app = SdkHost.prepare();
        int before = AppHost.backend.getLogItems().size();
        AtomicInteger done = new AtomicInteger();
        logs = uploading(app, done);
        logs.start();
        // Levels with a lower value are more severe (ERROR 1, WARNING 2, INFO 3); at INFO the
        // DEBUG item is dropped, so the backend gets "3 started" and "1 no fix".
        logs.setParameters(LogLevel.INFO.getValue(), 30);
        save(LogLevel.INFO, "started");
        save(LogLevel.DEBUG, "detail");
        save(LogLevel.ERROR, "no fix");
        await(() -> done.get() == 1);
        assertEquals(List.of("3 started", "1 no fix"), received(before));

        // Offline, the last batch at stop fails and is written for the next start.
        offline(true);
        save(LogLevel.WARNING, "weak signal");
        logs.stop();
        assertEquals(2, done.get());

        offline(false);
        logs = uploading(app, done);
        logs.start();
        // At TRACE the kept "2 weak signal" goes out on this start as the third upload.
        logs.setParameters(LogLevel.TRACE.getValue(), 30);
        await(() -> done.get() == 3);
        logs.stop();
        assertEquals(List.of("3 started", "1 no fix", "2 weak signal"), received(before));
        // Read once: a later start has nothing to send.
        send = batch -> fail("sent again: " + batch);
        logs = new PNMLogsService(app, this);
        logs.start();
        logs.setParameters(LogLevel.TRACE.getValue(), 30);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filtersByLevelOnceSetAndRetriesAFailedBatchWithTheNewItems() {
        List<String> batches = new ArrayList<>();
        send = batch -> batches.add(batch.stream().map(PNMLogsItem::getMessage).collect(Collectors.joining(" ")));
        logs = new PNMLogsService(RuntimeEnvironment.getApplication(), this);
        // Saved before start and dropped: only items saved after start reach a batch.
        save(LogLevel.ERROR, "before-start");
        logs.start();
        save(LogLevel.ERROR, "e1");
        save(LogLevel.INFO, "i1");
        save(LogLevel.WARNING, "w1");
        // Set after i1 was saved, yet i1 is excluded: the level also applies to items already
        // held, so e1 and w1 remain. t1 below is dropped as well.
        logs.setParameters(LogLevel.WARNING.getValue(), 30);
        save(LogLevel.TRACE, "t1");
        save(LogLevel.WARNING, "w2");
        shadowOf(Looper.getMainLooper()).idle();
        // Arrives while "e1 w1 w2" is still unanswered.
        save(LogLevel.ERROR, "during-send");
        // The timer comes round while the batch is still being sent: nothing is handed out again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After the failure the next period retries the same items plus during-send; after success
        // nothing is left, so no third batch appears.
        logs.logsSentFailed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        logs.logsSentSuccessfully();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(List.of("e1 w1 w2", "e1 w1 w2 during-send"), batches);
    }

    @Test
    public void logFilesMonthsApartCompareByAge() throws Exception {
        File old = File.createTempFile("old", ".log"), recent = File.createTempFile("recent", ".log");
        old.setLastModified(0);
        // Thirty days apart: the older file must compare as less, in both argument orders.
        recent.setLastModified(TimeUnit.DAYS.toMillis(30));
        assertTrue(LogFileComparator.INSTANCE.compare(old, recent) < 0);
        assertTrue(LogFileComparator.INSTANCE.compare(recent, old) > 0);
    }
}
