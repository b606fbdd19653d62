package com.dorletro.pointme.sdk.api.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the device and API key headers to every request.
 */
public class PNMHeadersInterceptor implements Interceptor {
    private final String androidId;
    private final String deviceModel;
    private final String androidVersion;
    private final String apiKey;

    public PNMHeadersInterceptor(String androidId, String deviceModel, String androidVersion, String apiKey) {
        this.androidId = androidId;
        this.deviceModel = deviceModel;
        this.androidVersion = androidVersion;
        this.apiKey = apiKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        header(builder, "X-Api-Key", apiKey);
        header(builder, "X-Device-Id", androidId);
        header(builder, "X-Device-Model", deviceModel);
        header(builder, "X-OS-Version", androidVersion);
        return chain.proceed(builder.build());
    }

    // OkHttp refuses null header values, and ANDROID_ID may be null, so such a header is left out
    private static void header(Request.Builder builder, String name, String value) {
        if (value != null) {
            builder.header(name, value);
        }
    }
}
