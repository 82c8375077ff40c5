/*
 * Lists promoted items that the config server returns as a JSON array. When online, onCreate
 * starts the banner and interstitial and calls getPromote, which sends one asynchronous request
 * and fills the RecyclerView with an AdapterPromote when the reply arrives. The loading indicator
 * is shown before the request and hidden on both success and failure. Leaving through Up or back
 * goes through the same interstitial check.
 */
package com.belvotia.sakti.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterPromote;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.utils.Loading;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Promote extends ActivityHeader {

    /**
     * Stored so the Retrofit callback, where this is the callback object, can still build the
     * adapter with the activity.
     */
    private Context context;
    private Loading loading;
    private NetUtils netUtils;
    /**
     * Assigned in onCreate and read from the asynchronous callback, so getPromote must run only
     * after onCreate has set it, loading and netUtils.
     */
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promote);

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        ImageView progressBar = (ImageView) findViewById(R.id.progressBar);
        loading = new Loading(progressBar);
        netUtils = new NetUtils(this);

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
            getPromote();
        }
    }

    private void getPromote() {
        loading.show();

        // Starts from netUtils.params() and adds the user agent and the package name; the whole
        // map is handed to NetInterceptor below.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("X-Client-Name", getPackageName());

        OkHttpClient.Builder httpClient = netUtils.builder();
        // The interceptor has to be on the builder before the next line, because the Retrofit
        // instance is built from this builder.
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit(netUtils.configUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.promote();
        // enqueue keeps the request off the main thread; on Android, Retrofit delivers these
        // callbacks on the main thread, so the adapter can be set directly.
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                try {
                    String body = netUtils.getBody(response);
                    // A null body from getBody leaves the list with no adapter, the same visible
                    // result as a failed request.
                    if (body != null) {
                        // The body must be a top-level JSON array; an object or malformed text
                        // throws JSONException, which is only printed, and the list stays empty.
                        JSONArray jarr = new JSONArray(body);
                        AdapterPromote adapterPromote = new AdapterPromote(context, jarr);
                        recyclerView.setAdapter(adapterPromote);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // No retry and no message: the user only sees the loading indicator disappear.
                loading.hide();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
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

    @Override
    public void onBackPressed() {
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
