package com.dorletro.pointme.sdk.api;

import com.dorletro.pointme.sdk.api.dto.PNMPoi;
import com.dorletro.pointme.sdk.api.dto.PNMServerConfiguration;
import com.dorletro.pointme.sdk.api.dto.PNMUrlObject;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Main backend API. Paths are relative to the base URL, so none starts with "/".
 */
public interface PNMApi {

    @GET("configuration")
    Call<PNMServerConfiguration> getConfiguration();

    /**
     * @param coords "lat, lon", e.g. "52.5, 13.4"
     */
    @GET("points")
    Call<List<PNMPoi>> getPointsFor(@Query("coords") String coords);

    /**
     * @param token POI uuid or beacon uuid
     */
    @POST("points/{token}/click")
    Call<ResponseBody> clickPoint(@Path("token") String token);

    /**
     * @param token beacon uuid
     */
    @GET("url/{token}")
    Call<PNMUrlObject> getUrl(@Path("token") String token);
}
