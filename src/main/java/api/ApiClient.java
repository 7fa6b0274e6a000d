/*
 * Builds one Retrofit instance lazily under the class lock, caches it, and creates
 * IdentityStoreApi and IAMApi proxies from it. The address and pin are read only while the client
 * is being built, so a changed setting takes effect only after reset clears the cache. Every
 * accessor other than getService and getApi just delegates to one of those two, so all callers
 * share the same client, converters, pins and main-thread callback executor.
 */
package api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.retrofit.IAMApi;
import in.fortytwo42.iam.retrofit.IdentityStoreApi;
import in.fortytwo42.iam.utils.CertificatePins;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * The one Retrofit client of the app. The server's address is the setting "server_url" of the
 * "settings" preferences, or else R.string.server_url.
 * Jackson reads and writes the web entities (the same JSON that Content-Hash is computed from);
 * Gson reads the bodies typed as Gson's JsonElement. Callbacks run on the main thread.
 */
public final class ApiClient {
    /**
     * Cached client: null until the first getRetrofit call and again after reset. It is read and
     * written only inside the synchronized static methods.
     */
    private static Retrofit retrofit;

    /**
     * A factory that returns null makes Retrofit try the next factory. So Gson handles only
     * response types that are JsonElement classes, and parameterized or other types fall through
     * to Jackson. This factory must be added before Jackson so that it sees those types first.
     */
    private static final Converter.Factory GSON_TREES = new Converter.Factory() {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            return type instanceof Class && JsonElement.class.isAssignableFrom((Class<?>) type)
                    ? GsonConverterFactory.create().responseBodyConverter(type, annotations, retrofit) : null;
        }
    };

    private ApiClient() {
    }

    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            Context context = BaseApplication.getInstance();
            // HttpUrl.get throws IllegalArgumentException on a malformed address, so a bad stored
            // "server_url" makes getRetrofit throw and leaves the cache null.
            HttpUrl baseUrl = HttpUrl.get(context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .getString("server_url", context.getString(R.string.server_url)));
            OkHttpClient.Builder client = new OkHttpClient.Builder().addInterceptor(CertificatePins.getLoggingInterceptor());
            // Pinning is applied only when a pin is returned, and only for the base URL's host;
            // the pin string is trimmed first.
            String pin = CertificatePins.getCertificatePin();
            if (pin != null) {
                client.certificatePinner(new CertificatePinner.Builder().add(baseUrl.host(), pin.trim()).build());
            }
            // Unknown JSON properties are skipped instead of failing deserialization, so extra
            // server fields do not break parsing of the web entities.
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The callback executor posts each enqueue callback to a main-looper Handler, so
            // callbacks may touch views directly.
            retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(client.build())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GSON_TREES)
                    .addConverterFactory(JacksonConverterFactory.create(mapper))
                    .build();
        }
        return retrofit;
    }

    /** Drops the client, so the next call builds it again from the current settings. */
    public static synchronized void reset() {
        // Synchronized with getRetrofit, so a build already in progress finishes before the cache
        // is cleared; proxies created earlier keep the old client.
        retrofit = null;
    }

    /**
     * Creates a new proxy from the shared client on every call; getInstance, getChallengeApi,
     * getDeviceApi, getTokenService and getSenderApi all return exactly this.
     */
    public static IdentityStoreApi getService() {
        return getRetrofit().create(IdentityStoreApi.class);
    }

    public static IdentityStoreApi getInstance() {
        return getService();
    }

    public static IdentityStoreApi getChallengeApi() {
        return getService();
    }

    public static IdentityStoreApi getDeviceApi() {
        return getService();
    }

    public static IdentityStoreApi getTokenService() {
        return getService();
    }

    public static IdentityStoreApi getSenderApi() {
        return getService();
    }

    /**
     * The IAMApi counterpart of getService; getApprovalApi, getConsumerApi and getOptionService
     * only delegate here.
     */
    public static IAMApi getApi() {
        return getRetrofit().create(IAMApi.class);
    }

    public static IAMApi getApprovalApi() {
        return getApi();
    }

    public static IAMApi getConsumerApi() {
        return getApi();
    }

    public static IAMApi getOptionService() {
        return getApi();
    }
}
