/*
 * Shows a list of search results parsed from a JSON array string passed in the fragment arguments,
 * and picks the adapter by the "type" argument. onCreateView reads "json" and "type", then one of
 * three parallel fill methods parses the array. Each keeps only the objects that carry that type's
 * key field, and hands them with that key to the matching adapter along with the shared AdSakti.
 * setAdSakti must be called before the view is created; without it the fragment fills nothing and
 * starts SplashScreen instead. A parse failure hides the list and shows the error view with its
 * no-data text.
 */
package com.belvotia.sakti.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvotia.sakti.R;
import com.belvotia.sakti.activity.SplashScreen;
import com.belvotia.sakti.adapter.AdapterSearchArtist;
import com.belvotia.sakti.adapter.AdapterSearchPlaylist;
import com.belvotia.sakti.adapter.AdapterSearchVideo;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.utils.JUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearch extends Fragment {

    private RecyclerView recyclerView;
    private View errorView;
    private JUtils jUtils;
    /**
     * Raw argument string, read once in onCreateView and then parsed by whichever fill method the
     * type selects.
     */
    private String json;

    /**
     * Injected by setAdSakti and passed into every adapter; null here means the host never
     * supplied it.
     */
    private AdSakti adSakti;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        Resources resources = getResources();

        jUtils = new JUtils();

        recyclerView = view.findViewById(R.id.recyclerView);
        errorView = view.findViewById(R.id.error);
        TextView error_info = errorView.findViewById(R.id.error_info);
        // The no-data message is set up front, but the error view only becomes visible when a fill
        // method fails.
        error_info.setText(resources.getString(R.string.no_data));

        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        Bundle bundle = getArguments();
        json = bundle.getString("json");
        // Defaults to "" so the switch never gets a null; an unknown or missing type matches no
        // case, which leaves the list with no adapter and the error view hidden.
        String type = bundle.getString("type", "");

        if (adSakti != null) {
            // fill the list according to the search result type
            switch (type) {
                case "video":
                    setVideo();
                    break;
                case "playlist":
                    setPlayList();
                    break;
                case "artist":
                    setArtists();
                    break;
            }
        } else {
            Intent intent = new Intent(getActivity(), SplashScreen.class);
            startActivity(intent);
        }

        return view;
    }

    private void setVideo() {
        boolean error = true;
        JSONObject jdata;
        try {
            // An empty string shows the error view. "[]" gives an empty list, not the error view.
            // error is cleared before parsing and set again by a JSONException, which shows the
            // error view.
            if (!json.isEmpty()) {
                error = false;
                AdapterSearchVideo adapter = new AdapterSearchVideo(getActivity(), adSakti);
                JSONArray jarr = new JSONArray(json);
                for (int i = 0; i < jarr.length(); i++) {
                    jdata = jarr.getJSONObject(i);
                    // Objects without "isrc" are dropped silently; e.g. three objects where one
                    // lacks "isrc" give a two-row list. A non-object element throws JSONException,
                    // and the whole list is abandoned.
                    if (jUtils.has(jdata, "isrc")) {
                        String isrc = jdata.getString("isrc");
                        adapter.add(jdata, isrc);
                    }
                }
                // The adapter is attached only after every element parsed, so a failure part-way
                // leaves no partial list on screen.
                recyclerView.setAdapter(adapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = true;
        }

        if (error) {
            recyclerView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void setPlayList() {
        boolean error = true;
        JSONObject jdata;
        try {
            if (!json.isEmpty()) {
                error = false;
                AdapterSearchPlaylist adapter = new AdapterSearchPlaylist(getActivity(), adSakti);
                JSONArray jarr = new JSONArray(json);
                for (int i = 0; i < jarr.length(); i++) {
                    jdata = jarr.getJSONObject(i);
                    // Same filtering as setVideo, but keyed on "playlistId", which the adapter
                    // receives as the row id.
                    if (jUtils.has(jdata, "playlistId")) {
                        String id = jdata.getString("playlistId");
                        adapter.add(jdata, id);
                    }
                }
                recyclerView.setAdapter(adapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = true;
        }

        if (error) {
            recyclerView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void setArtists() {
        boolean error = true;
        JSONObject jdata;
        try {
            if (!json.isEmpty()) {
                error = false;
                AdapterSearchArtist adapter = new AdapterSearchArtist(getActivity(), adSakti);
                JSONArray jarr = new JSONArray(json);
                for (int i = 0; i < jarr.length(); i++) {
                    jdata = jarr.getJSONObject(i);
                    // Keyed on "urlSafeName"; the adapter gets that value as the artist
                    // identifier.
                    if (jUtils.has(jdata, "urlSafeName")) {
                        String artist = jdata.getString("urlSafeName");
                        adapter.add(jdata, artist);
                    }
                }
                recyclerView.setAdapter(adapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = true;
        }

        if (error) {
            recyclerView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run before the fragment's view is created, since onCreateView checks the field only
     * once.
     */
    public void setAdSakti(AdSakti adSakti) {
        this.adSakti = adSakti;
    }

}
