/*
 * Wraps the backend's REST calls in callback methods and records each request and its outcome
 * through the PNMLogs service. The constructor builds two Retrofit clients on the same base URL.
 * One serves configuration, points, clicks and URLs; the other uploads logs, with an extra
 * interceptor and a Gson that knows the log level type. getConfiguration stores an offline flag in
 * shared preferences, set whenever no configuration body arrives. getPointsFor, uploadLogs,
 * clickPoint and getUrl check that flag before sending anything, and the last three then fail with
 * OFFLINE_ERROR. Callbacks otherwise map a 2xx to completion and an HTTP error to failure with a
 * NetworkException, except where noted below.
 */
package com.dorletro.pointme.sdk.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorletro.pointme.sdk.api.PNMApi;
import com.dorletro.pointme.sdk.api.PNMLogsApi;
import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;
import com.dorletro.pointme.sdk.api.dto.PNMPoi;
import com.dorletro.pointme.sdk.api.dto.PNMServerConfiguration;
import com.dorletro.pointme.sdk.api.dto.PNMUrlObject;
import com.dorletro.pointme.sdk.api.dto.serialization.BitmapDeserializer;
import com.dorletro.pointme.sdk.api.dto.serialization.PNMLogLevelAdapter;
import com.dorletro.pointme.sdk.api.dto.serialization.PNMPointTypeGsonAdapter;
import com.dorletro.pointme.sdk.api.interceptor.PNMGzipInterceptor;
import com.dorletro.pointme.sdk.api.interceptor.PNMHeadersInterceptor;
import com.dorletro.pointme.sdk.data.PNMLogsMessages;
import com.dorletro.pointme.sdk.offline.PNMDatabaseManager;
import com.dorletro.pointme.sdk.prefs.PrefsManager;

import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PNMNetworkingService {
    /**
     * Receives the result. Calls typed with Void pass null.
     */
    public interface OnCompletionListener<T> {
        void onCompletion(T result);
    }

    /**
     * Receives either a NetworkException for a non-2xx reply or the Throwable from the transport.
     */
    public interface OnFailureListener {
        void onFailure(Throwable throwable);
    }

    private final String OFFLINE_ERROR = "Can't invoke API request. Current mode is offline";

    /**
     * Can be overridden through the pointme.baseUrl system property. Retrofit's builder rejects a
     * base URL that does not end in a slash, so an override needs the trailing slash.
     */
    private static final String BASE_URL = System.getProperty("pointme.baseUrl", "https://vm.dev.sdk-backend.example/pointme/");
    private PNMApi pointMeApi;
    private PNMLogsApi logsApi;
    /**
     * Gets an entry for each request and response, so even a log upload adds new entries to it.
     */
    private PNMLogs logsService;

    /**
     * Carries the HTTP status code and reason phrase of a non-2xx reply. As an inner class, each
     * instance also holds a reference to this service.
     */
    public class NetworkException extends Exception {
        private int code;
        private String message;

        NetworkException(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    public PNMNetworkingService(Context context, PNMLogs logsService, String apiKey) {
        this.logsService = logsService;

        // The device id, model and OS version go into every request of both clients through the
        // headers interceptor.
        String androidID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String deviceModel = Build.MODEL;
        String androidVersion = String.format(Locale.US, "Android %s", Build.VERSION.RELEASE);

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BASIC level logs only the request line and the response status: no headers, so neither
        // the API key nor the device id, and no bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // OkHttp runs application interceptors in the order added, so the headers are set before
        // the logging interceptor sees the request.
        httpClient.addInterceptor(new PNMHeadersInterceptor(androidID, deviceModel, androidVersion, apiKey));
        httpClient.addInterceptor(loggingInterceptor);
        OkHttpClient client = httpClient.build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(PNMPoi.Type.class, new PNMPointTypeGsonAdapter());
        gsonBuilder.registerTypeAdapter(Bitmap.class, new BitmapDeserializer());
        // Adapters for the point type and for bitmaps, used when the main API's replies are
        // converted.
        Gson gson = gsonBuilder.create();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(BASE_URL);
        builder.client(client);
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        pointMeApi = builder.build().create(PNMApi.class);

        OkHttpClient.Builder logHttpClient = new OkHttpClient.Builder();
        logHttpClient.addInterceptor(new PNMHeadersInterceptor(androidID, deviceModel, androidVersion, apiKey));
        // Runs after the headers interceptor and before logging, following the order added.
        logHttpClient.addInterceptor(new PNMGzipInterceptor());
        logHttpClient.addInterceptor(loggingInterceptor);
        OkHttpClient logClient = logHttpClient.build();

        Retrofit.Builder logBuilder = new Retrofit.Builder();
        logBuilder.baseUrl(BASE_URL);
        logBuilder.client(logClient);

        GsonBuilder logGsonBuilder = new GsonBuilder();
        // Uses the same log level adapter class as PNMLogsService uses for its JSON file.
        logGsonBuilder.registerTypeAdapter(PNMLogsItem.LogLevel.class, new PNMLogLevelAdapter());
        Gson logGson = logGsonBuilder.create();

        logBuilder.addConverterFactory(GsonConverterFactory.create(logGson));
        logsApi = logBuilder.build().create(PNMLogsApi.class);
    }

    /**
     * Never calls failure: a reply and a transport error both end in manageOfflineConfig, which
     * hands completion the configuration from the database.
     */
    public void getConfiguration(OnCompletionListener<PNMServerConfiguration> completion, OnFailureListener failure) {
        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG,
                PNMLogsMessages.PNMGetServerConfigurationMessage));

        pointMeApi.getConfiguration().enqueue(new Callback<PNMServerConfiguration>() {
            @Override
            public void onResponse(Call<PNMServerConfiguration> call, Response<PNMServerConfiguration> response) {
                if (response.isSuccessful()) {
                    logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG,
                            String.format(PNMLogsMessages.PNMGetServerConfigurationHTTPCodeMessage,
                            response.code())));

                } else {
                    logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR,
                            String.format(PNMLogsMessages.PNMGetServerConfigurationHTTPCodeMessage,
                            response.code())));
                }
                manageOfflineConfig(response);
            }

            @Override
            public void onFailure(Call<PNMServerConfiguration> call, Throwable t) {
                //  Update local configuration from db
                logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR,
                        String.format(PNMLogsMessages.PNMGetServerConfigurationNetworkingErrorMessage, t.getMessage())));
                manageOfflineConfig(null);
            }

            /**
             * @param response configuration response from server
             * Manage online/offline mode
             */
            private void manageOfflineConfig(Response<PNMServerConfiguration> response) {
                logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG,
                        PNMLogsMessages.PNMGetServerConfigurationLocalMessage));

                PNMServerConfiguration newConfiguration = null;
                // A non-2xx reply, a transport failure and a 2xx whose body is null all leave
                // newConfiguration null.
                if (response != null && response.isSuccessful()) {
                    newConfiguration = response.body();
                }
                // Offline mode is on exactly when no configuration came from the server, and the
                // later calls read this flag.
                PrefsManager.INSTANCE.put(PrefsManager.INSTANCE.providePrefs(), "is_offline_mode", newConfiguration == null);

                // The server configuration, or null when there was none, goes to the DAO, and what
                // the DAO returns is what completion receives.
                PNMServerConfiguration finalConfiguration = PNMDatabaseManager.INSTANCE.getDatabase().getConfigurationDao().refreshAndGetConfiguration(newConfiguration);

                logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG,
                        String.format(PNMLogsMessages.PNMGetServerConfigurationToUseMessage, finalConfiguration.toString())));

                completion.onCompletion(finalConfiguration);
            }
        });
    }

    public void getPointsFor(double lat, double lon, OnCompletionListener<List<PNMPoi>> completion, OnFailureListener failure) {
        // In offline mode no request is made.
        if (!PrefsManager.INSTANCE.getBooleanValue(PrefsManager.INSTANCE.providePrefs(), "is_offline_mode")) {
            // %s formats each double with Double.toString, so lat 52.5 and lon 13.4 become "52.5,
            // 13.4", with a comma and a space between them.
            String coords = String.format(Locale.US, "%s, %s", lat, lon);
            logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG,
                    String.format(PNMLogsMessages.PNMGetPOIsMessage, coords)));

            Call<List<PNMPoi>> call = pointMeApi.getPointsFor(coords);

            call.enqueue(new Callback<List<PNMPoi>>() {
                @Override
                public void onResponse(Call<List<PNMPoi>> call, Response<List<PNMPoi>> response) {
                    // Only a 2xx calls completion, and the body may be null. HTTP errors arrive
                    // at failure as NetworkException, network failures as their Throwable.
                    if (response.isSuccessful()) {
                        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG,
                                String.format(PNMLogsMessages.PNMGetPOIsHTTPCodeMessage, response.code())));
                        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG,
                                String.format(PNMLogsMessages.PNMGetPOIsCountMessage, response.body() == null ? 0 : response.body().size())));
                        completion.onCompletion(response.body());
                    } else {
                        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR,
                                String.format(PNMLogsMessages.PNMGetPOIsHTTPCodeMessage, response.code())));
                        failure.onFailure(new NetworkException(response.code(), response.message()));
                    }
                }

                @Override
                public void onFailure(Call<List<PNMPoi>> call, Throwable t) {
                    t.printStackTrace();
                    logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR,
                            String.format(PNMLogsMessages.PNMGetPOIsNetworkingErrorMessage, t.getMessage())));
                    failure.onFailure(t);
                }
            });
        }
    }

    public void uploadLogs(List<PNMLogsItem> logsItems, OnCompletionListener<Void> completion, OnFailureListener failure) {
        if (!PrefsManager.INSTANCE.getBooleanValue(PrefsManager.INSTANCE.providePrefs(), "is_offline_mode")) {
            // Writes the whole batch to Logcat at debug level.
            Log.d(PNMLogsService.TAG, logsItems.size() + " logs: " + logsItems);
            // When logsService is the PNMLogsService whose tick started this upload, its send is
            // already marked in progress. This entry and the response entries below then queue in
            // tempLogs for the next batch.
            logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, PNMLogsMessages.PNMUploadLogsMessage));

            // The request body is the JSON of logsItems produced by the log Gson built in the
            // constructor.
            logsApi.uploadLogs(logsItems).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG,
                                String.format(PNMLogsMessages.PNMUploadLogsHTTPCodeMessage, response.code())));
                        completion.onCompletion(null);
                    } else {
                        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR,
                                String.format(PNMLogsMessages.PNMUploadLogsHTTPCodeMessage, response.code())));
                        failure.onFailure(new NetworkException(response.code(), response.message()));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR,
                            String.format(PNMLogsMessages.PNMUploadLogsNetworkingErrorMessage, t.getMessage())));
                    failure.onFailure(t);
                    t.printStackTrace();
                }
            });
        } else {
            // In offline mode the batch is not sent, and failure is called at once on the calling
            // thread.
            failure.onFailure(new Exception(OFFLINE_ERROR));
        }
    }

    public void clickPoint(String token, OnCompletionListener<Void> completion, OnFailureListener failure) {
        if (!PrefsManager.INSTANCE.getBooleanValue(PrefsManager.INSTANCE.providePrefs(), "is_offline_mode")) {

            logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, PNMLogsMessages.PNMClickPointMessage));

            // The token is passed to the API as given. Only the status code is checked, and the
            // reply body is not read.
            pointMeApi.clickPoint(token).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG,
                                String.format(PNMLogsMessages.PNMClickPointHTTPCodeMessage, response.code())));
                        completion.onCompletion(null);
                    } else {
                        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR,
                                String.format(PNMLogsMessages.PNMClickPointHTTPCodeMessage, response.code())));
                        failure.onFailure(new NetworkException(response.code(), response.message()));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR,
                            String.format(PNMLogsMessages.PNMClickPointNetworkingErrorMessage, t.getMessage())));
                    failure.onFailure(t);
                    t.printStackTrace();
                }
            });

        } else {
            failure.onFailure(new Exception(OFFLINE_ERROR));
        }
    }

    public void getUrl(String token, OnCompletionListener<PNMUrlObject> completion, OnFailureListener failure) {
        if (!PrefsManager.INSTANCE.getBooleanValue(PrefsManager.INSTANCE.providePrefs(), "is_offline_mode")) {

            logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, String.format(PNMLogsMessages.PNMGetUrlByToken, token)));

            pointMeApi.getUrl(token).enqueue(new Callback<PNMUrlObject>() {
                @Override
                public void onResponse(Call<PNMUrlObject> call, Response<PNMUrlObject> response) {
                    // Unlike the other calls, an HTTP error or a null body reaches completion with
                    // null instead of failure. Only transport errors call failure.
                    if (response.isSuccessful() && response.body() != null) {
                        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG,
                                String.format(PNMLogsMessages.PNMGetUrlByTokenSuccess, token, response.body().url)));
                        completion.onCompletion(response.body());
                    } else {
                        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR,
                                String.format(PNMLogsMessages.PNMGetUrlByTokenHttpFailure, token, response.code())));
                        completion.onCompletion(null);
                    }
                }

                @Override
                public void onFailure(Call<PNMUrlObject> call, Throwable t) {
                    logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR,
                            String.format(PNMLogsMessages.PNMGetUrlByTokenFailure, token, t.getMessage())));
                    failure.onFailure(t);
                    t.printStackTrace();
                }
            });
        } else {
            // In offline mode no request is made, and failure receives the offline error at once.
            failure.onFailure(new Exception(OFFLINE_ERROR));
        }
    }
}
