/*
 * Shows one video's details and builds the actions a user can take on it. onCreate sets up the
 * views and, when the device is online, calls getVideoInfo. That method posts a GraphQL query and
 * fills in the title, artists, thumbnail and related videos. It then hands the stream list to
 * parseStream, which collects MP4 download entries into jdl and may call getMpd to add one audio
 * entry from a manifest. Both paths end in a single setData call, which builds the floating menu
 * from jdl and hasAudio. getThumb and setThumb run independently and color the menu and system
 * bars from the thumbnail's palette.
 */
package com.belvotia.sakti.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterViewVideo;
import com.belvotia.sakti.database.FavoriteDB;
import com.belvotia.sakti.database.HistoryDB;
import com.belvotia.sakti.database.MainPlayListDB;
import com.belvotia.sakti.database.PlaylistDB;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.dialog.DialogSelectPlaylist;
import com.belvotia.sakti.dialog.MenuVideo;
import com.belvotia.sakti.dialog.RateMe;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.BlurImage;
import com.belvotia.sakti.utils.FloatingActionButton;
import com.belvotia.sakti.utils.FloatingActionMenu;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.Loading;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.ShareUtils;
import com.belvotia.sakti.utils.Vector;
import com.belvotia.sakti.utils.VevoUtils;

import java.util.ArrayList;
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
 * adSakti is used throughout but not declared in this class, so it comes from ActivityHeader.
 */
public class ViewVideo extends ActivityHeader {

	private Context context;
	private String videoId;
	private Activity activity;
	private HistoryDB historyDB;
	private ImageView thumb;
	/**
	 * These three start empty, so they can be stored in history, favorites and playlists even when
	 * the response lacks them.
	 */
	private String videoTitle = "";
	private String thumbUrl = "";
	private String artis = "";
	private TextView titleVideo;
	private TextView artisList;
	private ImageView add_playlist;
	private ImageView add_favorite;
	private PlaylistDB playlistDB;
	private MainPlayListDB mainPlayListDB;
	private FavoriteDB favoriteDB;
	private Resources resources;
	private DisplayMetrics metrics;
	private CoordinatorLayout coordinatorLayout;
	private AppBarLayout appbarLayout;
	private CollapsingToolbarLayout collapsingToolbarLayout;
	private Loading loading;
	private JUtils jUtils;
	private TextView available;
	private TextView availableTitle;
	/**
	 * Built from the title in getVideoInfo before parseStream runs; it is the leading part of
	 * every download filename.
	 */
	private String nameFile;
	private NetUtils netUtils;
	private ImageView imagebg;
	private NestedScrollView nestedScroll;
	/**
	 * Holds the quality labels already turned into download entries, so each quality (and "audio")
	 * is added at most once.
	 */
	private ArrayList<String> arrdl;
	private FloatingActionMenu optionMenu;
	private ImageView share_video;
	private Preference preference;
	private AdapterViewVideo adapter;
	/**
	 * Set only when getMpd adds the audio entry; it gates the playlist button and the audio play
	 * button.
	 */
	private boolean hasAudio = false;
	/**
	 * Each element has info, url, filename, mimeType, dlid and videoId keys; the whole array is
	 * passed to MenuVideo.
	 */
	private JSONArray jdl;
	private ShareUtils shareUtils;
	/**
	 * Zero means the palette has not been generated yet, and setData then falls back to the fab
	 * color.
	 */
	private int muted = 0;
	private Toolbar toolbar;
	private View errorView;
	private VevoUtils vevoUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_video);
		setDark();

		context = this;
		activity = this;
		metrics = new DisplayMetrics();
		// The screen height read here is used later by setThumb to size the partial app bar
		// collapse.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		resources = getResources();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		netUtils = new NetUtils(this);
		jUtils = new JUtils();
		preference = new Preference(this);
		shareUtils = new ShareUtils(this);
		playlistDB = new PlaylistDB(this);
		mainPlayListDB = new MainPlayListDB(this);
		favoriteDB = new FavoriteDB(this);
		historyDB = new HistoryDB(this);
		vevoUtils = new VevoUtils(this);

		errorView = findViewById(R.id.error);
		TextView error_info = (TextView) errorView.findViewById(R.id.error_info);
		error_info.setText(resources.getString(R.string.default_error));
		error_info.setTextColor(resources.getColor(R.color.white));

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		appbarLayout = (AppBarLayout) findViewById(R.id.appbarLayout);
		// The app bar stays collapsed, without animation, until a thumbnail arrives; setThumb then
		// expands it.
		appbarLayout.setExpanded(false, false);
		collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
		// The collapsing title stays off until setThumb has an image to show under it.
		collapsingToolbarLayout.setTitleEnabled(false);
		thumb = (ImageView) findViewById(R.id.thumb);
		LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

		ImageView progressBar = (ImageView) findViewById(R.id.progressBar);
		loading = new Loading(progressBar);
		imagebg = (ImageView) findViewById(R.id.imagebg);
		nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
		titleVideo = (TextView) findViewById(R.id.titleVideo);
		artisList = (TextView) findViewById(R.id.artisList);
		available = (TextView) findViewById(R.id.available);
		availableTitle = (TextView) findViewById(R.id.available_title);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		linear.setAutoMeasureEnabled(true);
		recyclerView.setLayoutManager(linear);
		// With nested scrolling off, the list scrolls together with the surrounding
		// NestedScrollView instead of on its own.
		recyclerView.setNestedScrollingEnabled(false);

		adapter = new AdapterViewVideo(this, adSakti);
		recyclerView.setAdapter(adapter);
		// Both collections exist before any request, so parseStream and getMpd can append to them.
		jdl = new JSONArray();
		arrdl = new ArrayList<>();

		optionMenu = (FloatingActionMenu) findViewById(R.id.optionMenu);
		optionMenu.setAnimated(false);
		optionMenu.setClosedOnTouchOutside(true);

		Drawable menuIcon = new Vector().getDrawable(this, resources, R.drawable.option_menu);
		optionMenu.getMenuIconView().setImageDrawable(menuIcon);

		add_playlist = (ImageView) findViewById(R.id.add_playlist);
		add_favorite = (ImageView) findViewById(R.id.add_favorite);
		share_video = (ImageView) findViewById(R.id.share);

		DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
			@Override
			public void onExit() {
				exit();
			}
		});

		// When offline, neither ads nor the request start and videoId stays null; the dialog's
		// exit callback closes the screen.
		if (!netUtils.isOnline()) {
			dialogOffline.show();
		} else {
			adSakti.smartBanner(adView);
			adSakti.getInterstitial();
			// videoId must be set before getVideoInfo, because it is embedded in the query text.
			videoId = getIntent().getStringExtra("videoId");
			getVideoInfo();
		}
	}

	/**
	 * Fetches metadata, streams and related videos for videoId in one asynchronous request and
	 * drives the rest of the screen from the reply.
	 */
	private void getVideoInfo() {
		loading.show();
		final String url = "https://veil.vevoprd.com/graphql";
		// The id sits between escaped quotes inside the JSON string value, so the server sees
		// ids:["<videoId>"].
		final String post = "{ \"query\": \"{videos(ids:[\\\"" + videoId + "\\\"]) {data {basicMetaV3 {errorCode isrc " +
				"thumbnailUrl title artists {basicMeta {name thumbnailUrl urlSafeName }id }}streamsV3 {quality " +
				"errorCode url }id relatedVideos {data {basicMetaV3 {errorCode isrc thumbnailUrl title " +
				"artists {basicMeta {name thumbnailUrl urlSafeName }id }}id }}}}}\" }";

		// The interceptor adds these headers to every request made through this client, including
		// the bearer token from preferences.
		TreeMap<String, String> params = netUtils.params();
		params.put("User-Agent", netUtils.ua());
		params.put("authorization", "Bearer " + preference.legacyToken());

		OkHttpClient.Builder httpClient = netUtils.builder();
		httpClient.addInterceptor(new NetInterceptor(params));
		Retrofit retrofit = netUtils.retrofit("https://veil.vevoprd.com", httpClient);
		NetInterface netInterface = retrofit.create(NetInterface.class);

		// The call uses the absolute URL, so the base URL given to Retrofit only satisfies the
		// builder.
		Call<String> call = netInterface.postJson(url, post);
		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
				loading.hide();
				// error stays true unless a title is found, so a missing key at any level and a
				// thrown JSONException both show the error view.
				boolean error = true;
				try {
					String body = netUtils.getBody(response);
					// A missing body reads as empty, which throws JSONException like any unreadable
					// one.
					JSONObject json = new JSONObject(body != null ? body : "");
					if (jUtils.has(json, "data")) {
						JSONObject data = json.getJSONObject("data");
						if (jUtils.has(data, "videos")) {
							JSONObject videos = data.getJSONObject("videos");
							if ( jUtils.has(videos, "data")) {
								JSONArray jdata = videos.getJSONArray("data");
								if (jdata.length() > 0) {
									// Only the first returned video is used, even if several come
									// back.
									JSONObject jobj = jdata.getJSONObject(0);
									if (jUtils.has(jobj, "basicMetaV3")) {
										JSONObject basicMetaV3 = jobj.getJSONObject("basicMetaV3");
										if (jUtils.has(basicMetaV3, "title")) {
											error = false;

											nestedScroll.setVisibility(View.VISIBLE);

											videoTitle = basicMetaV3.getString("title");
											titleVideo.setText(videoTitle);
											// Each character outside letters, digits, dot and dash
											// becomes an underscore, e.g. "A/B: C" becomes
											// "A_B__C".
											nameFile = videoTitle.replaceAll("[^a-zA-Z0-9.-]", "_");
											// Longer names are cut to their first 100 characters.
											if (nameFile.length() > 100) {
												nameFile = nameFile.substring(0, 100);
											}
										}
										// The remaining fields are read only once a title was
										// found.
										if (!error) {
											if (jUtils.has(basicMetaV3, "thumbnailUrl")) {
												thumbUrl = basicMetaV3.getString("thumbnailUrl");
											}
											if (jUtils.has(basicMetaV3, "artists")) {
												JSONArray artists = basicMetaV3.getJSONArray("artists");
												for (int i = 0; i < artists.length(); i++) {
													JSONObject jartis = artists.getJSONObject(i);
													if (jUtils.has(jartis, "basicMeta")) {
														JSONObject abasicMeta = jartis.getJSONObject("basicMeta");
														if (jUtils.has(abasicMeta, "name")) {
															// Each name gets a trailing ", ", and the step below
															// drops the last two characters, e.g. "X, Y, "
															// becomes "X, Y".
															artis += abasicMeta.getString("name") + ", ";
														}
													}
												}
											}
											if (!artis.isEmpty()) {
												artis = artis.substring(0, artis.length() - 2);
											}
											artisList.setText(artis);
											// getThumb reads thumbUrl, so it has to run after
											// thumbUrl is assigned above.
											getThumb();
											toolbar.setTitle(videoTitle);
											collapsingToolbarLayout.setTitle(videoTitle);

											if (jUtils.has(jobj, "streamsV3")) {
												JSONArray stream = jobj.getJSONArray("streamsV3");
												// parseStream uses nameFile and videoId, both set by
												// this point.
												parseStream(stream);
											}
											if (jUtils.has(jobj, "relatedVideos")) {
												JSONObject relatedVideos = jobj.getJSONObject("relatedVideos");
												if (jUtils.has(relatedVideos, "data")) {
													JSONArray jarr = relatedVideos.getJSONArray("data");
													for (int i = 0; i < jarr.length(); i++) {
														JSONObject object = jarr.getJSONObject(i);
														// A related item without an id throws here and stops
														// the loop; error is already false, so the error
														// view stays hidden.
														adapter.add(object, object.getString("id"));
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
				// Besides showing the error view, a parse failure calls updateToken, which a
				// network failure in onFailure does not.
				if (error) {
					errorView.setVisibility(View.VISIBLE);
					vevoUtils.updateToken();
				}
			}

			@Override
			public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
				loading.hide();
				errorView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Turns each MP4 stream into a download entry and sends the first manifest URL to getMpd.
	 * setData runs exactly once for each call to this method: it is called here when no manifest
	 * was found, and otherwise from getMpd's callbacks.
	 */
	private void parseStream(JSONArray stream) {
		boolean hasMpd = false;
		try {
			for (int i = 0; i < stream.length(); i++) {
				JSONObject json = stream.getJSONObject(i);
				if (jUtils.has(json, "url")) {
					String url = json.getString("url");
					String ext = FilenameUtils.getExtension(url);

					if (StringUtils.equals(ext, "mp4")) {
						if (jUtils.has(json, "quality")) {
							String quality = json.getString("quality");
							if (!arrdl.contains(quality)) {
								String finfo = FilenameUtils.getName(url).replace("_", " ").replace(".", " ");
								// Underscores and dots become spaces, and the text up to the first
								// space is dropped, e.g. "a_b_c.mp4" gives "b c mp4"; with no
								// space, indexOf returns -1 and the whole string is kept.
								finfo = finfo.substring(finfo.indexOf(" ") + 1);

								// With nameFile "Song", quality "HD" and videoId "X1", this gives
								// filename "Song_HD_X1.mp4" and dlid "X1_HD".
								final String filename = nameFile + "_" + quality + "_" + videoId + ".mp4";
								String dlid = videoId + "_" + quality;

								JSONObject jfile = new JSONObject();
								jfile.put("info", "video " + finfo);
								jfile.put("url", url);
								jfile.put("filename", filename);
								jfile.put("mimeType", "video/mp4");
								jfile.put("dlid", dlid);
								jfile.put("videoId", videoId);

								jdl.put(jfile);
								arrdl.add(quality);
							}
						}
					}
					// Only the first manifest is fetched; hasMpd also stops the setData call at
					// the end of this method.
					if (StringUtils.equals(ext, "mpd") && !hasMpd) {
						getMpd(url);
						hasMpd = true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!hasMpd) setData();
	}

	/**
	 * Downloads the manifest with the same headers and takes the first audio BaseURL after an
	 * AudioChannelConfiguration element. It always ends in setData, whether it succeeds, hits a
	 * parse error or fails.
	 */
	private void getMpd(final String url) {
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
				try {
					String body = netUtils.getBody(response);
					if (body != null) {
						// Stripping all whitespace lets the single-line pattern match across the
						// manifest's line breaks and indentation.
						body = body.replaceAll("\\s+", "");
						// The lazy groups span from the first AudioChannelConfiguration to the
						// nearest following "/><BaseURL>", and group 2 captures the BaseURL text.
						Pattern pattern = Pattern.compile("AudioChannelConfiguration(.*?)/><BaseURL>(.*?)</BaseURL>");
						Matcher matcher = pattern.matcher(body);
						if (matcher.find())
						{
							if (matcher.groupCount() == 2) {
								final String quality = "audio";
								if (!arrdl.contains(quality)) {
									String audioFile = matcher.group(2);
									// The BaseURL is resolved against the manifest's directory,
									// e.g. manifest "a/b/m.mpd" with file "x.mp4" gives
									// "a/b/x.mp4".
									String audioUrl = FilenameUtils.getFullPath(url) + audioFile;
									String finfo = audioFile.replace("_", " ").replace(".", " ");
									finfo = finfo.substring(finfo.indexOf(" ") + 1);

									// The audio entry uses the fixed quality label "audio", so its
									// dlid ends in "_audio" and its file extension is .m4a.
									final String filename = nameFile + "_" + quality + "_" + videoId + ".m4a";
									String dlid = videoId + "_" + quality;

									JSONObject jfile = new JSONObject();
									jfile.put("info", quality + " " + finfo);
									jfile.put("url", audioUrl);
									jfile.put("filename", filename);
									jfile.put("mimeType", "audio/mp4");
									jfile.put("dlid", dlid);
									jfile.put("videoId", videoId);

									jdl.put(jfile);
									hasAudio = true;

									arrdl.add(quality);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// setData runs even when no audio was found or parsing threw, so the menu still
				// gets built from the MP4 entries.
				setData();
			}

			@Override
			public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
				loading.hide();
				// A failed manifest request still builds the screen from whatever parseStream
				// collected.
				setData();
			}
		});
	}

	/**
	 * Builds the availability text and, when jdl has entries, wires the action buttons, the
	 * floating menu and the history record. When jdl is empty or reading it throws, a message
	 * chosen by features() and tokenType() explains why nothing is available.
	 */
	private void setData() {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			if (jdl.length() > 0) {
				for (int i = 0; i < jdl.length(); i++) {
					// One line per entry, built from its info text.
					stringBuilder.append(jdl.getJSONObject(i).getString("info")).append("\n");
				}
				if (hasAudio) {
					add_playlist.setVisibility(View.VISIBLE);
					add_playlist.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Every button here tries an interstitial first and runs its action
							// only when showInterstitial returns false, so a tap that shows an ad
							// does nothing else.
							if (!adSakti.showInterstitial()) {
								DialogSelectPlaylist dialogSelectPlaylist = new DialogSelectPlaylist(context);
								dialogSelectPlaylist.SelectListener(new DialogSelectPlaylist.SelectListener() {
									@Override
									public void onSelect(int id) {
										savePlaylist(id);
									}
								});
								dialogSelectPlaylist.show();
							}
						}
					});
				}

				// An existing favorite gets the filled icon and no click listener.
				if (favoriteDB.exists(videoId)) {
					add_favorite.setImageResource(R.drawable.favorited);
				} else {
					add_favorite.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!adSakti.showInterstitial()) {
								saveFavorite();
							}
						}
					});
				}

				// features() gates the share button, the audio play button, the download button
				// and the availability text.
				if (preference.features()) {
					availableTitle.setVisibility(View.VISIBLE);
					share_video.setVisibility(View.VISIBLE);
					share_video.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!adSakti.showInterstitial()) {
								MenuVideo menuVideo = new MenuVideo(context, adSakti, shareUtils, videoId, thumbUrl, videoTitle, jdl, 1);
								menuVideo.show();
							}
						}
					});
				}

				// The color is fixed when the buttons are created: the palette's muted color if
				// setThumb already produced one, otherwise the fab color.
				int colorNormal = ContextCompat.getColor(this, R.color.fab);
				if (muted != 0) {
					colorNormal = muted;
				}

				FloatingActionButton fabplayVideo = new FloatingActionButton(this);
				Drawable playIconVideo = new Vector().getDrawable(this, resources, R.drawable.play_circle_outline);
				fabplayVideo.setImageDrawable(playIconVideo);
				fabplayVideo.setButtonSize(FloatingActionButton.SIZE_MINI);
				fabplayVideo.setColorNormal(colorNormal);
				fabplayVideo.setLabelText(resources.getString(R.string.view_video_play_video));
				fabplayVideo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!adSakti.showInterstitial()) {
							optionMenu.close(true);
							// Player setting 1 plays in the popup service; any other value opens
							// the VideoPlayer activity.
							switch (preference.getVideoPlayer()) {
								case 1:
									Intent videoPopup = new Intent(context, VideoPlayerServices.class);
									videoPopup.setAction(VideoPlayerServices.PLAY_VIDEO);
									videoPopup.putExtra("videoId", videoId);
									startService(videoPopup);
									break;
								default:
									Intent videoActivity = new Intent(context, VideoPlayer.class);
									videoActivity.putExtra("videoId", videoId);
									startActivity(videoActivity);
									overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
							}
						}
					}
				});
				optionMenu.addMenuButton(fabplayVideo);
				// Audio playback needs both the manifest's audio entry and features().
				if (hasAudio && preference.features()) {
					FloatingActionButton fabplay = new FloatingActionButton(this);
					Drawable playIcon = new Vector().getDrawable(this, resources, R.drawable.play);
					fabplay.setImageDrawable(playIcon);
					fabplay.setButtonSize(FloatingActionButton.SIZE_MINI);
					fabplay.setColorNormal(colorNormal);
					fabplay.setLabelText(resources.getString(R.string.view_video_play_audio));
					fabplay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!adSakti.showInterstitial()) {
								Intent audioPopup = new Intent(context, MusicPlayerServices.class);
								audioPopup.setAction(MusicPlayerServices.PLAY_VIDEO);
								audioPopup.putExtra("videoId", videoId);
								audioPopup.putExtra("showPopUp", true);
								startService(audioPopup);
							}
						}
					});
					optionMenu.addMenuButton(fabplay);
				}

				if (preference.features()) {
					FloatingActionButton fabdl = new FloatingActionButton(this);
					Drawable dlIcon = new Vector().getDrawable(this, resources, R.drawable.download_white);
					fabdl.setImageDrawable(dlIcon);
					fabdl.setButtonSize(FloatingActionButton.SIZE_MINI);
					fabdl.setColorNormal(colorNormal);
					fabdl.setLabelText(resources.getString(R.string.view_video_download));
					fabdl.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!adSakti.showInterstitial()) {
								optionMenu.close(true);
								// Opens the same MenuVideo as the share button with the same data,
								// differing only in the last argument.
								MenuVideo menuVideo = new MenuVideo(context, adSakti, shareUtils, videoId, thumbUrl, videoTitle, jdl, 0);
								menuVideo.show();
							}
						}
					});
					optionMenu.addMenuButton(fabdl);
				}

				// The menu opens at once, and the visit is written to history only when at least
				// one download entry exists.
				optionMenu.setVisibility(View.VISIBLE);
				optionMenu.open(true);
				historyDB.add(videoId, videoTitle, thumbUrl, artis);
				new RateMe(this);
			} else {
				// The message depends on features() and, when features are on, on tokenType()
				// being 0 or not.
				if (!preference.features()) {
					stringBuilder.append(resources.getString(R.string.dl_unavailable));
				} else {
					if (preference.tokenType() == 0) {
						stringBuilder.append(resources.getString(R.string.dl_unavailable_us));
					} else {
						stringBuilder.append(resources.getString(R.string.dl_unavailable_local));
					}
				}
			}
		} catch (JSONException e) {
			// Any text built before the exception is kept, and the same explanation as in the
			// empty case is appended.
			if (!preference.features()) {
				stringBuilder.append(resources.getString(R.string.dl_unavailable));
			} else {
				if (preference.tokenType() == 0) {
					stringBuilder.append(resources.getString(R.string.dl_unavailable_us));
				} else {
					stringBuilder.append(resources.getString(R.string.dl_unavailable_local));
				}
			}
		}
		// Without features() the availability text is built but never shown.
		if (preference.features()) {
			available.setVisibility(View.VISIBLE);
			available.setText(stringBuilder.toString());
		}
	}

	/**
	 * Adds the video to favorites unless it is already there and reports the outcome. The click
	 * listener stays in place after success, so a later tap reports that it exists.
	 */
	private void saveFavorite() {
		if (favoriteDB.exists(videoId)) {
			showInfo(resources.getString(R.string.view_video_add_fav_exists));
		} else {
			if (favoriteDB.add(videoId, videoTitle, thumbUrl, artis)) {
				showInfo(resources.getString(R.string.view_video_add_fav_success));
				add_favorite.setImageResource(R.drawable.favorited);
			} else {
				showInfo(resources.getString(R.string.view_video_add_fav_failed));
			}
		}
	}

	/**
	 * Adds the video to the chosen playlist unless it is already there. When the playlist has no
	 * thumbnail yet (null or empty), this video's thumbnail becomes its thumbnail.
	 */
	private void savePlaylist(int id) {
		if (playlistDB.exists(videoId, id)) {
			showInfo(resources.getString(R.string.view_video_exists_in_pls));
		} else {
			if (playlistDB.add(id, videoId, videoTitle, artis, thumbUrl)) {
				showInfo(resources.getString(R.string.view_video_pls_success));
				String thumb = mainPlayListDB.getThumb(id);
				if (thumb == null || thumb.isEmpty()) {
					mainPlayListDB.updateThumb(id, thumbUrl);
				}
			} else {
				showInfo(resources.getString(R.string.view_video_pls_failed));
			}
		}
	}

	/**
	 * Loads the thumbnail as a bitmap, caching it on disk, and passes it to setThumb when ready.
	 * Glide.with throws IllegalArgumentException for a destroyed activity, which is caught and
	 * logged.
	 */
	private void getThumb() {
		try {
			RequestOptions requestOptions = new RequestOptions().
				diskCacheStrategy(DiskCacheStrategy.ALL);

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
	 * Shows the thumbnail and a blurred copy behind it, opens the app bar, then colors the menu
	 * and system bars from the image's palette.
	 */
	private void setThumb(Bitmap bitmap) {
		final Bitmap blur = new BlurImage(this).blur(bitmap);

		thumb.setImageBitmap(bitmap);
		imagebg.setImageBitmap(blur);
		collapsingToolbarLayout.setTitleEnabled(true);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// For square or portrait images, after layout, the app bar is pre-scrolled by a third of
		// the screen height, e.g. 640 px on a 1920 px screen, so the tall image starts partly
		// collapsed.
		if (width <= height) {
			// Posting waits until the app bar has been laid out, so its layout params and behavior
			// exist.
			appbarLayout.post(new Runnable() {
				@Override
				public void run() {
					int offsetPx = metrics.heightPixels / 3;

					CoordinatorLayout.LayoutParams params =
							(CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams();
					AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
					if (behavior != null) {
						behavior.onNestedPreScroll(coordinatorLayout, appbarLayout, null, 0, offsetPx, new int[]{0, 0},
								0);
					}
				}
			});
		}

		appbarLayout.setExpanded(true, true);

		// The palette is computed asynchronously; when it is ready, muted is stored, and setData
		// also reads it if it runs later.
		Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
			@Override
			public void onGenerated(@NonNull Palette palette) {
				int defaultColor = ContextCompat.getColor(activity, android.R.color.black);
				// Black is used when the palette has no muted swatch.
				muted = palette.getMutedColor(defaultColor);
				optionMenu.setMenuButtonColorNormal(muted);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(muted);
					getWindow().setNavigationBarColor(muted);
				}

				// A blank title hides the text over the expanded image; the listener below
				// restores it once the bar collapses.
				collapsingToolbarLayout.setTitle(" ");
				appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
					// The scroll range is read on the first callback, after layout has fixed it.
					int scrollRange = -1;

					@Override
					public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
						if (scrollRange == -1) {
							scrollRange = appBarLayout.getTotalScrollRange();
						}
						// verticalOffset is negative while collapsing, e.g. a range of 500 with
						// offset -497 leaves 3, which counts as collapsed and shows the title with
						// the primary dark bars.
						if (scrollRange + verticalOffset < 5) {
							collapsingToolbarLayout.setTitle(videoTitle);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
								getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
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

	private void showInfo(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Up navigation gets the same ad gate as back, and the event is reported handled even when
	 * only the ad was shown.
	 */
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
