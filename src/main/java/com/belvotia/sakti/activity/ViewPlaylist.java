/*
 * Shows one playlist. When the device is online, onCreate reads the playlist id from the launching
 * intent and calls getPlaylists, which posts a GraphQL query. The response handler fills the
 * header texts, the video list and thumbUrl, then calls getThumb, whose Glide callback hands the
 * bitmap to setThumb for a blurred backdrop, an expanded app bar and Palette-based bar colors. The
 * field playlists is shared by the request and both play buttons. playlistTitle, written by the
 * response handler, is later read by the app bar offset listener. Back, up and both play actions
 * run only when adSakti.showInterstitial() returns false.
 */
package com.belvotia.sakti.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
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
import com.belvotia.sakti.adapter.AdapterVideoList;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.BlurImage;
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

/**
 * The class declares neither adSakti nor setDark, so it takes both from ActivityHeader. Its only
 * network call is made from onCreate, and only when NetUtils reports the device online.
 */
public class ViewPlaylist extends ActivityHeader {
    private Activity activity;
    private View errorView;
    private ImageView imagebg;
    private ImageView playlistThumb, thumb;
    private TextView title, desc, user;
    private FloatingActionButton playAudio, playVideo;
    private Context context;
    private JUtils jUtils;
    private VevoUtils vevoUtils;
    private Loading loading;
    private Preference preference;
    private NetUtils netUtils;
    /**
     * playlists is the id from the "playlists" intent extra and stays null if the offline branch
     * is taken. playlistTitle and thumbUrl are filled in by the response handler and read later by
     * the app bar listener and getThumb.
     */
    private String playlists, playlistTitle = "", thumbUrl = "";
    private AppBarLayout appbarLayout;
    private AdapterVideoList adapterVideoList;
    private CollapsingToolbarLayout collapsingToolbarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_playlist);
        setDark();
        context = this;
        activity = this;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Resources resources = getResources();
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
        errorView = findViewById(R.id.error);
        TextView error_info = (TextView) errorView.findViewById(R.id.error_info);
        error_info.setText(resources.getString(R.string.default_error));
        error_info.setTextColor(resources.getColor(R.color.white));

        appbarLayout = (AppBarLayout) findViewById(R.id.appbarLayout);
        // The app bar starts collapsed without animation and with the collapsing title disabled,
        // so the header stays closed unless setThumb later receives a bitmap and expands it.
        appbarLayout.setExpanded(false, false);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbarLayout.setTitleEnabled(false);
        thumb = (ImageView) findViewById(R.id.thumb);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        ImageView progressBar = (ImageView) findViewById(R.id.progressBar);
        loading = new Loading(progressBar);
        imagebg = (ImageView) findViewById(R.id.imagebg);
        playlistThumb = (ImageView) findViewById(R.id.playlistThumb);
        title = (TextView) findViewById(R.id.title);
        desc = (TextView) findViewById(R.id.desc);
        user = (TextView) findViewById(R.id.user);

        playAudio = (FloatingActionButton) findViewById(R.id.playAudio);
        playVideo = (FloatingActionButton) findViewById(R.id.playVideo);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        // The adapter gets the same adSakti instance the activity uses for its interstitial
        // checks.
        adapterVideoList = new AdapterVideoList(this, adSakti);
        recyclerView.setAdapter(adapterVideoList);
        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // When offline, only the dialog is shown: no ads are requested, the intent extra is not
        // read and getPlaylists never runs. Leaving the dialog through onExit calls exit().
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
            // The extra is read just before getPlaylists, because the query builder inlines this
            // value.
            playlists = getIntent().getStringExtra("playlists");
            getPlaylists();
        }

        playVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A play click that shows an interstitial does nothing else. The user must tap
                // again once showInterstitial() returns false.
                if (!adSakti.showInterstitial()) {
                    // A stored player preference of 1 plays the playlist through
                    // VideoPlayerServices. Any other value opens the VideoPlayer activity with a
                    // slide transition. Both routes pass the id as "playlistId".
                    switch (preference.getVideoPlayer()) {
                        case 1:
                            Intent videoPopup = new Intent(context, VideoPlayerServices.class);
                            videoPopup.setAction(VideoPlayerServices.PLAY_VIDEO);
                            videoPopup.putExtra("playlistId", playlists);
                            startService(videoPopup);
                            break;
                        default:
                            Intent videoActivity = new Intent(context, VideoPlayer.class);
                            videoActivity.putExtra("playlistId", playlists);
                            startActivity(videoActivity);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            break;
                    }
                }
            }
        });

        playAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!adSakti.showInterstitial()) {
                    // Audio always goes through MusicPlayerServices with showPopUp set to true.
                    // The button only becomes visible when the response has items and
                    // preference.features() is true.
                    Intent intentMusic = new Intent(context, MusicPlayerServices.class);
                    intentMusic.setAction(MusicPlayerServices.PLAY_VIDEO);
                    intentMusic.putExtra("playlistId", playlists);
                    intentMusic.putExtra("showPopUp", true);
                    startService(intentMusic);
                }
            }
        });
    }

    /**
     * Fetches playlist metadata and up to 500 videos in one POST. The loading indicator is shown
     * here and hidden in both callbacks. All view updates happen inside the enqueued callbacks,
     * which Retrofit delivers on the Android main thread by default.
     */
    private void getPlaylists() {
        loading.show();
        String url = "https://veil.vevoprd.com/graphql";
        // The Java escapes produce backslash-quote around the id, so the query can sit inside a
        // JSON string. For an id abc, data becomes {"query": "{playlists(ids:\"abc\") {basicMeta
        // ...}}" }.
        String query = "{playlists(ids:\\\"" + playlists + "\\\") {basicMeta {videoCount image_url title description user {basicMeta {display_name }}} id videos(offset:0,limit:500) {errorCode items {isrc index videoData {basicMetaV3 {isrc thumbnailUrl title artists {basicMeta {name thumbnailUrl urlSafeName }id }}id}}}}}";
        String data = "{ \"query\": \"" + query + "\" }";

        // Headers
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        // The bearer token comes from preference.legacyToken() at call time. A token change after
        // this point does not affect this request.
        params.put("authorization", "Bearer " + preference.legacyToken());
        OkHttpClient.Builder httpClient = netUtils.builder();
        // The interceptor is built from the full header map, so User-Agent and authorization must
        // be put into params before this line.
        httpClient.addInterceptor(new NetInterceptor(params));
        String BASE_URL = "https://veil.vevoprd.com";
        Retrofit retrofit = netUtils.retrofit(BASE_URL, httpClient);
        NetInterface net = retrofit.create(NetInterface.class);
        Call<String> call = net.postJson(url, data);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                // error starts true and is cleared only by a playlist title. A missing body,
                // unexpected JSON shape or parse exception leaves it set, and the error view is
                // shown.
                boolean error = true;
                try {
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "data")) {
                            JSONObject jdata = json.getJSONObject("data");
                            if (jUtils.has(jdata, "playlists")) {
                                // This local array shadows the field playlists, so within this
                                // block the name refers to the JSON array, not the id string.
                                JSONArray playlists = jdata.getJSONArray("playlists");
                                // Only a response with exactly one playlist is used. Zero or
                                // several entries leave error set and nothing is populated.
                                if (playlists.length() == 1) {
                                    JSONObject jpls = playlists.getJSONObject(0);
                                    if (jUtils.has(jpls, "basicMeta")) {
                                        JSONObject basicMeta = jpls.getJSONObject("basicMeta");
                                        if (jUtils.has(basicMeta, "title")) {
                                            // Only the title decides success. A playlist without a
                                            // title still gets its description, user, thumbnail
                                            // and videos filled in, but the error view is also
                                            // shown.
                                            error = false;
                                            playlistTitle = basicMeta.getString("title");
                                            title.setText(playlistTitle);
                                        }
                                        if (jUtils.has(basicMeta, "description")) {
                                            desc.setText(basicMeta.getString("description"));
                                        }
                                        if (jUtils.has(basicMeta, "user")) {
                                            JSONObject juser = basicMeta.getJSONObject("user");
                                            if (jUtils.has(juser, "basicMeta")) {
                                                JSONObject ubasicMeta = juser.getJSONObject("basicMeta");
                                                if (jUtils.has(ubasicMeta, "display_name")) {
                                                    user.setText(ubasicMeta.getString("display_name"));
                                                }
                                            }
                                        }
                                        if (jUtils.has(basicMeta, "image_url")) {
                                            thumbUrl = basicMeta.getString("image_url");
                                        }
                                        // getThumb runs after thumbUrl may have been updated,
                                        // whether or not image_url was present. Without image_url
                                        // it loads whatever thumbUrl already held.
                                        getThumb();
                                        if (jUtils.has(jpls, "videos")) {
                                            JSONObject videos = jpls.getJSONObject("videos");
                                            if (jUtils.has(videos, "errorCode")) {
                                                String errorCode = videos.getString("errorCode");
                                                // On an errorCode of token-expired, a token refresh
                                                // is started through vevoUtils. This response is
                                                // still processed and no new request is made here.
                                                if (StringUtils.equals(errorCode, "token-expired")) {
                                                    vevoUtils.updateToken();
                                                }
                                            }
                                            if (jUtils.has(videos, "items")) {
                                                JSONArray items = videos.getJSONArray("items");
                                                // The play buttons are made visible only when items
                                                // is non-empty. playAudio additionally needs
                                                // preference.features(), while playVideo needs
                                                // nothing more.
                                                if (items.length() > 0) {
                                                    if (preference.features()) {
                                                        playAudio.setVisibility(View.VISIBLE);
                                                    }
                                                    playVideo.setVisibility(View.VISIBLE);
                                                }
                                                for (int i = 0; i < items.length(); i++) {
                                                    JSONObject jvideo = items.getJSONObject(i);
                                                    // Items without an isrc are skipped. Each kept item
                                                    // is passed whole to the adapter together with its
                                                    // isrc string.
                                                    if (jUtils.has(jvideo, "isrc")) {
                                                        adapterVideoList.add(jvideo, jvideo.getString("isrc"));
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

                // The error view is only ever made visible here and in onFailure. Nothing in this
                // class hides it again.
                if (error) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A transport failure hides the loader and shows the error view without touching
                // any other view.
                loading.hide();
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads thumbUrl as a bitmap through Glide, caching both source and transformed data on disk.
     * setThumb runs only when Glide delivers a resource, so a failed load leaves the header
     * collapsed.
     */
    private void getThumb() {
        try {
            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(this).asBitmap().load(thumbUrl).apply(requestOptions).into(new SimpleTarget<Bitmap>() {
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
     * Applies a loaded thumbnail. The blurred copy fills both thumb and imagebg, while the sharp
     * original goes into playlistThumb.
     */
    private void setThumb(final Bitmap bitmap) {
        Bitmap blur = new BlurImage(ViewPlaylist.this).blur(bitmap);
        thumb.setImageBitmap(blur);
        imagebg.setImageBitmap(blur);
        playlistThumb.setImageBitmap(bitmap);
        // The collapsing title is enabled and the bar is expanded with animation only now, so the
        // header opens only after an image exists.
        collapsingToolbarLayout.setTitleEnabled(true);
        appbarLayout.setExpanded(true, true);
        // Palette analyses the bitmap asynchronously. The listener below is attached only when
        // that finishes, so until then the collapsed and expanded states do not change the bar
        // colors.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(@NonNull Palette palette) {
                int defaultColor = ContextCompat.getColor(activity, android.R.color.black);
                // The muted swatch sets the bars while expanded, with black as the fallback when
                // Palette finds no muted color. Status and navigation bar colors are only changed
                // on Lollipop and later.
                final int color = palette.getMutedColor(defaultColor);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(color);
                    getWindow().setNavigationBarColor(color);
                }
                collapsingToolbarLayout.setTitle(" ");
                appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    // scrollRange is cached from the first offset callback, so later changes to
                    // the app bar's total scroll range are not picked up.
                    int scrollRange = -1;

                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        if (scrollRange == -1) {
                            scrollRange = appBarLayout.getTotalScrollRange();
                        }

                        // Collapsed
                        if (scrollRange + verticalOffset < 5) {
                            collapsingToolbarLayout.setTitle(playlistTitle);

                            // Set Theme Color
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                                getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                            }
                        }
                        // Expanded
                        else {
                            collapsingToolbarLayout.setTitle(" ");

                            // Set Palette Color
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(color);
                                getWindow().setNavigationBarColor(color);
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
            case android.R.id.home:
                // The home button is always consumed and returns true. The activity only finishes,
                // with a reverse slide, when no interstitial was shown.
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the home button and skips the default back handling. When an
        // interstitial is shown, the activity stays open.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
