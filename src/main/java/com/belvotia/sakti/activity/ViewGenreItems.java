/*
 * Shows one genre container's items in a paged vertical list, fetched from a GraphQL endpoint
 * twenty at a time. onCreate builds the views and helpers and, only when online, reads the genre
 * and item ids from the launching intent and requests the first page; otherwise it shows an
 * offline dialog and loads nothing. Each reply is parsed in a Retrofit callback that appends items
 * to the adapter and decides whether another page may be asked for. A scroll listener triggers the
 * next request once the list is scrolled near its end. The loadmore, onLoading and offset fields
 * are the shared state that keeps these requests in order.
 */
package com.belvotia.sakti.activity;

import android.content.Intent;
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
import com.belvotia.sakti.adapter.AdapterViewGenreItems;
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
import retrofit2.Response;
import retrofit2.Retrofit;

public class ViewGenreItems extends ActivityHeader {

    private Resources resources;
    private LinearLayoutManager linear;
    private AdapterViewGenreItems adapter;
    private Preference preference;
    private JUtils jUtils;
    private VevoUtils vevoUtils;
    private NetUtils netUtils;
    private Loading loading;

    /**
     * True only after a full page of 20 items arrived, so a short page ends paging; cleared at the
     * start of each request so a page is never requested twice.
     */
    private boolean loadmore = false;
    /**
     * Set while a request is in flight so scrolling cannot start a second one at the same time.
     */
    private boolean onLoading = false;
    /**
     * Start index of the next page; it grows by 20 only after a full page, so it stays 0 until the
     * first page is known to be full.
     */
    private int offset = 0;
    private String genreId;
    private String itemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_genre_items);

        resources = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        ImageView progressBar = (ImageView) findViewById(R.id.progressBar);
        loading = new Loading(progressBar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        adapter = new AdapterViewGenreItems(this, adSakti);
        recyclerView.setAdapter(adapter);

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // When offline, none of the code that reads the intent or loads data runs; leaving the
        // screen goes through the dialog's exit callback.
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            Intent intent = getIntent();
            genreId = intent.getStringExtra("genreId");
            itemId = intent.getStringExtra("itemId");
            String itemTitle = intent.getStringExtra("itemTitle");

            toolbar.setTitle(StringUtils.capitalize(genreId) + " " + itemTitle);

            getGenreItems();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Checking only when scrolling stops avoids firing on every scroll frame.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int visibleItemCount = linear.getChildCount();
                        int totalItemCount = linear.getItemCount();
                        int pastVisibleItems = linear.findFirstVisibleItemPosition();

                        // For example, with the first visible item at position 10, 9 rows on
                        // screen and 20 items loaded, 10 + 9 + 1 = 20 reaches the total, so the
                        // next page is requested.
                        if ((pastVisibleItems + visibleItemCount + 1) >= totalItemCount) { // Last item
                            if (loadmore && !onLoading) {
                                getGenreItems();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks the request as busy and blocks further paging before sending, then posts the query
     * asynchronously; the callbacks restore both flags.
     */
    private void getGenreItems() {
        loading.show();
        onLoading = true;
        loadmore = false;

        String url = "https://veil.vevoprd.com/graphql";
        // The escaped quotes become \" in the JSON text, which in turn become plain quotes inside
        // the GraphQL query string.
        String item = "container(time_zone:\\\"America\\/New_York\\\",id:\\\"" + itemId + "\\\")";
        // The offset and a fixed limit of 20 select the page; the limit must match the 20 used
        // when the reply is checked for a full page.
        String data = "{ \"query\": \"{genreHome(genre:\\\"" + genreId + "\\\") {" + item + " {items(offset:" + offset + ",limit:20) {type title target description thumbnail }}}}\" }";

        // The base parameters plus the user agent and a bearer token from preferences are handed
        // to a NetInterceptor added to this request's client.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("authorization", "Bearer " + preference.legacyToken());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));

        String baseUrl = "https://veil.vevoprd.com";
        Retrofit retrofit = netUtils.retrofit(baseUrl, httpClient);

        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.postJson(url, data);

        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                onLoading = false;

                // Stays true unless the reply reaches a container, so a null body, a missing data
                // or genreHome key, or a JSON error all count as failures.
                boolean error = true;
                try {
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        JSONObject json = new JSONObject(body);

                        // A reply without data refreshes the token but the request is not retried;
                        // the user must scroll or reopen the screen.
                        if (jUtils.has(json, "data")) {
                            JSONObject jdata = json.getJSONObject("data");
                            if (jUtils.has(jdata, "genreHome")) {
                                JSONObject genreHome = jdata.getJSONObject("genreHome");
                                if (jUtils.has(genreHome, "container")) {
                                    error = false;
                                    JSONObject container = genreHome.getJSONObject("container");

                                    if (jUtils.has(container, "items")) {
                                        JSONArray items = container.getJSONArray("items");

                                        if (items.length() > 0) {
                                            // A page of 20 or more means more may follow: with
                                            // offset 0 and 20 items, offset becomes 20 and the
                                            // next query asks for items 20 to 39.
                                            if (items.length() >= 20) {
                                                loadmore = true;
                                                offset = offset + 20;
                                            }

                                            for (int i = 0; i < items.length(); i++) {
                                                JSONObject jobj = items.getJSONObject(i);

                                                // Items lacking a target are skipped, so the adapter
                                                // may get fewer rows than the reply held.
                                                if (jUtils.has(jobj, "target")) {
                                                    adapter.add(jobj, jobj.getString("target"));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // A reply without a container refreshes the token, as does one
                                    // without data, but the request is not retried here.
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

                // The error toast appears only while no full page has yet been loaded; failures on
                // later pages stay silent.
                if (offset == 0 && error) {
                    showInfo();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
                onLoading = false;
                loadmore = false;

                if (offset == 0) {
                    showInfo();
                }
            }
        });
    }

    /**
     * Shows the generic error string as a long toast.
     */
    private void showInfo() {
        Toast.makeText(this, resources.getString(R.string.default_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action;
        switch (item.getItemId()) {
            // If an interstitial ad is shown the activity stays open; otherwise it closes with a
            // slide-out animation, and either way the event counts as handled.
            case android.R.id.home:
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                action = true;
                break;
            default:
                action = super.onOptionsItemSelected(item);
                break;
        }
        return action;
    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as the toolbar's up button: leave only when no interstitial
        // was shown.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

}
