/*
 * Sends requests to the local backend through an OkHttp client that chains PNMHeadersInterceptor
 * and then PNMGzipInterceptor, and reads back the headers the backend received. It checks the API
 * key, model and OS headers, and that the device id header is missing when the first constructor
 * argument is null. It also checks that only POST bodies without a Content-Encoding are gzipped.
 */
package com.dorletro.pointme.sdk.api.interceptor;

import static org.junit.Assert.assertEquals;

import com.brisalio.acoustiguidemobile.AppHost;
import com.sun.net.httpserver.Headers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.*;

@RunWith(RobolectricTestRunner.class)
public class PNMInterceptorsTest {
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new PNMHeadersInterceptor(null, "Pixel 8", "Android 15", "key-1"))
            .addInterceptor(new PNMGzipInterceptor()).build();

    private String send(Request.Builder request) throws Exception {
        try (Response response = client.newCall(request.build()).execute()) {
            // execute is synchronous, so the backend's last request headers belong to this call.
            Headers sent = AppHost.backend.getLastRequestHeaders();
            // getFirst returns null for an absent header, which prints as "null".
            return response.code() + " " + sent.getFirst("X-Api-Key") + " " + sent.getFirst("X-Device-Id") + " "
                    + sent.getFirst("X-Device-Model") + " " + sent.getFirst("X-OS-Version") + " " + sent.getFirst("Content-Encoding");
        }
    }

    @Test
    public void addTheDeviceHeadersAndGzipOnlyUnencodedBodies() throws Exception {
        AppHost.prepare();
        String logs = AppHost.backend.getBaseUrl() + "logs";
        RequestBody json = RequestBody.create("[{\"logLevel\":1,\"message\":\"m1\",\"timeStamp\":5}]", MediaType.get("application/json"));
        int before = AppHost.backend.getLogItems().size();
        // The backend reads the body as gzip because the header says so: a plain body would be refused.
        assertEquals("200 key-1 null Pixel 8 Android 15 gzip", send(new Request.Builder().url(logs).post(json)));
        assertEquals("200 key-1 null Pixel 8 Android 15 identity",
                send(new Request.Builder().url(logs).header("Content-Encoding", "identity").post(json)));
        // A GET has no body, so no Content-Encoding is added.
        assertEquals("200 key-1 null Pixel 8 Android 15 null", send(new Request.Builder().url(AppHost.backend.getBaseUrl() + "configuration")));
        // Both POSTs are stored, and the GET adds none.
        assertEquals(before + 2, AppHost.backend.getLogItems().size());
    }
}
