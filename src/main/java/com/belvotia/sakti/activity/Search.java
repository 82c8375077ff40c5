/*
 * Runs one search for the query passed in the intent and shows the results in tabs for videos,
 * playlists and artists. When online, onCreate titles the toolbar with the query and calls
 * getSearch. getSearch sends the request with a bearer token from Preference and stores each
 * non-empty result array as JSON text in jVideos, jPlaylists or jArtists. setTab then builds one
 * FragmentSearch per tab name, hands each one its JSON and the shared adSakti, and links the
 * TabLayout and ViewPager both ways. setTab runs after both success and failure, so the tabs
 * appear even when there are no results.
 */
package com.belvotia.sakti.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterPage;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.fragment.FragmentSearch;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.Loading;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.TabUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Search extends ActivityHeader {

    private JUtils jUtils;
    private Loading loading;
    private NetUtils netUtils;
    private Preference preference;
    private Resources resources;
    private TabLayout tabLayout;
    private TabUtil tabUtil;
    private ViewPager viewPager;

    private String query;
    /**
     * Each of these holds one result array as JSON text; the empty string is what a tab receives
     * when its section is missing, empty or never parsed.
     */
    private String jArtists = "";
    private String jPlaylists = "";
    private String jVideos = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        resources = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        netUtils = new NetUtils(this);
        tabUtil = new TabUtil(this);
        preference = new Preference(this);
        jUtils = new JUtils();
        ImageView progressBar = (ImageView) findViewById(R.id.progressBar);
        loading = new Loading(progressBar);

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // Called before the network check, so it happens on the offline path as well.
        setIsSearch();

        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
            // The query is read only on the online path, and getSearch relies on it being set
            // before it runs.
            query = getIntent().getStringExtra("query");
            toolbar.setTitle(resources.getString(R.string.search_title_update, query));

            getSearch();
        }
    }

    private void getSearch() {
        loading.show();
        // encode the query so characters like '&' or '#' stay part of the search term
        String encodedQuery = query;
        // A null query skips encoding, and if encoding throws, the unencoded text is kept.
        // Example: rock & roll becomes rock+%26+roll.
        if (encodedQuery != null) {
            try {
                encodedQuery = URLEncoder.encode(encodedQuery, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String url = "https://quest.vevo.com/search?q=" + encodedQuery;

        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        // The bearer token is read from preference.legacyToken() on every search; the other
        // entries come from netUtils.params() as for other requests.
        params.put("authorization", "Bearer " + preference.legacyToken());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit("https://quest.vevo.com", httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.get(url);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                try {
                    String data = netUtils.getBody(response);
                    if (data != null) {
                        // A JSONException stops parsing where it happens: sections read before it
                        // keep their text, later ones stay empty, and setTab still runs after the
                        // catch.
                        JSONObject json = new JSONObject(data);

                        // Each section is copied only when it is present and non-empty. For
                        // example, a reply with one video and "artists":[] sets jVideos and leaves
                        // jArtists and jPlaylists as empty strings.
                        if (jUtils.has(json, "artists")) {
                            JSONArray jarr = json.getJSONArray("artists");
                            if (jarr.length() > 0) {
                                jArtists = jarr.toString();
                            }
                        }
                        if (jUtils.has(json, "playlists")) {
                            JSONArray jarr = json.getJSONArray("playlists");
                            if (jarr.length() > 0) {
                                jPlaylists = jarr.toString();
                            }
                        }
                        if (jUtils.has(json, "videos")) {
                            JSONArray jarr = json.getJSONArray("videos");
                            if (jarr.length() > 0) {
                                jVideos = jarr.toString();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Called after the try block, so a malformed reply still produces the tabs.
                setTab();
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
                // After a failure all three strings are still empty, so every tab receives empty
                // JSON.
                setTab();
            }
        });
    }

    private void setTab() {
        ArrayList<Fragment> listFragment = new ArrayList<>();
        // The tab names come from R.array.search_tab. Position 0 gets the videos, 1 the playlists
        // and 2 the artists, so the array must list them in that order, and any fourth entry would
        // get only its type and no json.
        String[] tabs = resources.getStringArray(R.array.search_tab);
        for (int i = 0; i < tabs.length; i++) {
            Bundle bundle = new Bundle();
            switch (i) {
                case 0:
                    bundle.putString("json", jVideos);
                    break;
                case 1:
                    bundle.putString("json", jPlaylists);
                    break;
                case 2:
                    bundle.putString("json", jArtists);
                    break;
            }
            bundle.putString("type", tabs[i]);
            FragmentSearch fragmentSearch = new FragmentSearch();
            fragmentSearch.setArguments(bundle);
            fragmentSearch.setAdSakti(adSakti);
            listFragment.add(fragmentSearch);
            // The label is the entry with its first letter uppercased, so videos becomes Videos,
            // while the fragment receives the unchanged entry as its type.
            tabLayout.addTab(tabLayout.newTab().setText(StringUtils.capitalize(tabs[i])));
        }

        tabUtil.fixed(tabLayout);

        AdapterPage adapterPage = new AdapterPage(getSupportFragmentManager(), listFragment);
        viewPager.setAdapter(adapterPage);
        // Swipes update the selected tab through this listener, and the tab listener below moves
        // the pager on taps, which keeps the two in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Shared by Up and back, so both close the screen with the same left slide.
     */
    private void goToMainPage() {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // When showInterstitial returns true the screen stays open for this press; true is
                // returned in both cases, so the superclass never handles Up.
                if (!adSakti.showInterstitial()) {
                    goToMainPage();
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
            goToMainPage();
        }
    }
}
