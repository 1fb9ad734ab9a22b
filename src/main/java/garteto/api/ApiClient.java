/*
 * Creates one Retrofit client the first time it is asked for and then hands the same
 * PhotosApiService to every caller. Construction wires in the shared HTTP client, a Gson converter
 * and a main-thread callback executor. Calls are made on the service from getService().
 */
package garteto.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renlenex.animator.share.api.service.PhotosApiService;
import com.renlenex.common.request.OkHttpClientFactory;

import java.io.File;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Singleton Retrofit client of the photos API, used to get an access token and to upload files
 * for sharing. Its OkHttp client comes from OkHttpClientFactory, so its calls are monitored like
 * the other requests of the app; OkHttpClientFactory.init must have run first.
 */
public class ApiClient {

    private static final String BASE_URL = "https://api.photos.example/";

    /**
     * getInstance is synchronized, so two threads racing on the first call still build only one
     * client.
     */
    private static ApiClient instance;

    private final PhotosApiService service;

    /**
     * The first Context passed builds the instance; Contexts passed later are ignored.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    private ApiClient(Context context) {
        // The factory gets a PhotosApi directory under the app's cache dir, so this API has a
        // directory separate from other clients.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(OkHttpClientFactory.getInstance().createClient(
                        new File(context.getCacheDir().getAbsolutePath() + "/PhotosApi")))
                .addConverterFactory(GsonConverterFactory.create())
                // ShareHelper's callbacks show toasts and dialogs: they run on the main thread
                // whichever platform Retrofit detects
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        // Retrofit generates the implementation of the interface's declared calls, relative to
        // BASE_URL.
        service = retrofit.create(PhotosApiService.class);
    }

    public PhotosApiService getService() {
        return service;
    }
}
