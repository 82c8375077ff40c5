/*
 * Builds the home screen: a navigation drawer whose entries depend on a stored feature flag and,
 * when online, up to four card sections filled from a remote home-page JSON feed. onCreate wires
 * the views, layout managers and drawer, then calls getFeature. getFeature sends an authorised
 * POST through Retrofit, and its callback maps each container's serviceName to one card's
 * RecyclerView and adapter. The fields hold the views and helpers that this asynchronous callback
 * still needs after onCreate returns. Offline, only a dialog appears and nothing is fetched, and
 * Back toggles the drawer instead of leaving.
 */
package com.belvotia.sakti.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterFeatures;
import com.belvotia.sakti.adapter.AdapterGenre;
import com.belvotia.sakti.database.DownloadDB;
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

public class MainPage extends ActivityHeader {

    /**
     * Kept because inside the anonymous listeners and callbacks `this` refers to the listener, not
     * the activity.
     */
    private Context context;
    private Resources resources;
    private Preference preference;
    private VevoUtils vevoUtils;
    /**
     * Used only by the drawer's exit entry, where downloadDB.stopList() runs before exit().
     */
    private DownloadDB downloadDB;

    private Loading loading;
    private NetUtils netUtils;
    private JUtils jUtils;

    /**
     * A field rather than a local because both the navigation listener and onBackPressed open or
     * close it.
     */
    private DrawerLayout drawerLayout;

    /**
     * The response callback only ever makes these cards and lists visible and never hides them
     * again.
     */
    private CardView cardViewTopVideos;
    private CardView cardViewTopPlaylist;
    private CardView cardViewArtists;
    private CardView cardViewGenre;

    private RecyclerView recyclerViewTopVideos;
    private RecyclerView recyclerViewTopPlaylist;
    private RecyclerView recyclerViewArtists;
    private RecyclerView recyclerViewGenre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_page);

        context = this;
        resources = getResources();
        netUtils = new NetUtils(this);
        preference = new Preference(this);
        vevoUtils = new VevoUtils(this);
        downloadDB = new DownloadDB(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        LinearLayout adview = (LinearLayout) findViewById(R.id.adview);
        drawerLayout =(DrawerLayout) findViewById(R.id.drawerLayout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);

        // The progress indicator is an ImageView handed to Loading, which getFeature shows before
        // the request and hides on both response and failure.
        ImageView progressBar = (ImageView) findViewById(R.id.progressBar);
        loading = new Loading(progressBar);

        cardViewTopVideos = (CardView) findViewById(R.id.cardViewTopVideos);
        recyclerViewTopVideos = (RecyclerView) findViewById(R.id.recyclerViewTopVideos);
        // The three top sections each scroll horizontally in a single row.
        LinearLayoutManager linearTopVideos = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewTopVideos.setLayoutManager(linearTopVideos);

        cardViewTopPlaylist = (CardView) findViewById(R.id.cardViewTopPlaylist);
        recyclerViewTopPlaylist = (RecyclerView) findViewById(R.id.recyclerViewTopPlaylist);
        LinearLayoutManager linearTopPlaylist = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewTopPlaylist.setLayoutManager(linearTopPlaylist);

        cardViewArtists = (CardView) findViewById(R.id.cardViewArtists);
        recyclerViewArtists = (RecyclerView) findViewById(R.id.recyclerViewArtists);
        LinearLayoutManager linearArtists = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewArtists.setLayoutManager(linearArtists);

        cardViewGenre = (CardView) findViewById(R.id.cardViewGenre);
        recyclerViewGenre = (RecyclerView) findViewById(R.id.recyclerViewGenre);
        // Genres use two vertical columns, and nested scrolling is turned off for this grid only,
        // unlike the three horizontal rows.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerViewGenre.setLayoutManager(staggeredGridLayoutManager);
        recyclerViewGenre.setNestedScrollingEnabled(false);

        // Read once and captured as final because the navigation listener later uses it to pick
        // its id-to-screen table, which must match the title and icon arrays chosen below.
        final boolean hasFeature = preference.features();

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // Created before the online check, although only the response callback uses it.
        jUtils = new JUtils();

        if (!netUtils.isOnline()) {
            dialogOffline.show();
        }
        else {
            adSakti.smartBanner(adview);
            adSakti.getInterstitial();

            Menu menu = navigationView.getMenu();

            String[] menu_title_features = resources.getStringArray(R.array.menu_title_features);
            TypedArray menu_icon_features = resources.obtainTypedArray(R.array.menu_icon_features);

            // The feature pair of arrays is used when the flag is set, otherwise the plain pair;
            // titles and icons must list entries in the same order, since index i gives each item
            // both its id and its position.
            String[] menu_title = hasFeature ? menu_title_features : resources.getStringArray(R.array.menu_title);
            TypedArray menu_icon = hasFeature ? menu_icon_features : resources.obtainTypedArray(R.array.menu_icon);

            for (int i = 0; i < menu_title.length; i++) {
                // Each item's id equals its array index, which is what the switch statements test,
                // so reordering an array without changing the matching switch would open the wrong
                // screen. getResourceId(i, -1) yields -1 when no icon entry exists at that index.
                menu.add(Menu.NONE, i, i, menu_title[i]).setIcon(menu_icon.getResourceId(i, -1));
            }

            // menu_icon_features is obtained in every case: with the flag set it is the same
            // object as menu_icon and is recycled here once, otherwise it goes unused and is
            // recycled on the next line, so it is never recycled twice.
            menu_icon.recycle();
            if (!hasFeature) {
                menu_icon_features.recycle();
            }

            // The overridden callbacks only call super, so this behaves like a plain
            // ActionBarDrawerToggle.
            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };

            // The toggle icon follows the drawer as it opens and closes, from its current state.
            drawerLayout.addDrawerListener(actionBarDrawerToggle);
            actionBarDrawerToggle.syncState();

            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // Stays null for entries that do not open a screen, such as the home and exit
                    // entries, so the start step below is skipped for them.
                    Intent intent =  null;

                    // The feature table handles ids 0 to 8 and the plain table ids 0 to 4, with
                    // the plain one lacking Download, AddUrl, Setting and Promote; any other id
                    // leaves intent null.
                    if (hasFeature) {
                        switch (item.getItemId()) {
                            case 0:
                                intent = new Intent(context, Download.class);
                                break;
                            case 1:
                                intent = new Intent(context, MainPlaylist.class);
                                break;
                            case 2:
                                intent = new Intent(context, AddUrl.class);
                                break;
                            case 3:
                                intent = new Intent(context, Favorite.class);
                                break;
                            case 4:
                                intent = new Intent(context, History.class);
                                break;
                            case 5:
                                intent = new Intent(context, Setting.class);
                                break;
                            case 6:
                                intent = new Intent(context, Promote.class);
                                break;
                            // Sends the user to the device home screen with an ACTION_MAIN and
                            // CATEGORY_HOME intent, leaving this activity in place rather than
                            // finishing it.
                            case 7: {
                                drawerLayout.closeDrawers();

                                Intent setIntent = new Intent(Intent.ACTION_MAIN);
                                setIntent.addCategory(Intent.CATEGORY_HOME);
                                startActivity(setIntent);
                            }
                            break;
                            case 8:
                                // Exits only when no interstitial is shown; if an ad appears,
                                // downloads are not stopped and the app stays open.
                                if (!adSakti.showInterstitial()) {
                                    downloadDB.stopList();
                                    exit();
                                }
                                break;
                        }
                    }
                    else {
                        switch (item.getItemId()) {
                            case 0:
                                intent = new Intent(context, MainPlaylist.class);
                                break;
                            case 1:
                                intent = new Intent(context, Favorite.class);
                                break;
                            case 2:
                                intent = new Intent(context, History.class);
                                break;
                            case 3: {
                                drawerLayout.closeDrawers();

                                Intent setIntent = new Intent(Intent.ACTION_MAIN);
                                setIntent.addCategory(Intent.CATEGORY_HOME);
                                startActivity(setIntent);
                            }
                            break;
                            case 4:
                                if (!adSakti.showInterstitial()) {
                                    downloadDB.stopList();
                                    exit();
                                }
                                break;
                        }
                    }

                    // Because of the short-circuit, the interstitial is tried only when a screen
                    // was chosen, and if an ad shows, that screen is not opened at all.
                    if (intent != null && !adSakti.showInterstitial()) {
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }

                    // Runs for every entry, including after exit() or after going to the home
                    // screen.
                    drawerLayout.closeDrawers();
                    return true;
                }
            });

            getFeature();
        }
    }

    /**
     * Called once, from onCreate's online branch. The request is queued asynchronously, so the
     * callbacks run later and must rely on fields rather than onCreate's locals.
     */
    private void getFeature() {
        loading.show();

        String url = "https://veil.vevoprd.com/graphql?query=%7B%0A%20%20homePage%20%7B%0A%20%20%20__typename%0A%20%20%20generatedDate%0A%20%20%20containers(time_zone%3A%20%22America/New_York%22)%20%7B%0A%20%20%20%20%20__typename%0A%20%20%20%20%20title%0A%20%20%20%20%20render%0A%20%20%20%20%20target%0A%20%20%20%20%20serviceName%0A%20%20%20%20%20items%20%7B%0A%20%20%20%20%20%20%20__typename%0A%20%20%20%20%20%20%20title%0A%20%20%20%20%20%20%20description%0A%20%20%20%20%20%20%20thumbnail%0A%20%20%20%20%20%20%20target%0A%20%20%20%20%20%20%20type%0A%20%20%20%20%20%7D%0A%20%20%20%7D%0A%20%20%7D%0A%7D";
        // The body is an empty JSON object, and the query itself is carried in the URL.
        String data = "{}";

        // Starts from the map that netUtils.params() returns and adds the user agent and a bearer
        // token from preference.legacyToken(). The map is then handed to a NetInterceptor that is
        // added to the client builder.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("authorization", "Bearer " + preference.legacyToken());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        // A new client and Retrofit instance are built on every call to getFeature.
        Retrofit retrofit = netUtils.retrofit("https://veil.vevoprd.com", httpClient);

        NetInterface netInterface = retrofit.create(NetInterface.class);

        Call<String> call = netInterface.postJson(url, data);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                // Starts true and is cleared only once a non-empty containers array is found; a
                // null body, a missing key or an early JSONException all end in the error toast.
                boolean error = true;

                try {
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "data")) {
                            JSONObject data = json.getJSONObject("data");

                            if (jUtils.has(data, "homePage")) {
                                JSONObject homePage = data.getJSONObject("homePage");

                                if (jUtils.has(homePage, "containers")) {
                                    JSONArray containers = homePage.getJSONArray("containers");

                                    // At least one element counts as success, even if no container
                                    // matches a known serviceName and no adapter gets attached.
                                    if (containers.length() > 0) {
                                        error = false;

                                        for (int i = 0; i < containers.length(); i++) {
                                            JSONObject jobj = containers.getJSONObject(i);

                                            // Containers missing either key are skipped without
                                            // any message.
                                            if (jUtils.has(jobj, "serviceName") && jUtils.has(jobj, "items")) {
                                                JSONArray items = jobj.getJSONArray("items");
                                                String serviceName = jobj.getString("serviceName");

                                                // Built for every valid container, including the
                                                // genres container and containers with unknown
                                                // names, but attached only when serviceName matches
                                                // one of the three row sections.
                                                AdapterFeatures adapter = new AdapterFeatures(context, items, adSakti);

                                                // Matching is exact and case-sensitive: "top-videos"
                                                // fills the first row, while "Top-Videos" fills
                                                // nothing. If two containers share a name, the later
                                                // adapter replaces the earlier one.
                                                if (StringUtils.equals(serviceName, "top-videos")) {
                                                    cardViewTopVideos.setVisibility(View.VISIBLE);
                                                    recyclerViewTopVideos.setVisibility(View.VISIBLE);
                                                    recyclerViewTopVideos.setAdapter(adapter);
                                                }

                                                if (StringUtils.equals(serviceName, "playlists")) {
                                                    cardViewTopPlaylist.setVisibility(View.VISIBLE);
                                                    recyclerViewTopPlaylist.setVisibility(View.VISIBLE);
                                                    recyclerViewTopPlaylist.setAdapter(adapter);
                                                }

                                                if (StringUtils.equals(serviceName, "trending-artists")) {
                                                    cardViewArtists.setVisibility(View.VISIBLE);
                                                    recyclerViewArtists.setVisibility(View.VISIBLE);
                                                    recyclerViewArtists.setAdapter(adapter);
                                                }

                                                // Genres get their own adapter type for the
                                                // two-column grid.
                                                if (StringUtils.equals(serviceName, "genres-page")) {
                                                    AdapterGenre adapterGenre = new AdapterGenre(context, items, adSakti);

                                                    cardViewGenre.setVisibility(View.VISIBLE);
                                                    recyclerViewGenre.setVisibility(View.VISIBLE);
                                                    recyclerViewGenre.setAdapter(adapterGenre);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                // A response without a "homePage" key triggers a token refresh. The
                                // error toast still shows, and the request is not retried here.
                                vevoUtils.updateToken();
                            }
                        }
                        else {
                            // So does one without "data", such as an error reply to a stale token.
                            vevoUtils.updateToken();
                        }
                    }
                }
                catch (JSONException e) {
                    // A JSONException thrown while walking the containers, after error was
                    // cleared, suppresses the toast; one thrown earlier still leads to it.
                    e.printStackTrace();
                }

                if (error) {
                    showInfo(resources.getString(R.string.default_error));
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A transport failure hides the indicator and shows the same generic error, with
                // no token refresh or retry.
                loading.hide();
                showInfo(resources.getString(R.string.default_error));
            }
        });
    }

    /**
     * A long toast tied to the activity; used only for the generic error text.
     */
    private void showInfo(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves this screen: it closes the drawer if it is open and opens it
        // otherwise, so leaving goes through the drawer's home or exit entries.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawers();
        else
            drawerLayout.openDrawer(GravityCompat.START);
    }

}
