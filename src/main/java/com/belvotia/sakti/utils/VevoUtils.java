/*
 * Fetches an access token and a legacy token over HTTP, stores them through Preference, and
 * reports the outcome to an optional TokenListener; it also opens a watch page for an ISRC in an
 * external viewer. updateToken picks one of two request paths from the stored token type. Each
 * path builds its own OkHttp client with a header interceptor, a Retrofit instance and an
 * asynchronous call. Both paths read the shared listener field when the response arrives, so
 * setTokenListener must run before a request completes for its result to be delivered.
 */
package com.belvotia.sakti.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.network.VevoSakti;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

@SuppressWarnings("unused")
public class VevoUtils {

    /**
     * The listener is the only way a caller learns the result, because both update methods return
     * before their requests finish.
     */
    public interface TokenListener {
        // type: 0 = US token, 1 = local token; code: 1 = success, 0 = failure
        void onResponse(int type, int code);
    }

    private final Context context;
    private TokenListener tokenListener;

    public VevoUtils(Context context) {
        this.context = context;
    }

    /**
     * Any ActivityNotFoundException, thrown when no installed app can handle the URI, is caught
     * and printed so the caller never crashes.
     */
    public void open(String isrc) {
        try {
            Uri uri = Uri.parse("https://www.vevo.com/watch/" + isrc);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            // NEW_TASK is needed because the stored context may not be an Activity, and starting
            // an activity from such a context without this flag throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Only a stored type of exactly 1 selects the local request; 0 or any other value falls
     * through to the US request.
     */
    public void updateToken() {
        Preference preference = new Preference(context);
        if (preference.tokenType() == 1) {
            updateLocalToken();
        } else {
            updateUsToken();
        }
    }

    /**
     * The field is read inside the network callbacks, so replacing or clearing it affects requests
     * already in flight.
     */
    public void setTokenListener(TokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    public void updateUsToken() {
        VevoSakti vevoSakti = new VevoSakti(context);
        final Preference preference = new Preference(context);
        final NetUtils netUtils = new NetUtils(context);
        final JUtils jUtils = new JUtils();
        // Integer division drops the milliseconds, so 12345678 ms becomes the string "12345"; the
        // same string is signed and sent, so both must come from this one value.
        long time = System.currentTimeMillis();
        String timestamp = String.valueOf(time / 1000);
        String signature = vevoSakti.sign(timestamp);
        TreeMap<String, String> headers = netUtils.params();
        headers.put("User-Agent", netUtils.ua());
        headers.put("X-Client-Version", "1");
        headers.put("X-Client-Name", context.getPackageName());
        OkHttpClient.Builder builder = netUtils.builder();
        // The interceptor receives the header map built just above.
        builder.addInterceptor(new NetInterceptor(headers));
        Retrofit retrofit = netUtils.retrofit(netUtils.configUrl(), builder);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.appConfig(signature, timestamp);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // The flag starts as failure and is cleared only once both token fields are
                // present, so a missing body, a missing field or a parse error all report code 0.
                boolean isFailure = true;
                try {
                    String body = netUtils.getBody(response);
                    // An empty body is rejected here before parsing, whereas the local path checks
                    // only for null.
                    if (body != null && !body.isEmpty()) {
                        JSONObject res = new JSONObject(body);
                        if (jUtils.has(res, "token")) {
                            JSONObject token = res.getJSONObject("token");
                            if (jUtils.has(token, "access_token") && jUtils.has(token, "legacy_token")) {
                                isFailure = false;
                                String accessToken = token.getString("access_token");
                                String legacyToken = token.getString("legacy_token");
                                preference.updateToken(accessToken, legacyToken);
                                if (tokenListener != null) {
                                    tokenListener.onResponse(0, 1);
                                }
                            }
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // This runs after the catch block, so a JSONException thrown before the flag is
                // cleared still reaches the listener as a failure.
                if (isFailure && tokenListener != null) {
                    tokenListener.onResponse(0, 0);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                if (tokenListener != null) {
                    tokenListener.onResponse(0, 0);
                }
            }
        });
    }

    public void updateLocalToken() {
        final NetUtils netUtils = new NetUtils(context);
        final JUtils jUtils = new JUtils();
        final Preference preference = new Preference(context);
        // Retrofit needs a base URL even though the call below passes the full endpoint.
        String baseUrl = "https://accounts.vevo.com";
        String endpoint = "https://accounts.vevo.com/token";
        // The body is a single pre-encoded form string, so any new value added here must already
        // be URL-encoded.
        String formBody = "client_id=YOUR_CLIENT_ID" +
                "&client_secret=YOUR_CLIENT_SECRET" +
                "&country=US" +
                "&grant_type=urn%3Avevo%3Aparams%3Aoauth%3Agrant-type%3Aanonymous" +
                "&locale=en-US";
        // This path adds only a User-Agent to the shared header map, with no client version,
        // client name or signature.
        TreeMap<String, String> headers = netUtils.params();
        headers.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(headers));
        Retrofit retrofit = netUtils.retrofit(baseUrl, builder);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.post(endpoint, formBody);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                String body = netUtils.getBody(response);
                boolean isFailure = true;
                // An empty string passes this check, but the JSONObject constructor throws on it,
                // and the catch block below leaves it reported as a failure.
                if (body != null) {
                    try {
                        JSONObject res = new JSONObject(body);
                        // Here the tokens are read from the top level of the response, not from a
                        // nested "token" object as on the US path.
                        if (jUtils.has(res, "access_token") && jUtils.has(res, "legacy_token")) {
                            isFailure = false;
                            String accessToken = res.getString("access_token");
                            String legacyToken = res.getString("legacy_token");
                            preference.updateToken(accessToken, legacyToken);
                            if (tokenListener != null) {
                                tokenListener.onResponse(1, 1);
                            }
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                if (isFailure && tokenListener != null) {
                    tokenListener.onResponse(1, 0);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // Transport errors such as no network report type 1 with code 0, the same as a
                // response that lacks the token fields.
                if (tokenListener != null) {
                    tokenListener.onResponse(1, 0);
                }
            }
        });
    }
}
