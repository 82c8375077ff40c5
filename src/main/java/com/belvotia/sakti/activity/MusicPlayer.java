/*
 * Runs a music player screen that does no playback itself: each button, seek and list tap is sent
 * to MusicPlayerServices as an intent action, and the service answers with broadcasts. onCreate
 * registers the receiver and asks the service for its queue with GET_LIST. The SEND_LIST reply
 * carries video ids, which getVideoInfo sends as a GraphQL query over Retrofit, and setAdapter
 * filters the result into the list and into listMap. ACTION_UPDATE broadcasts refresh the title,
 * times, seek bar and icons, and when the playing id changes, getThumb looks that id up in listMap
 * to load artwork. The receiver writes the duration field, and the seek listener reads it to turn
 * bar positions into milliseconds.
 */
package com.belvotia.sakti.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterVideoPlayer;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.utils.BlurImage;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.Loading;
import com.belvotia.sakti.utils.Preference;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MusicPlayer extends AppCompatActivity {
    static {
        // Runs once when the class loads, before any instance inflates its layout, so vector
        // drawables referenced from resources can be used on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    private AdapterVideoPlayer adapterVideoPlayer;
    /**
     * Maps each video id kept by setAdapter to an object holding its basicMetaV3, plus streamsV3
     * for flat entries; getThumb reads it to find artwork for the playing id.
     */
    private ArrayMap<String, JSONObject> listMap;
    private Preference preference;
    private NetUtils netUtils;
    private Context context;
    private JUtils jUtils;
    private ImageView thumb, pause, background;
    private TextView titleView, time_current, time_end;
    private SeekBar seekBar;
    /**
     * formatBuilder is the buffer behind formatter, so stringForTime must clear it before each
     * use.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    /**
     * currentPlaying is the id last reported by the service; musicThumb is the last thumbnail URL
     * found and keeps its old value when a newer entry has none.
     */
    private String musicThumb, currentPlaying;
    private AdSakti adSakti;
    /**
     * Track length in milliseconds from the latest ACTION_UPDATE; it stays 0 until one arrives,
     * and the seek listener does nothing while it is 0.
     */
    private int duration = 0;
    private Loading loading;
    private ImageView shuffle;
    /**
     * Set when the service sent more than one id; it decides whether a tapped row sends PLAY_OTHER
     * or PLAY_VIDEO.
     */
    private boolean isPlaylist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);

        context = this;
        netUtils = new NetUtils(this);
        jUtils = new JUtils();
        preference = new Preference(this);
        adSakti = new AdSakti(this);
        // Registered before getList below asks the service for data, so the SEND_LIST reply is not
        // missed; onDestroy unregisters it.
        initBroadcastReceiver();
        listMap = new ArrayMap<>();

        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        ImageView progressBar = findViewById(R.id.progressBar);
        loading = new Loading(progressBar);

        background = findViewById(R.id.background);
        thumb = findViewById(R.id.thumb);
        titleView = findViewById(R.id.title);
        time_current = findViewById(R.id.time_current);
        seekBar = findViewById(R.id.seekBar);
        // The bar counts 0 to 1000 as per-mille of the track, whatever its length; the seek
        // listener and the receiver both convert with this scale.
        seekBar.setMax(1000);
        time_end = findViewById(R.id.time_end);
        ImageView prev = findViewById(R.id.prev);
        pause = findViewById(R.id.pause);
        ImageView next = findViewById(R.id.next);
        shuffle = findViewById(R.id.shuffle);

        ImageView close = findViewById(R.id.close);
        ImageView minimize = findViewById(R.id.minimize);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        // Starts empty; rows are filled later by setAdapter, once the service's queue has been
        // fetched.
        adapterVideoPlayer = new AdapterVideoPlayer(this, null, this);
        recyclerView.setAdapter(adapterVideoPlayer);
        getList();

        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minimize();
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each control only forwards an action to the service; icons and times change only
                // when the next ACTION_UPDATE broadcast arrives.
                Intent intent = new Intent(context, MusicPlayerServices.class);
                intent.setAction(MusicPlayerServices.ACTION_PAUSE);
                startService(intent);
            }
        });

        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MusicPlayerServices.class);
                intent.setAction(MusicPlayerServices.ACTION_SHUFFLE);
                startService(intent);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MusicPlayerServices.class);
                intent.setAction(MusicPlayerServices.ACTION_NEXT);
                startService(intent);
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MusicPlayerServices.class);
                intent.setAction(MusicPlayerServices.ACTION_PREVIOUS);
                startService(intent);
            }
        });


        if (seekBar instanceof SeekBar) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                    // fromuser is false for the setProgress calls made in the receiver, so status
                    // updates don't loop back as seeks; a zero duration means the length is not
                    // yet known.
                    if (!fromuser || (duration <= 0)) return;

                    // Long math avoids int overflow: a 3,000,000 ms track at progress 1000 gives
                    // 3,000,000,000, which is past the int range. With duration 240000 and
                    // progress 250, the seek goes to 60000 ms.
                    long newposition = ((long) duration * progress) / 1000L;
                    Intent intent = new Intent(context, MusicPlayerServices.class);
                    intent.setAction(MusicPlayerServices.ACTION_SEEK);
                    intent.putExtra("seek", newposition);
                    startService(intent);
                    // Shows the new time right away instead of waiting for the service's next
                    // update.
                    time_current.setText(stringForTime((int) newposition));
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close finishes the screen and also sends ACTION_STOP, unlike minimize, which
                // asks for ACTION_POPUP.
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                Intent intent = new Intent(context, MusicPlayerServices.class);
                intent.setAction(MusicPlayerServices.ACTION_STOP);
                startService(intent);
            }
        });
    }

    /**
     * Asks the service to broadcast its current queue; the answer comes back as SEND_LIST in
     * broadcastReceiver.
     */
    private void getList() {
        Intent intent = new Intent(context, MusicPlayerServices.class);
        intent.setAction(MusicPlayerServices.GET_LIST);
        startService(intent);
    }

    /**
     * Handles a tapped row: in playlist mode it sends PLAY_OTHER, otherwise PLAY_VIDEO, with
     * showPopUp set to false.
     */
    public void onRelateClick(String videoId) {
        Intent intent = new Intent(context, MusicPlayerServices.class);
        if (isPlaylist)
            intent.setAction(MusicPlayerServices.PLAY_OTHER);
        else
            intent.setAction(MusicPlayerServices.PLAY_VIDEO);
        intent.putExtra("videoId", videoId);
        intent.putExtra("showPopUp", false);
        startService(intent);
    }

    /**
     * Fetches metadata and streams for the given ids, which must already be escaped by quoteId
     * because they are pasted into a JSON string. A true relate also asks for related videos,
     * which is used for the single-track case.
     */
    private void getVideoInfo(String videoids, boolean relate) {
        String related = "";
        if (relate) {
            related = "relatedVideos {" +
                    "data {" +
                    "basicMetaV3 {isrc thumbnailUrl title artists {id basicMeta {name }}}" +
                    "streamsV3 {quality url }" +
                    "id }" +
                    "}";
        }
        // Hidden again in both callbacks, on success and on failure.
        loading.show();
        String url = "https://veil.vevoprd.com/graphql";
        // The GraphQL text is the string value of a JSON query field, so the quotes around each id
        // need a second level of escaping.
        String post = "{ " +
                "\"query\": \"" +
                "{videos(ids:[" + videoids + "])" +
                " {" +
                "data {" +
                "basicMetaV3 {thumbnailUrl title artists {id basicMeta {name }}}" +
                "streamsV3 {errorCode quality url }" +
                "id " + related +
                "}}}" +
                "\" }";
        // Headers go into params and are handed to NetInterceptor on a new client; the bearer
        // token is the stored legacy token from preference.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("authorization", "Bearer " + preference.legacyToken());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit("https://veil.vevoprd.com", httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.postJson(url, post);
        // enqueue runs the request off the UI thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so views can be updated there.
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                try {
                    String body = netUtils.getBody(response);
                    // A missing body reads as empty, which throws JSONException like any unreadable
                    // one.
                    JSONObject json = new JSONObject(body != null ? body : "");
                    if (jUtils.has(json, "data")) {
                        JSONObject data = json.getJSONObject("data");
                        if (jUtils.has(data, "videos")) {
                            JSONObject videos = data.getJSONObject("videos");
                            if (jUtils.has(videos, "data")) {
                                JSONArray jdata = videos.getJSONArray("data");
                                if (jdata.length() > 0) {
                                    // One id means a single track: its related videos become the
                                    // list, with the track itself appended at the end so it is
                                    // listed too. If basicMetaV3, streamsV3 or relatedVideos is
                                    // absent, no list is set.
                                    if (jdata.length() == 1) {
                                        JSONObject jobj = jdata.getJSONObject(0);
                                        if (jUtils.has(jobj, "basicMetaV3") && jUtils.has(jobj, "streamsV3") && jUtils.has(jobj, "relatedVideos")) {
                                            JSONObject relatedVideos = jobj.getJSONObject("relatedVideos");
                                            if (jUtils.has(relatedVideos, "data")) {
                                                JSONArray jarr = relatedVideos.getJSONArray("data");
                                                JSONObject basicMetaV3 = jobj.getJSONObject("basicMetaV3");
                                                JSONArray streamsV3 = jobj.getJSONArray("streamsV3");
                                                String idvid = jobj.getString("id");

                                                // Rebuilt with only the fields setAdapter reads, in
                                                // the flat shape it accepts.
                                                JSONObject addjobj = new JSONObject();
                                                addjobj.put("basicMetaV3", basicMetaV3);
                                                addjobj.put("streamsV3", streamsV3);
                                                addjobj.put("id", idvid);

                                                jarr.put(addjobj);
                                                setAdapter(jarr);
                                            }
                                        }
                                    } else {
                                        // Several ids mean a playlist, which is shown in the order
                                        // returned.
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
                loading.hide();
            }
        });
    }

    /**
     * Accepts entries either wrapped in videoData or flat, and keeps only those with more than one
     * stream. Each kept entry's basicMetaV3 gets the id put into it and goes to the adapter, while
     * listMap stores it under that id for thumbnail lookup. A duplicate id appears twice in the
     * list, but listMap keeps only the last one.
     */
    private void setAdapter(JSONArray jdata) {
        try {
            // Cleared so ids from an earlier list don't linger; adapter.add still runs even when
            // nothing is kept.
            listMap.clear();
            JSONArray jarr = new JSONArray();
            for (int i = 0; i < jdata.length(); i++) {
                JSONObject json = jdata.getJSONObject(i);
                JSONObject jlistdata = new JSONObject();
                if (jUtils.has(json, "videoData")) {
                    JSONObject videoData = json.getJSONObject("videoData");
                    if (jUtils.has(videoData, "basicMetaV3") && jUtils.has(videoData, "streamsV3") && jUtils.has(videoData, "id")) {
                        JSONArray streamsV3 = videoData.getJSONArray("streamsV3");
                        // An entry with exactly one stream, or none, is left out of both the list
                        // and listMap.
                        if (streamsV3.length() > 1) {
                            JSONObject basicMetaV3 = videoData.getJSONObject("basicMetaV3");
                            basicMetaV3.put("id", videoData.getString("id"));
                            jarr.put(basicMetaV3);
                            jlistdata.put("basicMetaV3", basicMetaV3);
                            listMap.put(videoData.getString("id"), jlistdata);
                        }
                    }
                } else if (jUtils.has(json, "basicMetaV3") && jUtils.has(json, "streamsV3") && jUtils.has(json, "id")) {
                    JSONArray streamsV3 = json.getJSONArray("streamsV3");
                    if (streamsV3.length() > 1) {
                        JSONObject basicMetaV3 = json.getJSONObject("basicMetaV3");
                        basicMetaV3.put("id", json.getString("id"));
                        jarr.put(basicMetaV3);
                        jlistdata.put("basicMetaV3", basicMetaV3);
                        jlistdata.put("streamsV3", json.getJSONArray("streamsV3"));
                        listMap.put(json.getString("id"), jlistdata);
                    }
                }
            }
            adapterVideoPlayer.add(jarr);
            // The playing id can arrive before the list does, so the lookup is retried here once
            // listMap is filled.
            getThumb();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until the service has reported an id that is present in listMap. setThumb still
     * runs when the entry has no thumbnailUrl and uses whatever musicThumb already held.
     */
    private void getThumb() {
        if (currentPlaying != null) {
            try {
                JSONObject json = listMap.get(currentPlaying);
                if (json != null) {
                    JSONObject basicMetaV3 = json.getJSONObject("basicMetaV3");
                    if (jUtils.has(basicMetaV3, "thumbnailUrl")) {
                        musicThumb = basicMetaV3.getString("thumbnailUrl");
                    }
                    setThumb();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles two broadcasts: ACTION_UPDATE carries playback state, and SEND_LIST carries the ids
     * queued in the service.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String act = intent.getAction();
                if (act.equals(MusicPlayerServices.ACTION_UPDATE)) {
                    String title = intent.getStringExtra("title");
                    // Kept in the field so the seek listener can convert bar positions to
                    // milliseconds.
                    duration = intent.getIntExtra("duration", 0);
                    int buffer = intent.getIntExtra("buffer", 0);
                    int positions = intent.getIntExtra("positions", 0);
                    boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                    boolean hasShuffle = intent.getBooleanExtra("hasShuffle", false);
                    String vid = intent.getStringExtra("videoId");
                    titleView.setText(title);
                    time_current.setText(stringForTime(positions));
                    time_end.setText(stringForTime(duration));
                    // Multiplied by 10 to fit the 0 to 1000 bar, so a buffer value of 50 fills 500
                    // of 1000.
                    seekBar.setSecondaryProgress(buffer * 10);
                    if (duration > 0) {
                        // Position as per-mille of duration: 60000 of 240000 ms gives 250. Long
                        // math keeps 1000 times the position from overflowing, and the duration
                        // check avoids division by zero.
                        long pos = 1000L * positions / duration;
                        seekBar.setProgress((int) pos);
                    }
                    if (isPlaying) {
                        pause.setImageResource(R.drawable.pause_icon);
                    } else {
                        pause.setImageResource(R.drawable.play_icon);
                    }

                    if (hasShuffle) {
                        shuffle.setImageResource(R.drawable.shuffle_grey_icon);
                    } else {
                        shuffle.setImageResource(R.drawable.shuffle_icon);
                    }

                    // Only a new, non-empty id starts a thumbnail lookup, so repeated updates for
                    // the same track don't reload the image.
                    if (vid != null && !vid.isEmpty() && (currentPlaying == null || !currentPlaying.equals(vid))) {
                        currentPlaying = vid;
                        getThumb();
                    }
                } else if (act.equals(MusicPlayerServices.SEND_LIST)) {
                    ArrayList<String> listid = intent.getStringArrayListExtra("listid");
                    // One id is fetched with its related videos and sets single-track mode.
                    // Several ids are joined with spaces, which GraphQL accepts between list
                    // items, and set playlist mode.
                    if (listid.size() > 0) {
                        // ids are escaped-quoted because they end up inside a JSON string
                        if (listid.size() == 1) {
                            getVideoInfo(quoteId(listid.get(0)), true);
                            isPlaylist = false;
                        } else {
                            String videoIds = "";
                            for (int i = 0; i < listid.size(); i++) {
                                videoIds += quoteId(listid.get(i)) + " ";
                            }
                            getVideoInfo(videoIds.trim(), false);
                            isPlaylist = true;
                        }
                    }
                }
            }
        }
    };

    /**
     * Escapes an id twice: first into a JSON string literal, then again so that literal can sit
     * inside the outer JSON string, after which the outer quotes are dropped. For id abc the
     * result is \"abc\", which reads as "abc" once the request body is decoded.
     */
    private static String quoteId(String id) {
        String literal = JSONObject.quote(id);
        String quoted = JSONObject.quote(literal);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Listens for the service's two broadcasts; each registration here must be matched by the
     * unregister in onDestroy.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MusicPlayerServices.ACTION_UPDATE);
        intentFilter.addAction(MusicPlayerServices.SEND_LIST);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Loads musicThumb as a bitmap, shows it, and sets a blurred copy as the background, which
     * becomes visible only once a bitmap has loaded. A null or empty URL shows the placeholder
     * drawable instead.
     */
    private void setThumb() {
        if (musicThumb != null && !musicThumb.isEmpty()) {
            try {
                RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.background).diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(this)
                        .asBitmap()
                        .load(musicThumb)
                        .apply(requestOptions)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                thumb.setImageBitmap(resource);
                                background.setVisibility(View.VISIBLE);
                                background.setImageBitmap(new BlurImage(context).blur(resource));
                            }
                        });
            } catch (IllegalArgumentException e) {
                thumb.setImageResource(R.drawable.background);
            }
        } else {
            thumb.setImageResource(R.drawable.background);
        }
    }

    /**
     * Formats milliseconds as a clock with minutes wrapping at 60 and hours shown only when
     * nonzero: 65000 gives 01:05, and 3725000 gives 1:02:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Clears the shared buffer; otherwise the formatter would append to the previous result.
        formatBuilder.setLength(0);

        return hours > 0
                ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    @Override
    public void onDestroy() {
        // Releases the ad helper and unregisters the receiver before the superclass call.
        adSakti.onDestroy();
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private void minimize() {
        // When showInterstitial returns true, nothing else happens here. Otherwise the screen
        // closes and the service is sent ACTION_POPUP.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            Intent intent = new Intent(MusicPlayer.this, MusicPlayerServices.class);
            intent.setAction(MusicPlayerServices.ACTION_POPUP);
            startService(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts like minimize rather than close, so ACTION_STOP is not sent.
        minimize();
    }
}
