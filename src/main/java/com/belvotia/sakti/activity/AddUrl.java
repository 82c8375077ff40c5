/*
 * A screen where the user pastes a link and, if it resolves to a video with more than one stream,
 * is taken to ViewVideo. A submit from the button or the keyboard Go action runs validatorUrl:
 * links with the short-link prefix are expanded by getDirect from the redirect's Location header,
 * and isVevo checks the host, path and id. checkVevo then posts a GraphQL query with a bearer
 * token and reads the stream count. Every failed step shows the same invalid-link toast. An
 * interstitial that shows consumes the tap or back press, and while offline only the offline
 * dialog appears and no input handlers are attached.
 */
package com.belvotia.sakti.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotia.sakti.R;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.Loading;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.SmartUtils;

import java.util.TreeMap;

import okhttp3.Headers;
import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AddUrl extends ActivityHeader {

    private EditText editTextUrl;
    private Preference preference;
    /**
     * Held for toasts and intents created inside network callbacks.
     */
    private Context context;
    private Resources resources;
    private JUtils jUtils;
    private NetUtils netUtils;
    private Loading loading;
    private SmartUtils smartUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_url);

        context = this;

        resources = getResources();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow this enables arrives as android.R.id.home in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        netUtils = new NetUtils(this);
        smartUtils = new SmartUtils(this);
        preference = new Preference(this);
        jUtils = new JUtils();
        final ImageView progressBar = (ImageView) findViewById(R.id.progressBar);
        // The spinner is shown before each network call and hidden in both success and failure
        // callbacks.
        loading = new Loading(progressBar);

        final LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        editTextUrl = (EditText) findViewById(R.id.editTextUrl);
        final Button buttonFeatch = (Button) findViewById(R.id.buttonFeatch);
        final ImageView clear = (ImageView) findViewById(R.id.clear);

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // When offline, only the dialog is shown, and its exit button calls the inherited exit. No
        // listeners are attached, so the field and button do nothing.
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            // The interstitial is preloaded here so validatorUrl and the back handlers can show
            // it.
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    editTextUrl.setText("");
                }
            });

            editTextUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result;
                    // Only the Go action submits; other editor actions return false so the system
                    // handles them.
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        validatorUrl(v);
                        result = true;
                    } else {
                        result = false;
                    }
                    return result;
                }
            });
            buttonFeatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validatorUrl(v);
                }
            });

        }

    }

    /**
     * Method to validate the url
     *
     * @param view view
     */
    private void validatorUrl(View view) {
        // If showInterstitial reports true, this submit is consumed and the user must submit again
        // after the ad.
        if (!adSakti.showInterstitial()) {
            if (view != null) {
                smartUtils.hideKeyboard(view);
            }
            final String vUrl = editTextUrl.getText().toString();

            if (StringUtils.startsWith(vUrl, "http://vevo.ly")) {
                getDirect(vUrl);
            } else {
                isVevo(vUrl);
            }


        }
    }

    private void getDirect(String vUrl) {
        loading.show();
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        // The redirect is not followed, so its Location header reaches the callback.
        OkHttpClient.Builder httpClient = netUtils.builder().followRedirects(false);
        httpClient.addInterceptor(new NetInterceptor(params));

        // Retrofit needs a base URL, but the full link passed to get is what is requested.
        Retrofit retrofit = netUtils.retrofit("http://vevo.ly", httpClient);

        final NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.get(vUrl);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {

                loading.hide();
                boolean error = true;

                // Any response status is accepted as long as an absolute Location is present. A
                // relative value such as "/x" fails the "http" prefix test and shows the
                // invalid-link toast.
                Headers headers = response.headers();
                if (headers != null) {
                    String location = headers.get("Location");
                    if (location != null && !location.isEmpty()) {
                        if (StringUtils.startsWith(location, "http")) {
                            // The expanded link is checked right away, and if it passes, the next
                            // request starts from inside this callback.
                            isVevo(location);
                            error = false;
                        }
                    }
                }
                if (error) {
                    showInfo(resources.getString(R.string.add_url_invalid));
                }

            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
                showInfo(resources.getString(R.string.add_url_invalid));
            }
        });

    }

    /**
     * Method to validate vevo url
     *
     * @param url url
     */
    private void isVevo(String url) {
        boolean error = true;
        // An empty string is rejected without parsing. The host and path tests are substring
        // matches, so a subdomain of the host also passes. The id is the last path segment, and
        // StringUtils.isAlphanumeric rejects null, empty or punctuated segments:
        // ".../watch/a/b/AB12" gives "AB12" and passes, while a last segment "a-b" fails.
        if (!url.isEmpty()) {
            try {
                Uri uri = Uri.parse(url);
                if (StringUtils.contains(uri.getHost(), "vevo.com")) {
                    if (uri.getPath() != null) {
                        if (StringUtils.contains(uri.getPath(), "/watch/")) {
                            String vevoId = uri.getLastPathSegment();

                            if (StringUtils.isAlphanumeric(vevoId)) {
                                error = false;
                                checkVevo(vevoId);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (error) {
            showInfo(resources.getString(R.string.add_url_invalid));
        }

    }

    /**
     * Method to check if vevo valid and
     * has download
     *
     * @param id vevo id
     */
    private void checkVevo(final String id) {
        loading.show();
        // The id sits inside a GraphQL string that is itself inside a JSON string, so its quotes
        // are escaped. The id AB12 appears in the body as \"AB12\".
        final String idv = "\\\"" + id + "\\\"";
        final String url = "https://veil.vevoprd.com/graphql";
        final String post = "{ \"query\": \"{videos(ids:[" + idv + "]) {data {streamsV3 {errorCode quality url }id}}}\" }";
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        // The token is read from Preference on every check.
        params.put("authorization", "Bearer " + preference.legacyToken());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));

        Retrofit retrofit = netUtils.retrofit("https://veil.vevoprd.com", httpClient);

        final NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.postJson(url, post);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {

                loading.hide();
                boolean error = true;

                try {
                    final String body = netUtils.getBody(response);
                    if (body != null) {
                        final JSONObject jObj = new JSONObject(body);
                        if (jUtils.has(jObj, "data")) {
                            final JSONObject dataObj = jObj.getJSONObject("data");
                            if (jUtils.has(dataObj, "videos")) {
                                final JSONObject videosObj = dataObj.getJSONObject("videos");
                                if (jUtils.has(videosObj, "data")) {
                                    final JSONArray jdata = videosObj.getJSONArray("data");
                                    // Exactly one video entry is required, and its stream count
                                    // decides the outcome: no streams gives the invalid-link
                                    // toast, one gives the download-unavailable toast, and two or
                                    // more open ViewVideo with the id.
                                    if (jdata.length() > 0) {
                                        if (jdata.length() == 1) {
                                            final JSONObject jobj = jdata.getJSONObject(0);
                                            if (jUtils.has(jobj, "streamsV3")) {
                                                final JSONArray streamsV3 = jobj.getJSONArray("streamsV3");
                                                if (streamsV3.length() > 0) {
                                                    error = false;
                                                    if (streamsV3.length() == 1) {
                                                        showInfo(resources.getString(R.string.dl_unavailable));
                                                    } else {
                                                        Intent intentVideo = new Intent(context, ViewVideo.class);
                                                        intentVideo.putExtra("videoId", id);
                                                        startActivity(intentVideo);
                                                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                                    }

                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (error) {
                    showInfo(resources.getString(R.string.add_url_invalid));
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
                showInfo(resources.getString(R.string.add_url_invalid));
            }
        });

    }

    /**
     * Method to show toast
     *
     * @param msg message
     */

    private void showInfo(String msg) {
        // All messages use the long toast duration.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // The back press is consumed when an interstitial shows; otherwise the screen closes with
        // the reverse slide.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow is handled here; the base class matches only the app's own R.id.home.
            case android.R.id.home:
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
