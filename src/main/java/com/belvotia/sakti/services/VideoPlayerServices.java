/*
 * Runs a floating video player in a system overlay window. A PLAY_VIDEO start intent stops the
 * music service and clears the queue. It then asks a GraphQL endpoint for metadata on one video
 * id, on the ids of a local playlist or on a remote playlist, and fills listId and listMap with a
 * title, a thumbnail and one MP4 stream per video. playPosition and parsePlay walk that ordered
 * queue and pass each stream to setPlayer, which builds an ExoPlayer media source from a local
 * file or over HTTP. updateProgress runs on player events and on a Runnable that reschedules
 * itself on the main Handler, keeping the time labels, seek bar and play icon in step. stopPlay
 * releases the player, removes the overlay and stops the service.
 */
package com.belvotia.sakti.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatDelegate;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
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
import com.belvotia.sakti.database.PlaylistDB;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.utils.DownloadUtils;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.Loading;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.VevoUtils;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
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

public class VideoPlayerServices extends Service {

    /**
     * Intent actions checked in onStartCommand. INFO_VIDEO is instead the action of the broadcast
     * sent back in reply to GETINFO_VIDEO.
     */
    public static String CLOSE_VIDEO = "CLOSE_VIDEO";
    public static String PLAY_VIDEO = "PLAY_VIDEO";
    public static String INFO_VIDEO = "INFO_VIDEO";
    public static String GETINFO_VIDEO = "GETINFO_VIDEO";
    private NetUtils netUtils;
    private JUtils jUtils;
    private Preference preference;
    private PlaylistDB playlistDB;
    /**
     * Maps a video id to a JSONObject with the keys title, thumbUrl and stream, built by
     * setVideoData. Each put here is paired with an add to listId.
     */
    private ArrayMap<String,JSONObject> listMap;
    /**
     * Play order of the queue, which playPosition indexes into. indexOf returns the first match,
     * so an id added twice always resolves to its first position.
     */
    private ArrayList<String> listId;
    /**
     * Id of the entry now shown. Null means nothing is picked yet, and playPosition then starts
     * from index 0.
     */
    private String videoId;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private View view;
    private Resources resources;
    private DownloadUtils downloadUtils;
    private VevoUtils vevoUtils;
    private StringBuilder formatBuilder;
    private Formatter formatter;
    private Handler handler;
    private SimpleExoPlayer player;
    private PowerManager powerManager;
    /**
     * Optional id from the start intent. When set, setAdapter starts the queue at this id instead
     * of the first entry.
     */
    private String currentPlay = null;
    /**
     * Start offset in milliseconds from the start intent. setPlayer applies it once to the first
     * item it prepares and then resets it to 0.
     */
    private Long currentSeek = 0L;
    private String thumbUrl = "";

    private ImageView pause;
    private TextView title;
    private TextView time_current;
    private TextView time_end;
    private SeekBar seekBar;
    private SimpleExoPlayerView simpleExoPlayerView;
    private Loading loading;

    static {
        // Lets vector drawables be loaded through resources on older platform versions, which the
        // play and pause icons set by resource id rely on.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds all collaborators, the overlay layout params, the views and the player in an
        // order the later steps depend on.
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        resources = getResources();
        netUtils = new NetUtils(this);
        jUtils = new JUtils();
        preference = new Preference(this);
        playlistDB = new PlaylistDB(this);
        downloadUtils = new DownloadUtils(this);
        vevoUtils = new VevoUtils(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Android O and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps,
        // and older versions use TYPE_SYSTEM_ALERT. The arguments are full width, content height,
        // x 0 and y 135. FLAG_NOT_FOCUSABLE lets key input go to the window behind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, 0, 135,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, 0, 135,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // With BOTTOM gravity, y is an offset measured upward from the bottom edge, so y 135 lifts
        // the player above the bottom. For the same reason the drag handler subtracts the vertical
        // finger movement.
        params.gravity = Gravity.BOTTOM;
        listId = new ArrayList<>();
        listMap = new ArrayMap<>();
        // initView must run before the player is attached, because simpleExoPlayerView comes from
        // the inflated layout. The formatter and handler must exist before the first
        // updateProgress call, which uses both.
        initView();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        handler = new Handler();
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Adaptive track selection lets the player switch renditions based on the measured
        // bandwidth.
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector);
        simpleExoPlayerView.setPlayer(player);
        // Draws the initial 00:00 labels before any media is loaded.
        updateProgress();
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object o) {
                updateProgress();
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                updateProgress();
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        loading.show();
                        break;
                    case Player.STATE_READY:
                        loading.hide();
                        break;
                    case Player.STATE_ENDED:
                        // An ended item advances to the next one. After the last one, playPosition
                        // rewinds and pauses instead.
                        playPosition(0);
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
                updateProgress();
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }
        });
    }

    @Override
    public @Nullable IBinder onBind(Intent intent) {
        // Only a started service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        // Releases the player and drops any pending progress tick so the Runnable does not touch
        // views after destruction.
        player.release();
        handler.removeCallbacks(updateData);
        super.onDestroy();
    }


    private void initView() {
        // Inflated with no parent, because the window manager supplies the layout params when
        // addView attaches it.
        view = LayoutInflater.from(this).inflate(R.layout.video_player_services,null);
        ImageView progressBar = view.findViewById(R.id.progressBar);
        progressBar.bringToFront();
        loading = new Loading(progressBar);
        simpleExoPlayerView = view.findViewById(R.id.playerView);
        title = view.findViewById(R.id.title);
        time_current = view.findViewById(R.id.time_current);
        seekBar = view.findViewById(R.id.seekBar);
        // The seek bar works in per-mille of the duration, which updateProgress and the seek
        // listener both assume.
        seekBar.setMax(1000);
        time_end = view.findViewById(R.id.time_end);
        ImageView prev = view.findViewById(R.id.prev);
        pause = view.findViewById(R.id.pause);
        ImageView next = view.findViewById(R.id.next);
        ImageView close = view.findViewById(R.id.close);
        LinearLayout powered = view.findViewById(R.id.powered);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlay();
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });
        if (seekBar instanceof SeekBar) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, since updateProgress also moves the bar. progress
                    // times duration is computed as a long: progress 250 of a 200000 ms video
                    // gives 50000 ms.
                    if (fromUser) {
                        long duration = player.getDuration();
                        long newposition = (progress * duration) / 1000;
                        player.seekTo((int) newposition);
                        time_current.setText(stringForTime((int)newposition));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous passes type 1 and next passes type 0, matching playPosition's
                // convention.
                playPosition(1);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPosition(0);
            }
        });

        powered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a video is picked. Otherwise it tears down this player and
                // overlay before handing the current id to vevoUtils.open.
                if (videoId != null) {
                    stopPlay();
                    vevoUtils.open(videoId);
                }
            }
        });
    }

    private void addView() {
        // Attaches the drag handler and adds the overlay only if it is not already showing, so
        // repeated PLAY_VIDEO intents do not add the same view twice.
        setDragListener();
        if (windowManager != null && view != null && params != null && !view.isShown()) {
            windowManager.addView(view,params);
        }
    }

    private void removeView() {
        // The isShown check skips removal when the view was never added or was already removed.
        if (windowManager != null && view != null && view.isShown()) {
            windowManager.removeView(view);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(PLAY_VIDEO)) {
                // Sends ACTION_STOP to MusicPlayerServices before loading video.
                stopMusic();
                // Clears the old queue and pauses. This must come before currentPlay and
                // currentSeek are read below, because resetVideoId clears both.
                resetVideoId();
                String playId = intent.getStringExtra("videoId");
                String playlistId = intent.getStringExtra("playlistId");
                int playlist = intent.getIntExtra("playlist", -1);
                currentPlay = intent.getStringExtra("currentPlay");
                currentSeek = intent.getLongExtra("currentSeek", 0);
                if (playId != null) {
                    // The Java literal yields a backslash and a quote on each side. Inside the
                    // JSON body these decode to plain quotes in the GraphQL query, so id abc
                    // becomes "abc" in ids:[...].
                    getVideoInfo("\\\"" + playId + "\\\"");
                } else if (playlist != -1) {
                    ArrayList<String> playlistArray = playlistDB.playlist(playlist, false);
                    String videoIds = "";
                    for (int i=0; i < playlistArray.size(); i++) {
                        videoIds = videoIds+"\\\""+playlistArray.get(i)+"\\\" ";
                    }
                    getVideoInfo(videoIds.trim());
                } else if (playlistId != null) {
                    getPlaylist(playlistId);
                }
                // The overlay appears at once with the loading spinner, while the metadata request
                // is still running.
                if (view != null && !view.isShown()) {
                    addView();
                }
            } else if (intent.getAction().equals(CLOSE_VIDEO)) {
                stopPlay();
            } else if (intent.getAction().equals(GETINFO_VIDEO)) {
                // Replies to a status query with a broadcast whose isPlay extra is the player's
                // playWhenReady flag.
                Intent intentInfo = new Intent(INFO_VIDEO);
                boolean isPlay = false;
                if (player != null) {
                    isPlay = player.getPlayWhenReady();
                }
                intentInfo.putExtra("isPlay", isPlay);
                sendBroadcast(intentInfo);
            }
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    private void stopMusic() {
        Intent intentStop = new Intent(this, MusicPlayerServices.class);
        intentStop.setAction(MusicPlayerServices.ACTION_STOP);
        startService(intentStop);
    }

    private void resetVideoId() {
        videoId = null;
        listMap.clear();
        listId.clear();
        currentPlay = null;
        currentSeek = 0L;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    private void getVideoInfo(String videoids) {
        // The spinner stays on until the request succeeds or fails.
        loading.show();
        String url = "https://veil.vevoprd.com/graphql";
        String post = "{ \"query\": \"{videos(ids:[" + videoids + "]) {data {basicMetaV3 {thumbnailUrl title artists {id basicMeta {name }}}streamsV3 {errorCode quality url }id }}}\" }";
        // Extra headers, including the bearer token from preference.legacyToken(), go through a
        // NetInterceptor added to a fresh client for this call.
        TreeMap<String,String> params = netUtils.params();
        params.put("User-Agent",netUtils.ua());
        params.put("authorization","Bearer "+preference.legacyToken());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit("https://veil.vevoprd.com",httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.postJson(url,post);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                try {
                    String body = netUtils.getBody(response);
                    // A missing body reads as empty, which throws JSONException like any unreadable
                    // one.
                    JSONObject json = new JSONObject(body != null ? body : "");
                    if (jUtils.has(json,"data")) {
                        JSONObject data = json.getJSONObject("data");
                        if (jUtils.has(data,"videos")) {
                            JSONObject videos = data.getJSONObject("videos");
                            if (jUtils.has(videos,"data")) {
                                JSONArray jdata = videos.getJSONArray("data");
                                // A single result is played directly and reports an unavailable
                                // video with a toast. Several results go through setAdapter, which
                                // skips bad entries silently and honours currentPlay.
                                if (jdata.length() > 0) {
                                    if (jdata.length() == 1) {
                                        JSONObject jobj = jdata.getJSONObject(0);
                                        if (jUtils.has(jobj,"basicMetaV3") && jUtils.has(jobj,"streamsV3")) {
                                            JSONObject basicMetaV3 = jobj.getJSONObject("basicMetaV3");
                                            JSONArray streamsV3 = jobj.getJSONArray("streamsV3");
                                            // A video with fewer than two stream entries is treated
                                            // as unavailable; setAdapter() skips such entries the
                                            // same way.
                                            if (streamsV3.length() < 2) {
                                                showInfo(resources.getString(R.string.dl_unavailable));
                                                stopPlay();
                                            } else {
                                                // A missing id throws JSONException, which is caught
                                                // below and leaves the queue empty.
                                                setVideoData(jobj.getString("id"),basicMetaV3, streamsV3);
                                                playPosition(0);
                                            }
                                        }
                                    } else {
                                        setAdapter(jdata);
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
                // On a network failure only the spinner is hidden. The overlay stays up with
                // nothing queued.
                loading.hide();
            }
        });
    }

    private void getPlaylist(String playlistId) {
        loading.show();
        String url = "https://veil.vevoprd.com/graphql";
        // Fetches at most the first 100 items of the playlist. Each item wraps its video in
        // videoData, which setAdapter unwraps.
        String post = "{ \"query\": \"{playlists(ids:\\\""+playlistId+"\\\") {videos(offset:0,limit:100) {items {index videoData {basicMetaV3 {errorCode isrc thumbnailUrl title artists {id basicMeta {name }}}streamsV3 {errorCode quality url } id}}}}}\" }";
        TreeMap<String,String> params = netUtils.params();
        params.put("User-Agent",netUtils.ua());
        params.put("authorization","Bearer "+preference.legacyToken());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit("https://veil.vevoprd.com",httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.postJson(url,post);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                try {
                    String body = netUtils.getBody(response);
                    // A null body is skipped here, unlike in getVideoInfo, which parses it as
                    // empty text and lands in the catch.
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (jUtils.has(data, "playlists")) {
                                JSONArray playlists = data.getJSONArray("playlists");
                                if (playlists.length() > 0) {
                                    JSONObject jpls = playlists.getJSONObject(0);
                                    if (jUtils.has(jpls, "videos")) {
                                        JSONObject videos = jpls.getJSONObject("videos");
                                        if (jUtils.has(videos, "items")) {
                                            JSONArray items = videos.getJSONArray("items");
                                            setAdapter(items);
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
     * Accepts both shapes: playlist items wrapping videoData and bare video objects from
     * getVideoInfo. Entries without basicMetaV3, streamsV3 and id, or with fewer than two stream
     * entries, are left out.
     */
    private void setAdapter(JSONArray jdata) {
        try {
            for (int i=0; i < jdata.length() ; i++) {
                JSONObject json = jdata.getJSONObject(i);
                if (jUtils.has(json,"videoData")) {
                    JSONObject videoData = json.getJSONObject("videoData");
                    if(jUtils.has(videoData,"basicMetaV3") && jUtils.has(videoData,"streamsV3") && jUtils.has(videoData,"id")) {
                        JSONArray streamsV3 = videoData.getJSONArray("streamsV3");
                        if (streamsV3.length() > 1) {
                            setVideoData(videoData.getString("id"),videoData.getJSONObject("basicMetaV3"), videoData.getJSONArray("streamsV3"));
                        }
                    }
                } else if (jUtils.has(json,"basicMetaV3") && jUtils.has(json,"streamsV3") && jUtils.has(json,"id")){
                    JSONArray streamsV3 = json.getJSONArray("streamsV3");
                    if (streamsV3.length() > 1) {
                        setVideoData(json.getString("id"),json.getJSONObject("basicMetaV3"), json.getJSONArray("streamsV3"));
                    }
                }
            }
            // If currentPlay is not in the list, parsePlay finds no entry and calls
            // playPosition(0). Because indexOf gives -1, that starts at index 0. An empty list
            // instead rewinds and pauses.
            if (currentPlay != null) {
                videoId = currentPlay;
                parsePlay();
            } else {
                playPosition(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one queue entry. Nothing is added to either collection if parsing throws before the
     * final put and add, which keeps listMap and listId in step.
     */
    private void setVideoData(String vid, JSONObject basicMetaV3, JSONArray streamsV3) {
        try {
            JSONObject json = new JSONObject();
            if (jUtils.has(basicMetaV3,"title")) {
                String videoTitle = basicMetaV3.getString("title");
                String artis = "";
                if (jUtils.has(basicMetaV3,"artists")) {
                    JSONArray artists = basicMetaV3.getJSONArray("artists");
                    for (int i=0; i < artists.length(); i++) {
                        JSONObject jartis = artists.getJSONObject(i);
                        if (jUtils.has(jartis,"basicMeta")) {
                            JSONObject abasicMeta = jartis.getJSONObject("basicMeta");
                            if (jUtils.has(abasicMeta,"name")) {
                                artis = artis+abasicMeta.getString("name")+", ";
                            }
                        }
                    }
                }
                // Drops the trailing comma and space: artists X and Y with title T give "X, Y -
                // T". With no artist names the result is " - T".
                if (!artis.isEmpty()) {
                    artis = artis.substring(0,artis.length()-2);
                }
                videoTitle = artis+" - "+videoTitle;
                json.put("title",videoTitle);
            } else {
                json.put("title","");
            }
            if (jUtils.has(basicMetaV3,"thumbnailUrl")) {
                json.put("thumbUrl",basicMetaV3.getString("thumbnailUrl"));
            } else {
                json.put("thumbUrl","");
            }
            String stream = "";
            // Takes the first stream whose URL extension is exactly mp4 and that has a quality. A
            // URL with a query string after the file name yields an extension that does not match.
            // If nothing matches, stream stays empty.
            for (int i=0; i < streamsV3.length(); i++) {
                JSONObject jstream = streamsV3.getJSONObject(i);
                if (jUtils.has(jstream,"url")) {
                    String url = jstream.getString("url");
                    String ext = FilenameUtils.getExtension(url);
                    if (StringUtils.equals(ext, "mp4") && jUtils.has(jstream,"quality")) {
                        String quality = jstream.getString("quality");
                        String dlid = vid+"_"+quality;
                        // A download stored under id_quality replaces the remote URL, so setPlayer
                        // then reads the local file.
                        String path = downloadUtils.path(dlid);
                        if (path != null) {
                            url = path;
                        }
                        stream = url;
                        break;
                    }
                }
            }
            json.put("stream",stream);
            listMap.put(vid,json);
            listId.add(vid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the entry for videoId: it sets the title, starts the thumbnail load and prepares the
     * stream.
     */
    private void parsePlay() {
        try {
            JSONObject json = listMap.get(videoId);
            if (json != null) {
                title.setText(json.getString("title"));
                thumbUrl = json.getString("thumbUrl");
                setThumb();
                setPlayer(json.getString("stream"));
            } else {
                // A missing or unreadable entry moves on to the next one instead of leaving the
                // player idle.
                playPosition(0);
            }
        } catch (JSONException e) {
            playPosition(0);
        }
    }

    // type 0 moves to the next video, any other value to the previous one
    private void playPosition(int type) {
        // With nothing picked yet, the type is ignored and playback starts at the first entry. An
        // empty queue does nothing.
        if (videoId == null) {
            if (!listId.isEmpty()) {
                videoId = listId.get(0);
                parsePlay();
            }
        } else {
            int current = listId.indexOf(videoId);
            int i;
            if (type == 0) {
                i = current + 1;
            } else {
                i = current - 1;
            }
            // Does not wrap around. With 3 entries, next from index 2 gives i = 3, so the current
            // item is rewound and paused.
            if (i >= 0 && i < listId.size()) {
                videoId = listId.get(i);
                parsePlay();
            } else {
                player.seekTo(0);
                player.setPlayWhenReady(false);
            }
        }
    }

    /**
     * Toggles playWhenReady only. The icon changes when the resulting state event calls
     * updateProgress.
     */
    private void playPause() {
        if (player != null) {
            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            } else {
                player.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Periodic tick that refreshes the controls while playing. updateProgress posts it, and
     * onDestroy and stopPlay remove it.
     */
    private Runnable updateData = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Reads the player state and redraws the controls. It also pauses playback whenever the screen
     * is off or the device is not interactive at the time of a tick or player event.
     */
    private void updateProgress() {
        int playbackState = Player.STATE_IDLE;
        boolean isPlaying = false;
        int duration = 0;
        int buffer = 0;
        int positions = 0;
        if (player != null) {
            playbackState = player.getPlaybackState();
            isPlaying = player.getPlayWhenReady();
            duration = (int) player.getDuration();
            buffer = player.getBufferedPercentage();
            positions = (int) player.getCurrentPosition();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (!powerManager.isInteractive()) {
                    player.setPlayWhenReady(false);
                }
            } else {
                if (!powerManager.isScreenOn()) {
                    player.setPlayWhenReady(false);
                }
            }
        }
        if (view != null) {
            if (time_current != null) {
                time_current.setText(stringForTime(positions));
            }
            if (time_end != null) {
                time_end.setText(stringForTime(duration));
            }
            if (seekBar != null) {
                // The buffered percentage is scaled to the 0 to 1000 bar, so 40 percent becomes
                // 400.
                seekBar.setSecondaryProgress(buffer * 10);
                // The bar only moves when the duration is known and positive, which also avoids
                // dividing by zero. 1000L keeps the product in long: 30000 ms of 120000 ms gives
                // 250.
                if (duration > 0) {
                    long pos = 1000L * positions / duration;
                    seekBar.setProgress((int) pos);
                }
            }
            if (isPlaying) {
                pause.setImageResource(R.drawable.pause_icon);
            } else {
                pause.setImageResource(R.drawable.play_icon);
            }
        }
        // Removing first keeps at most one tick pending. A stopped or paused player schedules none
        // until the next player event.
        handler.removeCallbacks(updateData);
        if (isPlaying) {
            long delayMs;
            if (player.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                // Aims the next tick just after the next whole second of position. At 12300 ms the
                // delay is 700 ms, and at 12900 ms it would be 100 ms, so it becomes 1100 ms.
                delayMs = 1000 - (positions % 1000);
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                delayMs = 1000;
            }
            handler.postDelayed(updateData, delayMs);
        }
    }

    /**
     * Releases the player, so this service instance cannot play again. After stopSelf, a later
     * start intent runs onCreate on a fresh instance.
     */
    private void stopPlay() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.release();
        }
        removeView();
        if (handler != null && updateData != null) {
            handler.removeCallbacks(updateData);
        }
        stopSelf();
    }

    private void setPlayer(String source) {
        boolean isUri = false;
        // Local downloads arrive as file or content URIs. Anything else is streamed over HTTP.
        if (source.startsWith("file://") || source.startsWith("content://")) {
            isUri = true;
        }
        Uri uriVideo = Uri.parse(source);
        MediaSource videoSource = null;
        if (isUri) {
            try {
                DataSpec dataSpec = new DataSpec(uriVideo);
                // Opened up front so a missing file surfaces here as FileDataSourceException, then
                // closed. The factory always hands out this one instance, which the player opens.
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
                // Built with no event handler or listener, so load errors from this source are not
                // reported back here.
                videoSource = new ExtractorMediaSource(uriVideo,factory, extractorsFactory, null, null);
            } catch (FileDataSource.FileDataSourceException e) {
                e.printStackTrace();
                // On failure the toast is shown and the previous media stays prepared.
                showInfo(resources.getString(R.string.dl_unavailable));
                return;
            }
        } else {
            DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
            // HTTP source with 50-second connect and read timeouts and cross-protocol redirects
            // allowed.
            DefaultHttpDataSourceFactory videoDataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "Android"), bandwidthMeterA, 50000, 50000, true);
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            videoSource = new ExtractorMediaSource(uriVideo,videoDataSourceFactory,extractorsFactory, null, null);
        }
        player.prepare(videoSource);
        // A resume offset from the start intent applies only to the first item prepared after it.
        // Clearing it makes later items start from 0.
        if (currentSeek > 0) {
            player.seekTo(currentSeek);
            currentSeek = 0L;
        }
        player.setPlayWhenReady(true);
    }

    /**
     * Glide loads the thumbnail asynchronously with full disk caching and sets it as the player
     * artwork when it is ready.
     */
    private void setThumb() {
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            try {
                RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(this).asBitmap().load(thumbUrl).apply(requestOptions).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                        simpleExoPlayerView.setDefaultArtwork(resource);
                    }
                });
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException thrown while setting up the load falls back to the
                // bundled background image.
                setDefaultThumb();
            }
        } else {
            setDefaultThumb();
        }
    }

    private void setDefaultThumb() {
        Bitmap iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.background);
        simpleExoPlayerView.setDefaultArtwork(iconBitmap);
    }

    /**
     * Lets the overlay be dragged by its root view, moving it by the finger's raw screen movement
     * since the touch went down.
     */
    private void setDragListener() {
        view.findViewById(R.id.root).setOnTouchListener(new View.OnTouchListener() {
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the window and finger positions at touch down. Later moves are
                        // applied relative to these.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // Returning true on down is what makes the view receive the following move
                        // events.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // x grows rightward, with the finger.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        // Because of BOTTOM gravity, moving the finger down by 50 px lowers y by
                        // 50, which moves the window down.
                        params.y = initialY - (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(view, params);
                        return true;
                }
                return false;
            }
        });
    }

    private void showInfo(String msg) {
        // Long toast for messages such as an unavailable video.
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
    }

    private String stringForTime(int timeMs) {
        // Formats milliseconds as a clock. 65000 gives 01:05, and 3725000 gives 1:02:05 once hours
        // are above zero.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // The formatter appends to the shared builder, so it is emptied before each call.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }
}
