/*
 * Networking helpers: a connectivity check, factories for OkHttp builders and Retrofit instances,
 * a user-agent string, Base64 decoding and text extraction from Retrofit responses. configUrl
 * feeds its stored Base64 constant through decode. Both body readers share one rule: a non-empty
 * successful body comes back trimmed, a non-empty error body comes back untrimmed, and anything
 * else gives null.
 */
package com.belvotia.sakti.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.webkit.WebSettings;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NetUtils {

    private final Context context;

    public NetUtils(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as online.
            return netInfo != null && netInfo.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * Returned unbuilt so callers can add interceptors or timeouts before passing it to retrofit.
     */
    public OkHttpClient.Builder builder() {
        return new OkHttpClient.Builder();
    }

    public Retrofit retrofit(String baseUrl, OkHttpClient.Builder httpClient) {
        // The scalars converter is what lets the NetInterface methods return Call<String>.
        return new Retrofit.Builder()
                .client(httpClient.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .baseUrl(baseUrl)
                .build();
    }

    public String configUrl() {
        String url = "aHR0cDovL2FwcHMubmV4dHdhcC5uZXQ=";
        return decode(url);
    }

    public TreeMap<String, String> params() {
        return new TreeMap<>();
    }

    public String ua() {
        // Fixed fallback, used only when reading the WebView default user agent throws a
        // RuntimeException.
        String ua = "Mozilla/5.0 (Linux; Android 8.1.0; Nexus 5X Build/OPP5.170921.005) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.84 Mobile Safari/537.36";
        try {
            ua = WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return ua;
    }

    public String decode(String data) {
        // Returns null when the input is not valid Base64; the decoded bytes become text in the
        // platform default charset.
        String code = null;
        try {
            byte[] valueDecoded = Base64.decode(data, Base64.DEFAULT);
            code = new String(valueDecoded);
        } catch (IllegalArgumentException ignored) {}
        return code;
    }

    public String getBody(Response<String> response) {
        String result;
        // String response
        if (response.isSuccessful()) {
            result = response.body();
            if (result != null && !result.isEmpty()) {
                return result.trim();
            }
        } else {
            // response error
            if (response.errorBody() != null) {
                try {
                    // An OkHttp error body is a one-shot stream, so it is read only once here.
                    result = response.errorBody().string();
                    if (result != null && !result.isEmpty()) {
                        return result;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public String getString(Response<ResponseBody> response) {
        String result;
        // String response
        if (response.isSuccessful()) {
            try {
                // The call type here is ResponseBody rather than String, so the body is read as a
                // stream.
                result = response.body().string();
                if (result != null && !result.isEmpty()) {
                    return result.trim();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // response error
            if (response.errorBody() != null) {
                try {
                    result = response.errorBody().string();
                    if (result != null && !result.isEmpty()) {
                        return result;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

}
