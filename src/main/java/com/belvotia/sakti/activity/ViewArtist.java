/*
 * Shows one artist's header and a paged list of that artist's videos, fetched over GraphQL for the
 * id passed in the launching intent's "id" extra. onCreate sets up the toolbar, the collapsed app
 * bar, the list and the ad banner. When online, it calls getArtist for page 1 and adds a scroll
 * listener that calls it again near the end of the list. getArtist shares page, loadmore and
 * onLoading with that listener: it clears loadmore and sets onLoading before each request, and the
 * callback clears onLoading and sets loadmore only after a full page. On page 1 the callback keeps
 * the name and thumbnail URL and calls getThumb, whose setThumb fills the header, expands the app
 * bar and tints the system bars from the image.
 */
package com.belvotia.sakti.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterViewArtist;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.utils.BlurImage;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.Loading;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.VevoUtils;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ViewArtist extends ActivityHeader {

    /**
     * Kept so the palette listener inside setThumb can pass the activity as the context for color
     * lookups.
     */
    private Activity activity;

    private NetUtils netUtils;
    private JUtils jUtils;
    private Preference preference;
    private VevoUtils vevoUtils;
    private AdapterViewArtist adapter;

    private ImageView imagebg;
    private ImageView thumb;
    private TextView artistName;
    private ImageView artistThumb;
    private LinearLayoutManager linear;
    private Loading loading;
    private View errorView;

    private CollapsingToolbarLayout collapsingToolbarLayout;
    private AppBarLayout appbarLayout;

    /**
     * Filled only from page 1's basicMeta and read by setThumb and the collapse listener for the
     * title; it stays empty if the reply has no name.
     */
    private String artistsName = "";
    /**
     * Set only from page 1's basicMeta; it keeps its initial value when the reply has no
     * thumbnailUrl, and getThumb still runs.
     */
    private String thumbUrl = "";
    private String artistId;

    /**
     * One-based page number written into the query; only the response callback advances it, after
     * a batch of at least 100 videos.
     */
    private int page = 1;
    /**
     * True only after a full page has arrived; the scroll listener fetches only while this is true
     * and onLoading is false.
     */
    private boolean loadmore = false;
    /**
     * Set for the life of a request so a second scroll near the end cannot start an overlapping
     * call.
     */
    private boolean onLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_artist);
        setDark();
        activity = this;

        Resources resources = getResources();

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

        appbarLayout = findViewById(R.id.appbarLayout);
        // The header starts collapsed and untitled and is expanded only in setThumb, once an image
        // is ready to show.
        appbarLayout.setExpanded(false,false);

        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbarLayout.setTitleEnabled(false);

        thumb = findViewById(R.id.thumb);
        LinearLayout adView = findViewById(R.id.adView);
        ImageView progressBar = findViewById(R.id.progressBar);
        loading = new Loading(progressBar);
        artistThumb = findViewById(R.id.artistThumb);
        artistName = findViewById(R.id.artistName);
        imagebg = findViewById(R.id.imagebg);

        errorView = findViewById(R.id.error);
        TextView error_info = errorView.findViewById(R.id.error_info);
        error_info.setText(resources.getString(R.string.default_error));
        error_info.setTextColor(resources.getColor(R.color.white));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        linear = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linear);

        adapter = new AdapterViewArtist(this, adSakti);
        recyclerView.setAdapter(adapter);

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });
        // When offline only the dialog shows: no ads load, artistId stays unset and no scroll
        // listener is added. The dialog's exit callback calls exit().
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
            // If the extra is absent this is null, and string concatenation puts the text "null"
            // into the query.
            artistId = getIntent().getStringExtra("id");
            getArtist();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // The position check runs only when scrolling comes to rest, not on every
                    // scrolled pixel.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int visibleItemCount = linear.getChildCount();
                        int totalItemCount = linear.getItemCount();
                        int pastVisibleItems = linear.findFirstVisibleItemPosition();

                        // Example: 10 children on screen, first visible position 89, 100 items in
                        // total gives 89 + 10 + 1 = 100 >= 100. The next page is requested while
                        // one item is still below the last visible one.
                        if ((pastVisibleItems + visibleItemCount + 1) >= totalItemCount) {
                            if (loadmore && !onLoading) {
                                getArtist();
                            }
                        }
                    }
                }
            });
        }
    }

    private void getArtist() {
        loading.show();
        onLoading = true;
        // loadmore is cleared before the call, so a reply that is short or fails leaves it false
        // and scrolling no longer fetches.
        loadmore = false;

        String url = "https://veil.vevoprd.com/graphql";

        // The query asks for up to 500 videos per page. The callback treats a page as full from
        // 100 items on.
        String data = "{ \"query\": \"{artists(ids:\\\"" + artistId + "\\\") {basicMeta {name thumbnailUrl urlSafeName }id videoData(size:500,page:" + page + ") {videos {data {basicMetaV3 {isrc thumbnailUrl title } id }}}}}\" }";

        // The shared params plus the User-Agent and the bearer token are handed to NetInterceptor.
        // A fresh client and Retrofit instance are built for every call.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent",netUtils.ua());
        params.put("authorization","Bearer " + preference.legacyToken());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));

        Retrofit retrofit = netUtils.retrofit("https://veil.vevoprd.com",httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.postJson(url,data);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                // error starts true and is cleared only when page 1's basicMeta carries a name. On
                // later pages it stays true, and the page check below keeps the error view hidden.
                boolean error = true;
                onLoading = false;
                try {
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json,"data")) {
                            JSONObject jdata = json.getJSONObject("data");
                            if (jUtils.has(jdata,"artists")) {
                                JSONArray artists = jdata.getJSONArray("artists");
                                if (artists.length() > 0) {
                                    JSONObject jartis = artists.getJSONObject(0);
                                    if (jUtils.has(jartis,"basicMeta") && jUtils.has(jartis,"videoData")) {
                                        // Header data is read only from page 1; later pages only
                                        // append videos.
                                        if (page == 1) {
                                            JSONObject basicMeta = jartis.getJSONObject("basicMeta");
                                            if (jUtils.has(basicMeta,"name")) {
                                                error = false;
                                                artistsName = basicMeta.getString("name");
                                            }
                                            if (jUtils.has(basicMeta,"thumbnailUrl")) {
                                                thumbUrl = basicMeta.getString("thumbnailUrl");
                                            }
                                            getThumb();
                                        }

                                        JSONObject videoData = jartis.getJSONObject("videoData");

                                        if (jUtils.has(videoData,"videos")) {
                                            JSONObject videos = videoData.getJSONObject("videos");
                                            if (jUtils.has(videos,"data")) {
                                                JSONArray jviddata = videos.getJSONArray("data");
                                                // Example: a reply of 120 videos sets loadmore and
                                                // moves page from 1 to 2. A reply of 40 leaves
                                                // loadmore false, so the list stops growing.
                                                if (jviddata.length() >= 100) {
                                                    loadmore = true;
                                                    page = page + 1;
                                                }
                                                for (int i = 0; i < jviddata.length(); i++) {
                                                    JSONObject jobj = jviddata.getJSONObject(i);
                                                    // Each video is added with its "id". If a video has
                                                    // no id, getString throws, the loop stops and the
                                                    // rest of that page is skipped by the catch below.
                                                    adapter.add(jobj,jobj.getString("id"));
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

                // On a first-page failure the error view is shown and a token update is requested,
                // so a later visit may use a new token.
                if (error && page == 1) {
                    errorView.setVisibility(View.VISIBLE);
                    vevoUtils.updateToken();
                }

            }
            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
                onLoading = false;
                // A failed call shows the error view only on page 1 and requests no token update.
                // Later-page failures are silent, and since loadmore stays false, scrolling does
                // not retry.
                if (page == 1) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Loads thumbUrl as a bitmap at a 300-pixel override size, with all disk caching, and passes
     * the result to setThumb. An IllegalArgumentException from the load is only printed, leaving
     * the header collapsed.
     */
    private void getThumb() {
        try {
            RequestOptions requestOptions = new RequestOptions()
                    .override(300)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(this)
                    .asBitmap()
                    .load(thumbUrl)
                    .apply(requestOptions)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                            setThumb(resource);
                        }
                    });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the blurred copy behind the header and in thumb, and the sharp bitmap in artistThumb.
     * The artist name is also shown here, so it appears only once an image loads.
     */
    private void setThumb(Bitmap bitmap) {
        Bitmap blur = new BlurImage(this).blur(bitmap);
        thumb.setImageBitmap(blur);
        imagebg.setImageBitmap(blur);
        artistThumb.setImageBitmap(bitmap);
        artistName.setText(artistsName);

        collapsingToolbarLayout.setTitleEnabled(true);
        appbarLayout.setExpanded(true,true);
        // The palette is built asynchronously. Its muted color, black when none is found, tints
        // the status and navigation bars while the header is expanded.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(@NonNull Palette palette) {
                int defaultColor = ContextCompat.getColor(activity,android.R.color.black);
                final int muted = palette.getMutedColor(defaultColor);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(muted);
                    getWindow().setNavigationBarColor(muted);
                }

                // A one-space title keeps the expanded header free of text; the name shows only
                // once the bar is collapsed.
                collapsingToolbarLayout.setTitle(" ");
                appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    // Cached on the first offset callback; -1 marks that the total scroll range
                    // has not been read yet.
                    int scrollRange = -1;
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        if (scrollRange == -1) {
                            scrollRange = appBarLayout.getTotalScrollRange();
                        }
                        // verticalOffset runs from 0 when expanded down to minus the range when
                        // collapsed. Example: range 400 and offset -396 give 4 < 5, counted as
                        // collapsed, so the name and primaryDark bars show. Offset -300 gives 100,
                        // so the blank title and muted bars return.
                        if (scrollRange + verticalOffset < 5) {
                            collapsingToolbarLayout.setTitle(artistsName);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(ContextCompat.getColor(activity,R.color.colorPrimaryDark));
                                getWindow().setNavigationBarColor(ContextCompat.getColor(activity,R.color.colorPrimaryDark));
                            }
                        } else {
                            collapsingToolbarLayout.setTitle(" ");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(muted);
                                getWindow().setNavigationBarColor(muted);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // When showInterstitial returns false the activity finishes at once with a slide;
                // when it returns true, nothing here finishes the activity.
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
        // Back follows the same rule as the Up button: finish with a slide only when
        // showInterstitial returns false.
        if (!adSakti.showInterstitial()) {
            this.finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

}
