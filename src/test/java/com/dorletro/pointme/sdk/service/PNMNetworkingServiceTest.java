/*
 * Tests how PNMNetworkingService obtains its server configuration and how it behaves in offline
 * mode. Each test swaps the private pointMeApi field by reflection between three clients: the test
 * backend's own client, one aimed at a closed loopback port, and one aimed at a path the backend
 * lacks. fetch reports threshold, log level and scan-angle count, plus "offline" when the offline
 * preference is set. Together they show the fallback order: stored configuration, else defaults.
 * They also show that offline mode blocks other calls until a configuration fetch succeeds, and
 * that OkHttp's logs carry no API key, device header or response body.
 */
package com.dorletro.pointme.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.brisalio.acoustiguidemobile.AppHost;
import com.dorletro.pointme.sdk.SdkHost;
import com.dorletro.pointme.sdk.api.PNMApi;
import com.dorletro.pointme.sdk.api.dto.PNMServerConfiguration;
import com.dorletro.pointme.sdk.api.dto.serialization.BitmapDeserializer;
import com.dorletro.pointme.sdk.prefs.PrefsManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class PNMNetworkingServiceTest {
    @After
    public void tearDown() throws Exception {
        SdkHost.reset();
    }

    private static PNMApi api(String baseUrl) {
        // These Retrofit clients parse with a Gson that has BitmapDeserializer registered for
        // Bitmap.
        Gson gson = new GsonBuilder().registerTypeAdapter(Bitmap.class, new BitmapDeserializer()).create();
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create(gson)).build().create(PNMApi.class);
    }

    /**
     * Sets the client, then waits up to 5 seconds; a failure completes the future exceptionally,
     * so get throws and fails the test.
     */
    private static String fetch(PNMNetworkingService network, Object api) throws Exception {
        SdkHost.field(PNMNetworkingService.class, "pointMeApi").set(network, api);
        CompletableFuture<PNMServerConfiguration> got = new CompletableFuture<>();
        network.getConfiguration(got::complete, got::completeExceptionally);
        PNMServerConfiguration config = got.get(5, TimeUnit.SECONDS);
        return config.getPositionChangeThreshold() + " " + config.getLogLevel() + " " + config.getBleScanAngles().length
                + (PrefsManager.INSTANCE.getBooleanValue(PrefsManager.INSTANCE.providePrefs(), "is_offline_mode") ? " offline" : "");
    }

    @Test
    public void fallsBackToTheStoredConfigurationElseTheDefaultsAndStaysOffline() throws Exception {
        Application app = SdkHost.prepare(); // first: the service reads the backend's address once
        PNMNetworkingService network = new PNMNetworkingService(app, new PNMLogsEmptyService(), "key");
        Object backend = SdkHost.field(PNMNetworkingService.class, "pointMeApi").get(network);
        // Port 1 on the loopback address gives a refused connection.
        PNMApi unreachable = api("http://127.0.0.1:1/pointme/");
        // Nothing stored yet, so the defaults 30, 5 and 16 are returned, and the failure switches
        // to offline mode.
        assertEquals("30 5 16 offline", fetch(network, unreachable));

        // Offline, nothing else reaches the backend: failure at once, or no answer for points.
        SdkHost.field(PNMNetworkingService.class, "pointMeApi").set(network, backend);
        // Taken before the calls, so the unchanged count below proves getPointsFor sent no request
        // while offline.
        int asked = AppHost.backend.getRequestCount("points");
        List<String> calls = new ArrayList<>();
        network.getPointsFor(48.8582, 2.2945, found -> calls.add("points"), error -> calls.add("points failed"));
        network.getUrl("2", url -> calls.add("url"), error -> calls.add(error.getMessage()));
        network.clickPoint("2", ok -> calls.add("click"), error -> calls.add(error.getMessage()));
        network.uploadLogs(List.of(), ok -> calls.add("logs"), error -> calls.add(error.getMessage()));
        String offline = "Can't invoke API request. Current mode is offline";
        // getUrl, clickPoint and uploadLogs each fail at once with the offline message;
        // getPointsFor calls neither callback, so only three entries appear.
        assertEquals(List.of(offline, offline, offline), calls);

        // A successful fetch returns the backend's 20, 4 and 16 and clears offline mode.
        assertEquals("20 4 16", fetch(network, backend));
        assertEquals(asked, AppHost.backend.getRequestCount("points"));
        // Once a configuration has been received, both a refused connection and a missing path
        // fall back to it, not to the defaults, and set offline mode again.
        assertEquals("20 4 16 offline", fetch(network, unreachable));
        assertEquals("20 4 16 offline", fetch(network, api(AppHost.backend.getBaseUrl() + "missing/")));
    }

    @Test
    public void onlineAFailedOrRefusedPointsRequestReachesFailureAndNoSecretIsLogged() throws Exception {
        Application app = SdkHost.prepare();
        PNMNetworkingService network = new PNMNetworkingService(app, new PNMLogsEmptyService(), "key");
        Object backend = SdkHost.field(PNMNetworkingService.class, "pointMeApi").get(network);
        List<String> logged = new CopyOnWriteArrayList<>();
        // Captures records from the okhttp3.OkHttpClient java.util.logging logger during one
        // fetch.
        Logger okhttp = Logger.getLogger("okhttp3.OkHttpClient");
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        okhttp.addHandler(handler);
        try {
            assertEquals("20 4 16", fetch(network, backend));
        } finally {
            // Removed in finally so the handler does not keep collecting after this block.
            okhttp.removeHandler(handler);
        }
        // A non-empty log shows the capture worked, so the check below is not passing on nothing.
        assertFalse(logged.isEmpty());
        assertTrue(String.valueOf(logged), logged.stream().noneMatch(line -> line.contains("X-Api-Key")
                || line.contains("X-Device") || line.contains("positionChangeThreshold")));

        // Online after the successful fetch, both failing clients must reach the failure callback;
        // a success completes with null, which assertNotNull rejects.
        for (PNMApi failing : List.of(api("http://127.0.0.1:1/pointme/"), api(AppHost.backend.getBaseUrl() + "missing/"))) {
            SdkHost.field(PNMNetworkingService.class, "pointMeApi").set(network, failing);
            CompletableFuture<Throwable> failed = new CompletableFuture<>();
            network.getPointsFor(48.8582, 2.2945, points -> failed.complete(null), failed::complete);
            assertNotNull(failed.get(5, TimeUnit.SECONDS));
        }
    }
}
