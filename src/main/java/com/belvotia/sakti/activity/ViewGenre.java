/*
 * Shows a genre's home page as a list of content rows fetched over GraphQL once, for the "genreId"
 * extra of the launching intent. onCreate sets up the toolbar, list and ad banner. When online, it
 * titles the toolbar with the capitalized genre id and calls getGenre, which does no paging. The
 * callback keeps each container that has at least one item and gives them to a new
 * AdapterViewGenreList. When no containers arrive it shows a toast, and in some cases it also
 * requests a token update.
 */
package com.belvotia.sakti.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterViewGenreList;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.Loading;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.VevoUtils;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ViewGenre extends ActivityHeader {

    /**
     * Kept because inside the Callback `this` is the callback, while the adapter needs the
     * activity as its context.
     */
    private Context context;

    private JUtils jUtils;
    private NetUtils netUtils;
    private Preference preference;
    private VevoUtils vevoUtils;

    private Loading loading;

    private String genreId;

    private RecyclerView recyclerView;

    /**
     * Read by showInfo for the error text.
     */
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_genre);
        resources = getResources();
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        netUtils = new NetUtils(this);
        jUtils = new JUtils();
        preference = new Preference(this);
        vevoUtils = new VevoUtils(this);

        LinearLayout adView = findViewById(R.id.adView);
        ImageView progressBar = findViewById(R.id.progressBar);
        loading = new Loading(progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        linear.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // Offline, only the dialog shows; genreId stays unset and nothing is fetched.
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
            genreId = getIntent().getStringExtra("genreId");
            // StringUtils.capitalize upper-cases only the first character, so "pop" becomes "Pop";
            // a null id gives a null title.
            toolbar.setTitle(StringUtils.capitalize(genreId));
            getGenre();
        }
    }

    private void getGenre() {
        loading.show();
        String url = "https://veil.vevoprd.com/graphql";
        // Asks for containers in a fixed time zone with at most 20 items each, starting at offset
        // 0. No later request fetches more.
        String post =
                "{ \"query\": \"{genreHome(genre:\\\"" + genreId + "\\\") {containers(time_zone:" +
                        "\\\"America\\/New_York\\\") {title id render description items(" +
                        "offset:0,limit:20) {type title target description thumbnail }}}}\" }";

        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent",netUtils.ua());
        params.put("authorization","Bearer " + preference.legacyToken());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));

        Retrofit retrofit = netUtils.retrofit("https://veil.vevoprd.com",httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.postJson(url,post);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                // error is cleared as soon as containers exists, so a genre whose containers are
                // all empty shows an empty list with no toast.
                boolean error = true;
                try {
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json,"data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (jUtils.has(data,"genreHome")) {
                                JSONObject genreHome = data.getJSONObject("genreHome");
                                if (jUtils.has(genreHome,"containers")) {
                                    error = false;
                                    JSONArray containers = genreHome.getJSONArray("containers");
                                    JSONArray jarr = new JSONArray();
                                    // Example: three containers with 5 items, 0 items and no items
                                    // key keep only the first; empty rows never reach the adapter.
                                    for (int i = 0; i < containers.length(); i++) {
                                        JSONObject jobj = containers.getJSONObject(i);
                                        if (jUtils.has(jobj,"items")) {
                                            JSONArray items = jobj.getJSONArray("items");
                                            if (items.length() > 0) {
                                                jarr.put(jobj);
                                            }
                                        }
                                    }
                                    // A new adapter is built for each reply, replacing whatever
                                    // the list showed.
                                    AdapterViewGenreList adapter = new AdapterViewGenreList(context,jarr, adSakti, genreId);
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    // The token is refreshed when genreHome lacks containers or
                                    // the reply lacks data; a missing genreHome level just shows
                                    // the error toast.
                                    vevoUtils.updateToken();
                                }
                            }
                        } else {
                            vevoUtils.updateToken();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The toast shows when the body is null, a level is missing, or parsing fails
                // before containers is found.
                if (error) {
                    showInfo();
                }
            }
            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
                // A network failure only hides the spinner and shows the toast; no token update is
                // requested.
                showInfo();
            }
        });
    }

    private void showInfo() {
        Toast.makeText(this,resources.getString(R.string.default_error),Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes the activity with a slide only when showInterstitial returns false,
                // as back does below.
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!adSakti.showInterstitial()) {
            this.finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }



}
