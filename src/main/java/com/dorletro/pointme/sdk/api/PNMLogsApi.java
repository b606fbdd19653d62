package com.dorletro.pointme.sdk.api;

import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Log upload API. The body is gzip-encoded by the client's interceptor.
 */
public interface PNMLogsApi {

    @POST("logs")
    Call<ResponseBody> uploadLogs(@Body List<PNMLogsItem> logs);
}
