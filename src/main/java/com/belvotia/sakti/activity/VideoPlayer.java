/*
 * Plays one video, a saved playlist or a remote playlist in an ExoPlayer view, with stream data
 * fetched by GraphQL POST requests through Retrofit. onCreate reads the intent and starts one of
 * two fetches, getVideoInfo or getPlaylist. Their callbacks fill listId and listMap through
 * setAdapter, then choose a video through playPosition or parsePlay. setInfo shows its title and
 * artwork, and setStream builds playMap. setStream passes a chosen quality to selectPlay, and
 * selectPlay hands it to setPlayer. videoId is the shared cursor into listId: the prev and next
 * buttons, related-item clicks and the end-of-playback callback all move it and then call
 * parsePlay.
 */
package com.belvotia.sakti.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterVideoPlayer;
import com.belvotia.sakti.database.PlaylistDB;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.BlurImage;
import com.belvotia.sakti.utils.DownloadUtils;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.Loading;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.VevoUtils;

import java.util.ArrayList;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The player is built once in onCreate and serves every video shown here. setPlayer re-prepares it
 * for each new source, and it is released either by finishPlaying or in onDestroy.
 */
public class VideoPlayer extends AppCompatActivity {

    static {
        // Runs once when the class loads, before any instance exists, so vector drawables
        // referenced from resources can be inflated on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private Context context;
    private Resources resources;

    /**
     * Created in onCreate before any network call. The click handlers, the listener and setPlayer
     * all assume it is non-null.
     */
    private SimpleExoPlayer player;
    private SimpleExoPlayerView simpleExoPlayerView;

    /**
     * The id of the video being played, or about to be played. It stays null in saved-playlist and
     * remote-playlist mode until playPosition picks the first entry.
     */
    private String videoId = null;
    /**
     * The saved-playlist number from the intent; -1 means the activity was not opened for a saved
     * playlist.
     */
    private int playlist;
    /**
     * Non-null only when the activity was opened for a remote playlist.
     */
    private String playlistId;

    private RelativeLayout.LayoutParams layoutParams;
    /**
     * Set only in saved-playlist mode. The end-of-playback handler checks it, with playlistId, to
     * decide whether to advance or to stop.
     */
    private ArrayList<String> playlistArray;
    private Loading loading;

    private View decorView;
    private ImageView background;

    private TextView title;
    private LinearLayout layoutContent;
    private AdapterVideoPlayer adapterVideoPlayer;

    /**
     * Maps a quality key, such as "high", to a playable source. The source is either a stream URL
     * or a local file path. Index positions here are also the item ids of the quality menu.
     */
    private ArrayMap<String, String> playMap;
    private ImageView setting;
    private String thumbUrl = "";

    /**
     * Keyed by video id, with listId holding the same ids in display order. setAdapter fills both
     * together, so every id in listId has an entry here.
     */
    private ArrayMap<String, JSONObject> listMap;
    private ArrayList<String> listId;

    private LinearLayout adView;
    private AdSakti adSakti;
    private NetUtils netUtils;
    private JUtils jUtils;
    private Preference preference;
    private DownloadUtils downloadUtils;
    private VevoUtils vevoUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        context = this;
        resources = getResources();
        // Keeps the screen awake while this activity is in front, so the display does not dim
        // during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        decorView = getWindow().getDecorView();
        netUtils = new NetUtils(this);
        jUtils = new JUtils();
        preference = new Preference(this);
        PlaylistDB playlistDB = new PlaylistDB(this);
        downloadUtils = new DownloadUtils(this);
        vevoUtils = new VevoUtils(this);
        // Stops any music or popup-video service before this player starts, so two players never
        // sound at once.
        stopMusic();
        simpleExoPlayerView = findViewById(R.id.playerView);
        RelativeLayout layoutPlayer = findViewById(R.id.layoutPlayer);
        // Holds the layout's own params object, so setPortrait and setLandscape change the live
        // layout rules in place.
        layoutParams = (RelativeLayout.LayoutParams) layoutPlayer.getLayoutParams();
        ImageView progressBar = findViewById(R.id.progressBar);
        loading = new Loading(progressBar);
        adView = findViewById(R.id.adView);
        background = findViewById(R.id.background);
        title = findViewById(R.id.title);
        layoutContent = findViewById(R.id.layoutContent);
        ImageView fullscreen = findViewById(R.id.fullscreen);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        // The adapter gets this activity as well as a context. This lets it call back into
        // onRelateClick when a list row is tapped.
        adapterVideoPlayer = new AdapterVideoPlayer(this, this, null);
        recyclerView.setAdapter(adapterVideoPlayer);
        setting = findViewById(R.id.setting);
        ImageView prev = findViewById(R.id.prev);
        ImageView next = findViewById(R.id.next);
        ImageView openIt = findViewById(R.id.openIt);
        ImageView vevo = findViewById(R.id.vevo);
        // Gives the player view and the background an image at once, before any thumbnail has
        // loaded.
        setDefaultThumb();
        listMap = new ArrayMap<>();
        listId = new ArrayList<>();
        adSakti = new AdSakti(this);
        // Banner and interstitial ads load only when preference.features() is true. Otherwise the
        // ad container is hidden and showAds never shows one.
        if (preference.features()) {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
        } else {
            adView.setVisibility(View.GONE);
        }
        // Adaptive track selection lets the selector choose tracks from the measured bandwidth.
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector, loadControl);
        simpleExoPlayerView.setPlayer(player);
        // The listener is attached before any source is prepared, so the first buffering and end
        // events are not missed.
        playerListener();
        Intent intent = getIntent();
        String vidId = intent.getStringExtra("videoId");
        // -1 is the default when the extra is absent, which matches the "no saved playlist" value
        // checked elsewhere.
        playlist = intent.getIntExtra("playlist", -1);
        playlistId = intent.getStringExtra("playlistId");
        // The extras are checked in order: a single videoId first, then a saved playlist number,
        // then a remote playlist id. If none is present, nothing is fetched and the screen stays
        // empty.
        if (vidId != null) {
            videoId = vidId;
            // The id is wrapped in backslash-escaped quotes so that it survives as a quoted string
            // inside the JSON query text. For example, abc is sent as \"abc\", which the server
            // reads as "abc". Only this mode asks for related videos.
            getVideoInfo("\\\"" + vidId + "\\\"", true);
        } else if (playlist != -1) {
            // The ids come from the local database.
            playlistArray = playlistDB.playlist(playlist, false);
            String videoIds = "";
            for (int i = 0; i < playlistArray.size(); i++) {
                // Each id is quoted and followed by a space, since GraphQL lists do not need
                // commas. For ids a and b the text becomes \"a\" \"b\" with a trailing space,
                // which trim() removes.
                videoIds += "\\\"" + playlistArray.get(i) + "\\\" ";
            }
            getVideoInfo(videoIds.trim(), false);
        } else if (playlistId != null) {
            getPlaylist(playlistId);
        }
        fullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two orientations by requesting the opposite of the current
                // one. Any other orientation value leaves the request unchanged.
                int orientation = resources.getConfiguration().orientation;
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
            }
        });
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetting();
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any type other than 0 moves back one entry in listId.
                playPosition(1);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 moves forward one entry in listId.
                playPosition(0);
            }
        });
        openIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    // Hands playback over to the popup service and closes this activity.
                    openPopup();
                }
            }
        });
        vevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    // Pauses first, so the video does not keep playing behind whatever
                    // vevoUtils.open shows.
                    player.setPlayWhenReady(false);
                }
                vevoUtils.open(videoId);
            }
        });
    }

    /**
     * Fetches metadata and streams for one or more quoted video ids. The caller must quote the ids
     * already. When relate is true, the query also requests each video's related videos, which
     * then fill the list below the player.
     */
    private void getVideoInfo(String videoids, boolean relate) {
        String related = "";
        // The fragment is built only when relate is true. It is appended after the id field inside
        // the same data selection, so it adds no field otherwise.
        if (relate) {
            related = "relatedVideos {" +
                    "data {" +
                    "basicMetaV3 {isrc " +
                    "thumbnailUrl " +
                    "title " +
                    "artists {id " +
                    "basicMeta {name }}}" +
                    "streamsV3 {quality " +
                    "url }" +
                    "id }" +
                    "}";
        }
        loading.show();
        String url = "https://veil.vevoprd.com/graphql";
        // The whole GraphQL query is one JSON string value, so its inner quotes arrive already
        // escaped from the caller.
        String post = "{ \"query\": \"{" +
                "videos(ids:[" + videoids + "]) {" +
                "data {" +
                "basicMetaV3 {thumbnailUrl title artists {id basicMeta {name }}}" +
                "streamsV3 {errorCode quality url }" +
                "id " + related + "}" +
                "}" +
                "}\" }";
        // netUtils supplies the base header map. The interceptor adds these two extra headers, the
        // user agent and the bearer token, to the request made by this client.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("authorization", "Bearer " + preference.legacyToken());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit("https://veil.vevoprd.com", httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.postJson(url, post);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                try {
                    String body = netUtils.getBody(response);
                    // A missing body reads as empty, which throws JSONException like any unreadable
                    // one.
                    JSONObject json = new JSONObject(body != null ? body : "");
                    // Each level is checked with jUtils.has before it is read. A response missing
                    // any level ends silently, with the loader already hidden.
                    if (jUtils.has(json, "data")) {
                        JSONObject data = json.getJSONObject("data");
                        if (jUtils.has(data, "videos")) {
                            JSONObject videos = data.getJSONObject("videos");
                            if (jUtils.has(videos, "data")) {
                                JSONArray jdata = videos.getJSONArray("data");
                                if (jdata.length() > 0) {
                                    // One result means the single-video screen: play it and list
                                    // its related videos. Several results come from a saved
                                    // playlist, which becomes the list itself. A saved playlist
                                    // holding one video therefore takes the single path, with no
                                    // related list, because relate was false.
                                    if (jdata.length() == 1) {
                                        JSONObject jobj = jdata.getJSONObject(0);
                                        // The id is taken from the response, so videoId matches
                                        // what the server returned rather than the id that was
                                        // requested.
                                        videoId = jobj.getString("id");
                                        if (jUtils.has(jobj, "basicMetaV3")) {
                                            JSONObject basicMetaV3 = jobj.getJSONObject("basicMetaV3");
                                            setInfo(basicMetaV3);
                                            if (jUtils.has(jobj, "streamsV3")) {
                                                JSONArray streamsV3 = jobj.getJSONArray("streamsV3");
                                                // A toast is shown and nothing is prepared when
                                                // fewer than two streams come back. setAdapter uses
                                                // the same rule and keeps only entries with more
                                                // than one stream.
                                                if (streamsV3.length() < 2) {
                                                    showInfo(resources.getString(R.string.dl_unavailable));
                                                } else {
                                                    setStream(streamsV3);
                                                }
                                            }
                                            // The related list is built even when the streams were
                                            // rejected above.
                                            if (jUtils.has(jobj, "relatedVideos")) {
                                                JSONObject relatedVideos = jobj.getJSONObject("relatedVideos");
                                                if (jUtils.has(relatedVideos, "data")) {
                                                    JSONArray jarr = relatedVideos.getJSONArray("data");
                                                    setAdapter(jarr);
                                                }
                                            }
                                        }
                                    } else {
                                        // videoId is still null here in saved-playlist mode, so
                                        // playPosition(0) starts from the first entry of the list
                                        // just built.
                                        setAdapter(jdata);
                                        playPosition(0);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A network failure only hides the loader; no message is shown.
                loading.hide();
            }
        });
    }

    /**
     * Shows "artists - title" in the title view and loads the thumbnail. Title and thumbnail are
     * each optional.
     */
    private void setInfo(JSONObject basicMetaV3) {
        // The URL is cleared first, so a video without a thumbnailUrl falls back to the default
        // artwork instead of keeping the previous video's image.
        thumbUrl = "";
        try {
            if (jUtils.has(basicMetaV3, "title")) {
                String videoTitle = basicMetaV3.getString("title");
                String artis = "";
                if (jUtils.has(basicMetaV3, "artists")) {
                    JSONArray artists = basicMetaV3.getJSONArray("artists");
                    for (int i = 0; i < artists.length(); i++) {
                        JSONObject jartis = artists.getJSONObject(i);
                        if (jUtils.has(jartis, "basicMeta")) {
                            JSONObject abasicMeta = jartis.getJSONObject("basicMeta");
                            if (jUtils.has(abasicMeta, "name")) {
                                artis += abasicMeta.getString("name") + ", ";
                            }
                        }
                    }
                }
                // Removes the trailing ", " left by the loop. For example, names A and B give "A,
                // B, ", which becomes "A, B".
                if (!artis.isEmpty()) {
                    artis = artis.substring(0, artis.length() - 2);
                }
                // With no artist names the title still gets the separator, for example " - Song".
                videoTitle = artis + " - " + videoTitle;
                title.setText(videoTitle);
            }
            if (jUtils.has(basicMetaV3, "thumbnailUrl")) {
                thumbUrl = basicMetaV3.getString("thumbnailUrl");
            }
            // Called even when JSON reading fails before this point is not reached; when it is
            // reached with an empty URL, the default artwork is used.
            setThumb();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the quality-to-source map from a streams array and starts playback. A downloaded copy
     * is played instead of the stream when one exists.
     */
    private void setStream(JSONArray streamsV3) {
        // Cleared first, so the quality menu shows nothing when this video yields no usable
        // stream.
        playMap = null;
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            for (int i = 0; i < streamsV3.length(); i++) {
                JSONObject jstream = streamsV3.getJSONObject(i);
                if (jUtils.has(jstream, "url")) {
                    String url = jstream.getString("url");
                    // Only URLs whose file extension is exactly mp4 are kept. Other stream formats
                    // are skipped.
                    if (StringUtils.equals(FilenameUtils.getExtension(url), "mp4")) {
                        if (jUtils.has(jstream, "quality")) {
                            String quality = jstream.getString("quality");
                            // Downloads are looked up by video id and quality. For example, video
                            // v1 at quality high is looked up as v1_high.
                            String dlid = videoId + "_" + quality;
                            String path = downloadUtils.path(dlid);
                            if (path != null) {
                                url = path;
                            }
                            // If two streams share a quality key, the later one replaces the
                            // earlier.
                            map.put(quality, url);
                        }
                    }
                }
            }
            if (map.size() > 0) {
                playMap = map;
                // Prefers the first local entry in the map's own index order. If there is none,
                // index 0 is played. ArrayMap orders entries by key hash, not by insertion, so
                // index 0 is not necessarily the first stream returned.
                int local = 0;
                for (int m = 0; m < map.size(); m++) {
                    if (map.valueAt(m).startsWith("file://") || map.valueAt(m).startsWith("content://")) {
                        local = m;
                        break;
                    }
                }
                // Starts from position 0, because this is a newly chosen video.
                selectPlay(local, 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list data and the adapter rows from an array of videos. Entries with fewer than
     * two streams are dropped, so listId holds only videos that setStream can play.
     */
    private void setAdapter(JSONArray jdata) {
        try {
            // Both collections are cleared together to keep them parallel. A new fetch replaces
            // the previous list rather than adding to it.
            listMap.clear();
            listId.clear();
            JSONArray jarr = new JSONArray();
            for (int i = 0; i < jdata.length(); i++) {
                JSONObject json = jdata.getJSONObject(i);
                JSONObject jlistdata = new JSONObject();
                // Accepts two item shapes. Remote playlist items wrap the video in videoData,
                // while related and multi-id results carry the fields directly. An item matching
                // neither shape is skipped.
                if (jUtils.has(json, "videoData")) {
                    JSONObject videoData = json.getJSONObject("videoData");
                    if (jUtils.has(videoData, "basicMetaV3") &&
                            jUtils.has(videoData, "streamsV3") &&
                            jUtils.has(videoData, "id")) {
                        JSONArray streamsV3 = videoData.getJSONArray("streamsV3");
                        // Requires more than one stream, the same threshold as the single-video
                        // path in getVideoInfo.
                        if (streamsV3.length() > 1) {
                            JSONObject basicMetaV3 = videoData.getJSONObject("basicMetaV3");
                            // The id is written into the metadata object itself. The adapter row
                            // and the listMap entry share that same object.
                            basicMetaV3.put("id", videoData.getString("id"));
                            jarr.put(basicMetaV3);
                            jlistdata.put("basicMetaV3", basicMetaV3);
                            jlistdata.put("streamsV3", videoData.getJSONArray("streamsV3"));
                            listMap.put(videoData.getString("id"), jlistdata);
                            listId.add(videoData.getString("id"));
                        }
                    }
                } else if (jUtils.has(json, "basicMetaV3") &&
                        jUtils.has(json, "streamsV3") &&
                        jUtils.has(json, "id")) {
                    JSONArray streamsV3 = json.getJSONArray("streamsV3");
                    if (streamsV3.length() > 1) {
                        JSONObject basicMetaV3 = json.getJSONObject("basicMetaV3");
                        basicMetaV3.put("id", json.getString("id"));
                        jarr.put(basicMetaV3);
                        jlistdata.put("basicMetaV3", basicMetaV3);
                        jlistdata.put("streamsV3", json.getJSONArray("streamsV3"));
                        listMap.put(json.getString("id"), jlistdata);
                        listId.add(json.getString("id"));
                    }
                }
            }
            // The adapter receives only the metadata objects; stream data stays in listMap.
            adapterVideoPlayer.add(jarr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the entry for the current videoId from listMap, by setting the info and then the
     * streams.
     */
    private void parsePlay() {
        try {
            JSONObject json = listMap.get(videoId);
            if (json != null) {
                JSONObject basicMetaV3 = json.getJSONObject("basicMetaV3");
                setInfo(basicMetaV3);
                JSONArray streamsV3 = json.getJSONArray("streamsV3");
                setStream(streamsV3);
            } else {
                // If the id is not in listMap, for example the single video itself,
                // playPosition(0) moves to the entry after it. Because the id is absent, indexOf
                // gives -1, so play continues from list index 0.
                playPosition(0);
            }
        } catch (JSONException e) {
            // A broken entry is skipped by advancing one position from the current id.
            playPosition(0);
        }
    }

    /**
     * Fetches the first 100 items of a remote playlist. It lists them and plays the first. The
     * request headers and client are built the same way as in getVideoInfo.
     */
    private void getPlaylist(String playlistId) {
        loading.show();
        String url = "https://veil.vevoprd.com/graphql";
        // offset 0 and limit 100 mean at most 100 videos of the playlist are ever listed.
        String post = "{ \"query\": \"{" +
                "playlists(ids:\\\"" + playlistId + "\\\") {" +
                "videos(offset:0,limit:100) {" +
                "items {" +
                "index " +
                "videoData {" +
                "basicMetaV3 {errorCode isrc thumbnailUrl title artists {id basicMeta {name }}}" +
                "streamsV3 {errorCode quality url }" +
                " id}}" +
                "}" +
                "}" +
                "}\" }";
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("authorization", "Bearer " + preference.legacyToken());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit("https://veil.vevoprd.com", httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.postJson(url, post);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                try {
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (jUtils.has(data, "playlists")) {
                                JSONArray playlists = data.getJSONArray("playlists");
                                if (playlists.length() > 0) {
                                    // Only the first playlist in the response is used.
                                    JSONObject jpls = playlists.getJSONObject(0);
                                    if (jUtils.has(jpls, "videos")) {
                                        JSONObject videos = jpls.getJSONObject("videos");
                                        if (jUtils.has(videos, "items")) {
                                            JSONArray items = videos.getJSONArray("items");
                                            setAdapter(items);
                                            // videoId is still null in this mode, so this starts
                                            // from listId's first entry.
                                            playPosition(0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
            }
        });
    }

    /**
     * Passes what is needed to resume in the popup service: the playlist source or the single id,
     * plus the current video and position. It then stops and releases this player before
     * finishing.
     */
    private void openPopup() {
        Intent intent = new Intent(this, VideoPlayerServices.class);
        intent.setAction(VideoPlayerServices.PLAY_VIDEO);
        // A saved playlist takes precedence over a remote one, matching the order used in
        // onCreate.
        if (playlist != -1) {
            intent.putExtra("playlist", playlist);
            if (videoId != null) {
                intent.putExtra("currentPlay", videoId);
            }
        } else if (playlistId != null) {
            intent.putExtra("playlistId", playlistId);
            if (videoId != null) {
                intent.putExtra("currentPlay", videoId);
            }
        } else {
            intent.putExtra("videoId", videoId);
        }
        if (player != null) {
            // The position is in milliseconds, as returned by the player.
            intent.putExtra("currentSeek", player.getCurrentPosition());
        }
        startService(intent);
        // The player is released before finish(), so the service can start playing without this
        // one still holding audio.
        finishPlaying();
        finish();
    }

    /**
     * Sent as start commands, so each service receives its stop action even if it was not running.
     */
    private void stopMusic() {
        Intent intentStop = new Intent(this, MusicPlayerServices.class);
        intentStop.setAction(MusicPlayerServices.ACTION_STOP);
        startService(intentStop);

        Intent stopVideo = new Intent(this, VideoPlayerServices.class);
        stopVideo.setAction(VideoPlayerServices.CLOSE_VIDEO);
        startService(stopVideo);
    }

    /**
     * Called from the adapter when a related or list row is tapped.
     */
    public void onRelateClick(String vidId) {
        videoId = vidId;
        if (preference.features()) {
            // When an interstitial is shown, this method only records the new videoId and does not
            // start playback.
            if (!adSakti.showInterstitial()) {
                parsePlay();
            }
        } else {
            parsePlay();
        }
    }

    /**
     * Moves videoId to the next entry (type 0) or the previous one (any other type) in listId,
     * then plays it. With no current id it starts at index 0. With an empty list nothing happens.
     */
    private void playPosition(int type) {
        if (videoId == null) {
            if (listId.isEmpty()) {
                return;
            }
            videoId = listId.get(0);
            parsePlay();
        } else {
            // An id missing from the list gives -1. For example, next gives 0, the first entry,
            // while previous gives -2 and does nothing.
            int current = listId.indexOf(videoId);
            int i;
            if (type == 0) {
                i = current + 1;
            } else {
                i = current - 1;
            }
            // At either end of the list the call does nothing, so playback does not wrap around.
            if (i >= 0 && i < listId.size()) {
                videoId = listId.get(i);
                parsePlay();
            }
        }
    }

    /**
     * The index must be valid for playMap, which its callers take from the map's own indices.
     */
    private void selectPlay(int selected, long seek) {
        String source = playMap.valueAt(selected);
        setPlayer(source, seek);
    }

    /**
     * Wraps a local path or a web URL in an extractor media source and prepares the shared player.
     * It then seeks when a position is given and starts playing.
     */
    private void setPlayer(String source, long seek) {
        // Only these two prefixes count as local. Any other string is fetched over HTTP.
        boolean isUri = source.startsWith("file://") || source.startsWith("content://");
        Uri uriVideo = Uri.parse(source);
        MediaSource videoSource = null;
        if (isUri) {
            try {
                // The local file is opened here, before prepare, to check that it can be read, and
                // closed again. The factory returns this same instance, which the player opens.
                DataSpec dataSpec = new DataSpec(uriVideo);
                final FileDataSource fileDataSource = new FileDataSource();
                fileDataSource.open(dataSpec);
                fileDataSource.close();
                DataSource.Factory factory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return fileDataSource;
                    }
                };
                ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                videoSource = new ExtractorMediaSource(uriVideo, factory, extractorsFactory, null, null);
            } catch (FileDataSource.FileDataSourceException e) {
                e.printStackTrace();
                showInfo(resources.getString(R.string.dl_unavailable));
                return;
            }
        } else {
            DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
            // The numbers are connect and read timeouts of 50000 ms each. The true value allows
            // redirects between http and https.
            DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "Android"), bandwidthMeterA, 50000, 50000, true);
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            videoSource = new ExtractorMediaSource(uriVideo, dataSourceFactory, extractorsFactory, null, null);
        }
        player.prepare(videoSource);
        // A seek of 0 skips seekTo, because playback already starts at the beginning.
        if (seek > 0) {
            player.seekTo(seek);
        }
        player.setPlayWhenReady(true);
    }

    /**
     * Used when a single video ends: returns to portrait, rewinds to the start and pauses, leaving
     * the last source prepared.
     */
    private void idle() {
        requestPortrait();
        player.seekTo(0);
        player.setPlayWhenReady(false);
    }

    private void playerListener() {
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only buffering, ready and ended affect this screen. The loader follows buffering
                // and ready.
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        loading.show();
                        break;
                    case Player.STATE_IDLE:
                        break;
                    case Player.STATE_READY:
                        loading.hide();
                        break;
                    case Player.STATE_ENDED:
                        // A single video has neither playlistArray nor playlistId, so it stops.
                        // Both playlist modes advance to the next entry, and the last entry stays
                        // at its end.
                        if (playlistArray == null && playlistId == null) {
                            idle();
                        } else {
                            playPosition(0);
                        }
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPositionDiscontinuity() {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }
        });
    }

    /**
     * Lists the qualities of the current video in a popup menu. It does nothing until setStream
     * has found at least one stream.
     */
    private void showSetting() {
        if (playMap != null && playMap.size() > 0) {
            PopupMenu popupMenu = new PopupMenu(this, setting);
            for (int i = 0; i < playMap.size(); i++) {
                String quality = playMap.keyAt(i);
                // Three known keys get display labels. Any other key is shown as it arrived.
                switch (quality) {
                    case "high":
                        quality = "720p HD";
                        break;
                    case "medium":
                        quality = "360p";
                        break;
                    case "low":
                        quality = "114p";
                        break;
                }
                // The item id is the map index, which lets the click handler pass it straight to
                // selectPlay.
                popupMenu.getMenu().add(0, i, i, quality);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    // The position is read before switching, so the new quality resumes at the
                    // same point.
                    long seek = player.getCurrentPosition();
                    player.setPlayWhenReady(false);
                    selectPlay(id, seek);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Pins the player to the top and shows the ad and list areas again. It also restores the
     * system bars.
     */
    private void setPortrait() {
        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        adView.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.VISIBLE);
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Centres the player and hides the ad and list areas. It also uses immersive sticky flags to
     * hide the status and navigation bars.
     */
    private void setLandscape() {
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        adView.setVisibility(View.GONE);
        layoutContent.setVisibility(View.GONE);
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(flag);
    }

    /**
     * Loads the thumbnail as a bitmap. It uses the bitmap as the player's artwork and shows a
     * blurred copy behind the content. With no URL, the default artwork is used.
     */
    private void setThumb() {
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            try {
                // Caches both the original and transformed results on disk, so revisiting a video
                // reuses the image.
                RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(this)
                        .asBitmap()
                        .load(thumbUrl)
                        .apply(requestOptions)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                simpleExoPlayerView.setDefaultArtwork(resource);
                                background.setVisibility(View.VISIBLE);
                                background.setImageBitmap(new BlurImage(context).blur(resource));
                            }
                        });
            } catch (IllegalArgumentException e) {
                // If starting the load throws, the default artwork is shown instead.
                setDefaultThumb();
            }
        } else {
            setDefaultThumb();
        }
    }

    /**
     * Decodes the bundled background once for each call and uses it for both the backdrop and the
     * player artwork.
     */
    private void setDefaultThumb() {
        Bitmap iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.background);
        background.setImageBitmap(iconBitmap);
        simpleExoPlayerView.setDefaultArtwork(iconBitmap);
    }

    /**
     * Asks for portrait only when the screen is in landscape.
     */
    private void requestPortrait() {
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Switches the layout when this activity receives the orientation change itself. Other
     * orientation values leave the layout as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscape();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortrait();
        }
    }

    private void showInfo(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The player cannot be used again after this call; only finish() should follow it.
     */
    private void finishPlaying() {
        player.setPlayWhenReady(false);
        player.stop();
        player.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen starts in portrait, even if the user left it in landscape.
        requestPortrait();
    }

    @Override
    public void onDestroy() {
        adSakti.onDestroy();
        // Releases the ad helper and the player when the activity is destroyed.
        player.release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses without stopping, so the prepared source and position stay for when the user
        // returns.
        player.setPlayWhenReady(false);
    }

    @Override
    public void onBackPressed() {
        // If an interstitial is shown, the back press is used up by the ad and the activity stays
        // open. Otherwise playback stops and the activity closes with a slide animation.
        if (!showAds()) {
            requestPortrait();
            finishPlaying();
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    /**
     * Returns true only when ads are enabled and an interstitial is actually shown. It pauses the
     * video in that case.
     */
    private boolean showAds() {
        boolean result = false;
        if (preference.features()) {
            if (adSakti.showInterstitial()) {
                player.setPlayWhenReady(false);
                result = true;
            }
        }
        return result;
    }
}
