/*
 * Runs background audio playback as an Android started service. Intents to onStartCommand choose a
 * single video, a stored playlist or a remote playlist. GraphQL replies fill listId and listMap,
 * and playPosition then picks an id for parsePlay. parsePlay plays a local file directly, or
 * fetches a DASH manifest and pulls the audio BaseURL out of it for ExoPlayer. updateProgress
 * keeps the floating overlay, the media notification and an ACTION_UPDATE broadcast in step with
 * the player, rescheduling itself about once a second while playing. The shared state is videoId,
 * hasShuffle and onClose, and onCreate must call initView before anything touches loading or the
 * overlay widgets.
 */
package com.belvotia.sakti.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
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
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.belvotia.sakti.R;
import com.belvotia.sakti.activity.MusicPlayer;
import com.belvotia.sakti.activity.SplashScreen;
import com.belvotia.sakti.database.PlaylistDB;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.utils.DownloadUtils;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.Loading;
import com.belvotia.sakti.utils.Preference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Not bindable: onBind returns null, so callers drive it only through startService intents and
 * listen for its broadcasts.
 */
public class MusicPlayerServices extends Service {
    /**
     * Intent action names. onStartCommand handles the play, control, popup, seek, stop and
     * GET_LIST actions, while ACTION_UPDATE and SEND_LIST are actions this service broadcasts
     * itself.
     */
    public static String ACTION_PLAY = "ACTION_PLAY";
    public static String ACTION_PAUSE = "ACTION_PAUSE";
    public static String ACTION_NEXT = "ACTION_NEXT";
    public static String ACTION_PREVIOUS = "ACTION_PREVIOUS";
    public static String ACTION_UPDATE = "ACTION_UPDATE";
    public static String PLAY_VIDEO = "PLAY_VIDEO";
    public static String ACTION_POPUP = "ACTION_POPUP";
    public static String ACTION_SHUFFLE = "ACTION_SHUFFLE";
    public static String ACTION_SEEK = "ACTION_SEEK";
    public static String PLAY_RELATE = "PLAY_RELATE";
    public static String PLAY_OTHER = "PLAY_OTHER";
    public static String ACTION_STOP = "ACTION_STOP";
    public static String GET_LIST = "GET_LIST";
    public static String SEND_LIST = "SEND_LIST";

    private Context context;
    private Resources resources;
    private NetUtils netUtils;
    private JUtils jUtils;
    private Loading loading;
    private Preference preference;
    private PlaylistDB playlistDB;
    private DownloadUtils downloadUtils;
    private WindowManager windowManager;
    /**
     * Overlay view inflated once in initView and reused; isShown() is how the code tells whether
     * it is currently attached to the WindowManager.
     */
    private View view;
    /**
     * Shared with the drag listener, which rewrites x and y on each move before calling
     * updateViewLayout.
     */
    private WindowManager.LayoutParams params;
    /**
     * stringForTime clears this builder and formats into it on every call, so one builder and
     * formatter pair serves all time strings.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    /**
     * Created on the thread that runs onCreate; it runs updateData, which re-enters
     * updateProgress.
     */
    private Handler handler;
    private SimpleExoPlayer player;
    private NotificationManager notificationManager;
    private Bitmap iconBitmap;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The notification's first action, mutated in place by updateProgress so the next build shows
     * either play or pause.
     */
    private NotificationCompat.Action notifPlayPause;
    private MediaSessionCompat mediaSession;

    /**
     * listId keeps load order, listIdShuffle holds a shuffled copy filled only by setAdapter(), and
     * listMap maps each id to its title, thumbUrl and stream.
     */
    private ArrayList<String> listId, listIdShuffle;
    private ArrayMap<String, JSONObject> listMap;

    private String musicTitle = "";
    private String musicThumb = "";
    /**
     * Null means no item is chosen yet, and playPosition then starts from index 0 of the active
     * list.
     */
    private String videoId = null;

    /**
     * Serves as the notification id, the channel id (as a string) and the request code of the
     * content PendingIntent.
     */
    private int NOTIFICATION_ID = 1785764868;
    /**
     * Set by stopPlay and cleared by every command except ACTION_STOP and GET_LIST; while true,
     * setNotif posts nothing.
     */
    private boolean onClose = false;
    /**
     * Chooses which list playPosition walks: listIdShuffle when true, listId otherwise.
     */
    private boolean hasShuffle = false;

    private ImageView thumb, pause, shuffle;
    private TextView title, time_current, time_end;
    private SeekBar seekBar;

    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters here: initView must run before the player listener or any request can call
        // loading, and iconBitmap must exist before notificationBuilder() reads it.
        context = this;
        resources = getResources();
        netUtils = new NetUtils(this);
        jUtils = new JUtils();
        preference = new Preference(this);
        playlistDB = new PlaylistDB(this);
        downloadUtils = new DownloadUtils(context);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        listId = new ArrayList<>();
        listIdShuffle = new ArrayList<>();
        listMap = new ArrayMap<>();

        // Floating popup window, placed at x = 0, y = 135 from the bottom
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O an overlay needs TYPE_APPLICATION_OVERLAY; older releases use
            // TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE leaves key input to whatever app is
            // underneath.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    0,
                    135,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    0,
                    135,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        // With bottom gravity, params.y counts upward from the screen's bottom edge, which the
        // drag listener relies on.
        params.gravity = Gravity.BOTTOM;
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        handler = new Handler();

        initView();

        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        // Created once per service lifetime and released in onDestroy; every new item goes through
        // prepare on this same instance.
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id equals String.valueOf(NOTIFICATION_ID), matching the id the builder
            // uses; low importance means no sound.
            NotificationChannel channel = new NotificationChannel(String.valueOf(NOTIFICATION_ID),
                    "MUSIC_PLAYER", NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        // Decoded before notificationBuilder() because it becomes the session's album art and the
        // fallback large icon.
        iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.music_icon);
        notificationBuilder = notificationBuilder();
        setNotif(notificationBuilder);
        // Index 0 is the play action added first in notificationBuilder(); updateProgress keeps a
        // reference to it and swaps its icon, title and intent.
        notifPlayPause = notificationBuilder.mActions.get(0);

        // First pass posts 00:00 and the play icon; with the player not playing, no tick is
        // scheduled yet.
        updateProgress();
        player.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Every play/pause or state change refreshes the overlay, the notification and the
                // broadcast, and restarts or stops the tick.
                updateProgress();
                switch (playbackState) {
                    case ExoPlayer.STATE_BUFFERING:
                        loading.show();
                        break;
                    case ExoPlayer.STATE_READY:
                        loading.hide();
                        break;
                    case ExoPlayer.STATE_ENDED:
                        // On end the next item plays; at the last item playPosition instead
                        // rewinds to 0 and pauses.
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
            public void onTimelineChanged(Timeline timeline, Object manifest) {
                updateProgress();
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
        });
    }

    /**
     * Asks the GraphQL endpoint for metadata and streams of one or more ids. The caller passes
     * them already wrapped in escaped quotes, e.g. \"a\" \"b\". One result is stored and played
     * here; several go to setAdapter.
     */
    private void getVideoInfo(String videoids) {
        loading.show();

        String url = "https://veil.vevoprd.com/graphql";

        // The ids are pasted into the query text as given, so the escaping done by onStartCommand
        // is what keeps the JSON body well formed.
        String post = "{ \"query\": \"{videos(ids:[" + videoids + "]) {" +
                "data {basicMetaV3 {thumbnailUrl title artists {id basicMeta {name }}}" +
                "streamsV3 {errorCode quality url }id }}}\" }";

        // Headers travel through NetInterceptor: the user agent plus a bearer token read from
        // Preference.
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
                // The spinner is hidden before parsing, so it clears even when the JSON is
                // unusable.
                loading.hide();
                try {
                    String body = netUtils.getBody(response);
                    // A missing body reads as empty, which throws JSONException like any unreadable
                    // one.
                    JSONObject json = new JSONObject(body != null ? body : "");
                    // Each level is checked with jUtils.has; a missing key ends the callback
                    // without feedback and nothing plays.
                    if (jUtils.has(json, "data")) {
                        JSONObject data = json.getJSONObject("data");
                        if (jUtils.has(data, "videos")) {
                            JSONObject videos = data.getJSONObject("videos");
                            if (jUtils.has(videos, "data")) {
                                JSONArray jdata = videos.getJSONArray("data");
                                if (jdata.length() > 0) {
                                    if (jdata.length() == 1) {
                                        JSONObject jobj = jdata.getJSONObject(0);
                                        if (jUtils.has(jobj, "basicMetaV3") && jUtils.has(jobj, "streamsV3")) {
                                            JSONObject basicMetaV3 = jobj.getJSONObject("basicMetaV3");
                                            JSONArray streamsV3 = jobj.getJSONArray("streamsV3");
                                            // An entry with fewer than two streams is treated as
                                            // unplayable, and the service stops. setAdapter
                                            // applies the same rule by skipping such entries.
                                            if (streamsV3.length() < 2) {
                                                showInfo(resources.getString(R.string.dl_unavailable));
                                                stopPlay();
                                            } else {
                                                // videoId was cleared by reset, so playPosition(0)
                                                // starts at the entry setVideoData just appended.
                                                setVideoData(jobj.getString("id"), basicMetaV3, streamsV3);
                                                playPosition(0);
                                            }
                                        }
                                    } else setAdapter(jdata);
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
                // A network failure only clears the spinner; the lists stay empty and nothing
                // plays.
                loading.hide();
            }
        });
    }

    /**
     * Loads up to 100 items (offset 0, limit 100) of the first playlist matching playlistId. Each
     * item wraps its fields in videoData, which setAdapter's first branch handles.
     */
    private void getPlaylist(String playlistId) {
        loading.show();

        String url = "https://veil.vevoprd.com/graphql";

        // The playlist id sits between escaped quotes inside the query string, the same way video
        // ids are wrapped.
        String post = "{ \"query\": \"{playlists(ids:\\\"" + playlistId + "\\\") {" +
                "videos(offset:0,limit:100) {items {index videoData {basicMetaV3 {errorCode " +
                "isrc thumbnailUrl title artists {id basicMeta {name }}}streamsV3 {errorCode " +
                "quality url } id}}}}}\" }";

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
                    // A null body is skipped quietly here, whereas getVideoInfo parses it as empty
                    // and lands in the JSONException handler.
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (jUtils.has(data, "playlists")) {
                                JSONArray playlists = data.getJSONArray("playlists");
                                if (playlists.length() > 0) {
                                    // Only the first returned playlist is used.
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
     * Builds a {title, thumbUrl, stream} record for vid, stores it in listMap and appends vid to
     * listId. A repeated vid overwrites its record but adds a second listId entry, and indexOf
     * then finds the first one.
     */
    private void setVideoData(String vid, JSONObject basicMetaV3, JSONArray streamsV3) {
        try {
            JSONObject json = new JSONObject();
            if (jUtils.has(basicMetaV3, "title")) {
                String videoTitle = basicMetaV3.getString("title");
                String artis = "";
                if (jUtils.has(basicMetaV3, "artists")) {
                    JSONArray artists = basicMetaV3.getJSONArray("artists");
                    for (int i = 0; i < artists.length(); i++) {
                        JSONObject jartis = artists.getJSONObject(i);
                        if (jUtils.has(jartis, "basicMeta")) {
                            JSONObject abasicMeta = jartis.getJSONObject("basicMeta");
                            if (jUtils.has(abasicMeta, "name"))
                                artis += abasicMeta.getString("name") + ", ";
                        }
                    }
                }

                // Drops the trailing ", ". With artists A and B and title Song the result is "A, B
                // - Song"; with no artist names it is " - Song".
                if (!artis.isEmpty()) artis = artis.substring(0, artis.length() - 2);
                videoTitle = artis + " - " + videoTitle;
                json.put("title", videoTitle);
            } else json.put("title", "");

            if (jUtils.has(basicMetaV3, "thumbnailUrl"))
                json.put("thumbUrl", basicMetaV3.getString("thumbnailUrl"));
            else json.put("thumbUrl", "");

            // Prefer a downloaded audio file over the DASH manifest
            String stream = "";
            // Only the first URL whose extension is mpd counts; if none has one, stream stays
            // empty.
            for (int i = 0; i < streamsV3.length(); i++) {
                JSONObject jstream = streamsV3.getJSONObject(i);
                if (jUtils.has(jstream, "url")) {
                    String url = jstream.getString("url");
                    String ext = FilenameUtils.getExtension(url);
                    if (StringUtils.equals(ext, "mpd")) {
                        String quality = "audio";
                        // The download id is the video id plus "_audio", e.g. "x1" becomes
                        // "x1_audio".
                        String dlid = vid + "_" + quality;
                        String path = downloadUtils.path(dlid);
                        stream = path != null ? path : url;
                        break;
                    }
                }
            }
            json.put("stream", stream);
            listMap.put(vid, json);
            listId.add(vid);
            // Broadcast after every added entry, so list listeners see the list grow one id at a
            // time.
            sendList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts both item shapes: playlist items nesting data under videoData, and bare video
     * objects. Entries lacking basicMetaV3, streamsV3 or id, or having fewer than two streams, are
     * skipped.
     */
    private void setAdapter(JSONArray jdata) {
        try {
            // Collects only accepted ids in response order; listId receives the same ids through
            // setVideoData.
            ArrayList<String> listSuf = new ArrayList<>();
            for (int i = 0; i < jdata.length(); i++) {
                JSONObject json = jdata.getJSONObject(i);
                if (jUtils.has(json, "videoData")) {
                    JSONObject videoData = json.getJSONObject("videoData");
                    if (jUtils.has(videoData, "basicMetaV3")
                            && jUtils.has(videoData, "streamsV3") && jUtils.has(videoData, "id")) {
                        JSONArray streamsV3 = videoData.getJSONArray("streamsV3");
                        if (streamsV3.length() > 1) {
                            String vidid = videoData.getString("id");
                            setVideoData(vidid, videoData.getJSONObject("basicMetaV3"),
                                    videoData.getJSONArray("streamsV3"));
                            listSuf.add(vidid);
                        }
                    }
                } else if (jUtils.has(json, "basicMetaV3")
                        && jUtils.has(json, "streamsV3") && jUtils.has(json, "id")) {
                    JSONArray streamsV3 = json.getJSONArray("streamsV3");
                    if (streamsV3.length() > 1) {
                        String vidid = json.getString("id");
                        setVideoData(vidid, json.getJSONObject("basicMetaV3"),
                                json.getJSONArray("streamsV3"));
                        listSuf.add(vidid);
                    }
                }
            }
            // The shuffled copy is appended to listIdShuffle. Only this method fills it, so a
            // single video loaded through getVideoInfo leaves it empty and setShuffle does
            // nothing.
            Collections.shuffle(listSuf);
            listIdShuffle.addAll(listSuf);
            sendList();
            // Since reset set hasShuffle to false and videoId to null, this starts at listId's
            // first entry.
            playPosition(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the intent action; a null intent or action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // A new load stops the video service, clears all lists, then picks a source by
            // priority: videoId extra, then stored playlist number, then remote playlistId.
            if (intent.getAction().equals(PLAY_VIDEO) || intent.getAction().equals(PLAY_RELATE)) {
                onClose = false;
                stopVideo();
                reset();
                String playId = intent.getStringExtra("videoId");
                String playlistId = intent.getStringExtra("playlistId");

                int playlist = intent.getIntExtra("playlist", -1);
                boolean showPopUp = intent.getBooleanExtra("showPopUp", false);

                // The id is wrapped in backslash-quote pairs, e.g. ab becomes \"ab\", so it reads
                // as a quoted string inside the GraphQL text.
                if (playId != null) getVideoInfo("\\\"" + playId + "\\\"");
                else if (playlist != -1) {
                    ArrayList<String> playlistArray = playlistDB.playlist(playlist, false);
                    String videoIds = "";
                    // Ids are joined with a trailing space each and trimmed: x and y give \"x\"
                    // \"y\". An empty stored playlist yields an empty id list.
                    for (int i = 0; i < playlistArray.size(); i++) {
                        videoIds += "\\\"" + playlistArray.get(i) + "\\\" ";
                    }
                    getVideoInfo(videoIds.trim());
                } else if (playlistId != null) {
                    getPlaylist(playlistId);
                }

                // The popup is shown or hidden to match the showPopUp extra, using isShown to
                // avoid adding or removing it twice.
                if (showPopUp && view != null && !view.isShown()) {
                    addView();
                } else if (!showPopUp && view != null && view.isShown()) {
                    removeView();
                }
            } else if (intent.getAction().equals(PLAY_OTHER)) {
                onClose = false;
                // Plays an id from the lists already loaded, without reset; an id missing from
                // listMap falls through to playPosition(0).
                videoId = intent.getStringExtra("videoId");
                parsePlay();
            } else if (intent.getAction().equals(ACTION_PLAY) || intent.getAction().equals(ACTION_PAUSE)) {
                onClose = false;
                // Play and pause both toggle, so either action flips the current state.
                playPause();
            } else if (intent.getAction().equals(ACTION_NEXT)) {
                onClose = false;
                playPosition(0);
            } else if (intent.getAction().equals(ACTION_PREVIOUS)) {
                onClose = false;
                playPosition(1);
            } else if (intent.getAction().equals(ACTION_POPUP)) {
                onClose = false;
                if (view != null && !view.isShown()) addView();
                // After showing the popup, the notification shade is closed so the overlay is
                // visible.
                collapseNotif();
            } else if (intent.getAction().equals(ACTION_SHUFFLE)) {
                onClose = false;
                setShuffle();
            } else if (intent.getAction().equals(ACTION_SEEK)) {
                onClose = false;
                // The extra is read as a long and narrowed to int milliseconds before seeking.
                int seek = (int) intent.getLongExtra("seek", 0);
                if (player != null) player.seekTo(seek);
            } else if (intent.getAction().equals(ACTION_STOP)) {
                stopPlay();
            } else if (intent.getAction().equals(GET_LIST)) {
                sendList();
            }
        }
        // If the system kills the service, it restarts it and redelivers the last intent.
        return START_REDELIVER_INTENT;
    }

    // type 0 plays the next item, any other value the previous one
    private void playPosition(int type) {
        ArrayList<String> vidList;
        if (hasShuffle) vidList = listIdShuffle;
        else vidList = listId;
        if (videoId == null) {
            if (vidList.isEmpty()) return;
            videoId = vidList.get(0);
            parsePlay();
        } else {
            int current = vidList.indexOf(videoId);
            int i = type == 0 ? current + 1 : current - 1;
            // Example with list [a, b, c]: on c, next gives 3, out of range; on a, previous gives
            // -1, also out of range.
            if (i >= 0 && i < vidList.size()) {
                videoId = vidList.get(i);
                parsePlay();
            } else {
                // At either end the current item stays loaded, rewound and paused.
                player.seekTo(0);
                player.setPlayWhenReady(false);
            }
        }
    }

    /**
     * Loads the record for videoId into the title and thumbnail, then starts playback: local
     * streams directly, others through getMpd. A missing record or unreadable field moves on to
     * the next item.
     */
    private void parsePlay() {
        try {
            JSONObject json = listMap.get(videoId);
            if (json != null) {
                musicTitle = json.getString("title");
                // Writes the overlay TextView even when the popup is not attached, so it is
                // current when shown.
                title.setText(musicTitle);
                musicThumb = json.getString("thumbUrl");
                setThumb();
                String stream = json.getString("stream");
                if (stream.startsWith("file://") || stream.startsWith("content://")) {
                    setPlayer(stream);
                } else {
                    getMpd(stream);
                }
            } else playPosition(0);
        } catch (JSONException e) {
            playPosition(0);
        }
    }

    /**
     * Fetches the DASH manifest with the same headers as the GraphQL calls; the full URL is
     * passed, the retrofit base only satisfies the builder.
     */
    private void getMpd(String url) {
        loading.show();

        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("authorization", "Bearer " + preference.legacyToken());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit("https://veil.vevoprd.com", httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);

        Call<String> call = netInterface.get(url);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                String audioUrl = null;
                String body = netUtils.getBody(response);
                if (body != null) {
                    // Take the BaseURL of the audio representation from the DASH manifest
                    body = body.replaceAll("\\s+", "");
                    // Whitespace was removed first so tags sit next to each other. The lazy groups
                    // take the first BaseURL after the first self-closed AudioChannelConfiguration
                    // tag.
                    Pattern pattern = Pattern.compile("AudioChannelConfiguration(.*?)/><BaseURL>(.*?)</BaseURL>");
                    Matcher matcher = pattern.matcher(body);
                    if (matcher.find() && matcher.groupCount() == 2) {
                        String audioFile = matcher.group(2);
                        // The BaseURL is taken as relative to the manifest's folder: a manifest at
                        // dir/m.mpd with BaseURL a.mp4 gives dir/a.mp4.
                        audioUrl = FilenameUtils.getFullPath(url) + audioFile;
                    }
                }

                // Without a match, or on failure below, playback moves to the next item.
                if (audioUrl != null) setPlayer(audioUrl);
                else playPosition(0);
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
                playPosition(0);
            }
        });
    }

    /**
     * Clears every list and the current id before a new load, restores the unshuffled icon and
     * pauses the player without releasing it.
     */
    private void reset() {
        videoId = null;
        hasShuffle = false;
        listId.clear();
        listIdShuffle.clear();
        listMap.clear();
        if (view != null) shuffle.setImageResource(R.drawable.shuffle_icon);
        if (player != null) player.setPlayWhenReady(false);
    }

    /**
     * Reads the player once, then updates the overlay, the notification and the ACTION_UPDATE
     * broadcast from the same values, and reschedules itself.
     */
    private void updateProgress() {
        // The idle state is used when there is no player.
        int playbackState = ExoPlayer.STATE_IDLE;
        int duration = 0, position = 0;
        int buffer = 0;
        boolean isPlaying = false;

        if (player != null) {
            playbackState = player.getPlaybackState();
            isPlaying = player.getPlayWhenReady();
            duration = (int) player.getDuration();
            buffer = player.getBufferedPercentage();
            position = (int) player.getCurrentPosition();
        }

        if (view != null) {
            if (time_current != null) time_current.setText(stringForTime(position));
            if (time_end != null) time_end.setText(stringForTime(duration));
            if (seekBar != null) {
                // Buffered percentage 0 to 100 is scaled to the seek bar's 0 to 1000 range, e.g.
                // 45% gives 450.
                seekBar.setSecondaryProgress(buffer * 10);
                // Progress is in thousandths of the duration: 30000 ms of 120000 ms gives 250. The
                // guard skips the division until a positive duration is known.
                if (duration > 0) {
                    long pos = 1000L * position / duration;
                    seekBar.setProgress((int) pos);
                }
            }
            if (isPlaying) pause.setImageResource(R.drawable.pause_icon);
            else pause.setImageResource(R.drawable.play_icon);
        }

        // Content info shows the total length and the content text shows the current position.
        notificationBuilder.setContentInfo(stringForTime(duration));
        notificationBuilder.setContentText(stringForTime(position));

        if (isPlaying) {
            notifPlayPause.icon = R.drawable.pause_icon;
            // Request code 1 maps to ACTION_PAUSE and 0 to ACTION_PLAY; both toggle in
            // onStartCommand, but the title and icon follow the real state.
            notifPlayPause.actionIntent = playbackAction(1);
            notifPlayPause.title = "pause";
        } else {
            notifPlayPause.icon = R.drawable.play_icon;
            notifPlayPause.actionIntent = playbackAction(0);
            notifPlayPause.title = "play";
        }

        // Reschedule close to the next full second of playback
        handler.removeCallbacks(updateData);
        if (isPlaying) {
            long delayMs;
            if (player.getPlayWhenReady() && playbackState == ExoPlayer.STATE_READY) {
                notificationBuilder.setOngoing(true);
                // Example: at 12340 ms the delay is 660, landing on 13000; at 12850 ms it would be
                // 150, below 200, so 1150 is used instead.
                delayMs = 1000 - (position % 1000);
                if (delayMs < 200) delayMs += 1000;
            } else {
                notificationBuilder.setOngoing(false);
                // Playing but not ready, e.g. buffering, uses a flat one-second tick and a
                // dismissible notification.
                delayMs = 1000;
            }
            handler.postDelayed(updateData, delayMs);
        } else {
            notificationBuilder.setOngoing(false);
        }
        // Reposted on every pass, except after stopPlay has set onClose.
        setNotif(notificationBuilder);

        Intent intent = new Intent(ACTION_UPDATE);
        intent.putExtra("title", musicTitle);
        intent.putExtra("videoId", videoId);
        intent.putExtra("isPlaying", isPlaying);
        intent.putExtra("hasShuffle", hasShuffle);
        intent.putExtra("duration", duration);
        // Receivers must read the position under the key "positions", in milliseconds like
        // duration.
        intent.putExtra("positions", position);
        intent.putExtra("buffer", buffer);
        sendBroadcast(intent);
    }

    /**
     * Only listId, in load order, is broadcast, even while shuffle is active.
     */
    private void sendList() {
        Intent intent = new Intent(SEND_LIST);
        intent.putStringArrayListExtra("listid", listId);
        sendBroadcast(intent);
    }

    /**
     * Needs at least two shuffled ids. Toggling clears videoId, so playback restarts from the
     * first id of the newly chosen order, and the grey icon marks shuffle on.
     */
    private void setShuffle() {
        if (listIdShuffle.size() > 1) {
            if (hasShuffle) {
                if (view != null) shuffle.setImageResource(R.drawable.shuffle_icon);
                hasShuffle = false;
            } else {
                if (view != null) shuffle.setImageResource(R.drawable.shuffle_grey_icon);
                hasShuffle = true;
            }
            videoId = null;
            player.setPlayWhenReady(false);
            playPosition(0);
        }
    }

    /**
     * Posted by updateProgress and removed there and in onDestroy, so at most one tick is pending
     * at a time.
     */
    private Runnable updateData = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private NotificationCompat.Builder notificationBuilder() {
        // A new media session is created per call. This is called once, from onCreate, and the
        // session is released in onDestroy.
        mediaSession = new MediaSessionCompat(this, "MusicServices");
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, iconBitmap)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, resources.getString(R.string.app_name))
                .build());

        // Compact view shows action 0 (play/pause) and action 1 (popup), matching the order of
        // addAction below.
        MediaStyle mediaStyle = new MediaStyle()
                .setShowActionsInCompactView(0, 1)
                .setMediaSession(mediaSession.getSessionToken());

        Intent intent = new Intent(this, SplashScreen.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification launches the splash activity as a launcher start.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(NOTIFICATION_ID));
        builder.setShowWhen(false)
                .setStyle(mediaStyle)
                .setLargeIcon(iconBitmap)
                .setSmallIcon(R.drawable.music_notification)
                .setContentTitle(resources.getString(R.string.app_name))
                .setContentInfo(stringForTime(0))
                .setContentText(stringForTime(0))
                .setContentIntent(pendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(R.drawable.play_icon, "play", playbackAction(0))
                .addAction(R.drawable.popup_icon, "popup", playbackAction(2));

        return builder;
    }

    /**
     * Skipping posts while onClose is set keeps late updates, such as a tick or a loaded
     * thumbnail, from bringing back the cancelled notification.
     */
    private void setNotif(NotificationCompat.Builder notificationBuilder) {
        if (!onClose) notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * The request code equals actionNumber, keeping the three service intents apart; any other
     * number returns null.
     */
    private PendingIntent playbackAction(int actionNumber) {
        Intent playbackAction = new Intent(this, MusicPlayerServices.class);
        switch (actionNumber) {
            case 0:
                playbackAction.setAction(ACTION_PLAY);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 1:
                playbackAction.setAction(ACTION_PAUSE);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 2:
                playbackAction.setAction(ACTION_POPUP);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            default:
                break;
        }
        return null;
    }

    @SuppressLint("InflateParams")
    private void initView() {
        // Inflated without a parent because it is attached straight to the WindowManager, not to a
        // layout.
        view = LayoutInflater.from(this).inflate(R.layout.music_player_services, null);

        ImageView progressBar = view.findViewById(R.id.progressBar);
        progressBar.bringToFront();
        // Loading wraps the progress image and is what every request shows and hides.
        loading = new Loading(progressBar);

        thumb = view.findViewById(R.id.thumb);
        title = view.findViewById(R.id.title);
        time_current = view.findViewById(R.id.time_current);
        seekBar = view.findViewById(R.id.seekBar);
        // Max 1000 matches the thousandths used by updateProgress and the seek math below.
        seekBar.setMax(1000);
        time_end = view.findViewById(R.id.time_end);
        ImageView prev = view.findViewById(R.id.prev);
        pause = view.findViewById(R.id.pause);
        ImageView next = view.findViewById(R.id.next);
        shuffle = view.findViewById(R.id.shuffle);
        ImageView close = view.findViewById(R.id.close);
        ImageView minimize = view.findViewById(R.id.minimize);

        minimize.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeView();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopPlay();
            }
        });

        ImageView open = view.findViewById(R.id.open);
        open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK; setplay false
                // is passed to the player screen, and the popup is then hidden.
                Intent intent = new Intent(context, MusicPlayer.class);
                intent.putExtra("setplay", false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                removeView();
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playPause();
            }
        });

        shuffle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setShuffle();
            }
        });

        if (seekBar instanceof SeekBar) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. Example: progress 250 with a 200000 ms duration seeks
                    // to 50000 ms and shows 00:50.
                    if (fromUser) {
                        long duration = player.getDuration();
                        long newposition = (progress * duration) / 1000L;
                        player.seekTo((int) newposition);
                        time_current.setText(stringForTime((int) newposition));
                    }
                }
            });
        }

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playPosition(0);
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playPosition(1);
            }
        });
    }

    /**
     * Flips playWhenReady; the player listener then runs updateProgress to refresh icons and the
     * tick.
     */
    private void playPause() {
        if (player != null) {
            if (player.getPlayWhenReady()) player.setPlayWhenReady(false);
            else player.setPlayWhenReady(true);
        }
    }

    private void addView() {
        // The touch listener is set again on each add, replacing the previous one.
        setDragListener();
        if (windowManager != null && view != null && params != null) {
            if (!view.isShown()) windowManager.addView(view, params);
        }
    }

    private void removeView() {
        if (windowManager != null && view != null && view.isShown()) {
            windowManager.removeView(view);
        }
    }

    /**
     * Rewinds and pauses, sets onClose before cancelling so no later update reposts, hides the
     * popup and ends the service, whose onDestroy releases the player.
     */
    private void stopPlay() {
        if (player != null) {
            player.seekTo(0);
            player.setPlayWhenReady(false);
        }
        onClose = true;
        removeView();
        collapseNotif();
        notificationManager.cancel(NOTIFICATION_ID);
        stopSelf();
    }

    private void collapseNotif() {
        // ACTION_CLOSE_SYSTEM_DIALOGS asks the system to close the notification shade.
        Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(closeIntent);
    }

    /**
     * Drags the overlay by its root view. ACTION_DOWN stores the window and finger positions, and
     * each move applies the finger's offset to the stored values.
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
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Offsets are subtracted because the window is anchored at the bottom
                        params.x = initialX - (int) (event.getRawX() - initialTouchX);
                        // Example: a finger moving up 50 px lowers rawY by 50, so y grows by 50
                        // and the window rises.
                        params.y = initialY - (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(view, params);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Sends CLOSE_VIDEO to VideoPlayerServices so video playback stops when audio loading starts.
     */
    private void stopVideo() {
        Intent intentStop = new Intent(this, VideoPlayerServices.class);
        intentStop.setAction(VideoPlayerServices.CLOSE_VIDEO);
        startService(intentStop);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The player and media session are released and the tick removed, so no update runs after
        // the service is gone.
        player.release();
        mediaSession.release();
        handler.removeCallbacks(updateData);
        super.onDestroy();
    }

    private void setPlayer(String source) {
        boolean isUri = false;
        if (source.startsWith("file://") || source.startsWith("content://")) isUri = true;
        Uri uriVideo = Uri.parse(source);
        MediaSource videoSource = null;
        if (isUri) {
            try {
                DataSpec dataSpec = new DataSpec(uriVideo);
                final FileDataSource fileDataSource = new FileDataSource();
                // The file is opened here so an open failure is caught in this method, and closed
                // again. In that case the message shows, videoSource stays null and initPlayer does
                // nothing.
                fileDataSource.open(dataSpec);
                fileDataSource.close();
                // The factory hands back the same source on every call; the player opens it.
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
            }
        } else {
            DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
            // The HTTP factory uses a library-built user agent, 50000 ms connect and read
            // timeouts, and allows redirects across protocols.
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util
                    .getUserAgent(this, "Android"), bandwidthMeterA, 50000, 50000, true);
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            videoSource = new ExtractorMediaSource(uriVideo, dataSourceFactory, extractorsFactory, null, null);
        }
        initPlayer(videoSource);
    }

    /**
     * A null source, left by a failed local open, leaves the current player state untouched.
     */
    private void initPlayer(MediaSource videoSource) {
        if (videoSource != null) {
            player.prepare(videoSource);
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from one hour up: 65000 gives 01:05 and 3725000
     * gives 1:02:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);

        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Loads the thumbnail asynchronously through Glide and puts the bitmap in both the overlay and
     * the notification's large icon. An empty URL or a rejected argument falls back to the
     * placeholder and app icon.
     */
    private void setThumb() {
        if (musicThumb != null && !musicThumb.isEmpty()) {
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.background).diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(this).asBitmap()
                        .load(musicThumb).apply(requestOptions)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                thumb.setImageBitmap(resource);
                                notificationBuilder.setLargeIcon(resource);
                                setNotif(notificationBuilder);
                            }
                        });
            } catch (IllegalArgumentException e) {
                thumb.setImageResource(R.drawable.background);
                notificationBuilder.setLargeIcon(iconBitmap);
                setNotif(notificationBuilder);
            }
        } else {
            thumb.setImageResource(R.drawable.background);
            notificationBuilder.setLargeIcon(iconBitmap);
            setNotif(notificationBuilder);
        }
    }

    /**
     * Shows a long toast from the service context.
     */
    private void showInfo(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
