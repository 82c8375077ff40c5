/*
 * Tests the toolbar search box and the Search screen against a server whose answers the tests also
 * fetch through get, so expectations come from the same data the app receives. searchView waits
 * for the toolbar menu, expands its search item and hands back the SearchView. rows reads what the
 * suggestion list currently shows. assertSearch takes the next started activity off the
 * application's queue, so each call expects exactly one new start since the previous check.
 * openSearch waits until the pager has an adapter, and tab selects a tab before reaching into that
 * page's list.
 */
package com.belvotia.sakti;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.belvotia.sakti.activity.Favorite;
import com.belvotia.sakti.activity.Search;
import com.belvotia.sakti.activity.ViewArtist;
import com.belvotia.sakti.activity.ViewPlaylist;
import com.belvotia.sakti.activity.ViewVideo;
import com.belvotia.sakti.adapter.AdapterPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends SaktiTest {

    @Test
    public void searchBoxShowsSuggestionsThenHistoryAndOpensSearch() throws Exception {
        // Favorite only serves as a screen whose toolbar carries the search box.
        final SearchView searchView = searchView(open(Favorite.class, intent(Favorite.class)));
        // From 3 characters on, the rows are the suggest service's answer
        JSONArray answer = new JSONArray(get("/complete/search?q=Nov")).getJSONArray(1);
        // Element 1 of the suggest answer is an array of arrays, and the first string of each
        // inner array becomes a row, so [["x",…],["y",…]] gives [x, y].
        final List<String> expected = new ArrayList<>();
        for (int i = 0; i < answer.length(); i++) {
            expected.add(answer.getJSONArray(i).getString(0));
        }
        // false only sets the text without submitting, so the suggestions refresh but nothing
        // starts.
        searchView.setQuery("Nov", false);
        // Suggestions arrive asynchronously, so the test polls until the cursor rows equal the
        // expected list.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(searchView).equals(expected);
            }
        });

        // Choosing a suggestion or submitting opens Search and stores the query, newest first
        ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text))
                .getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Clicking position 0 submits the first suggestion as the query.
        assertSearch(expected.get(0));
        // true submits the typed text directly.
        searchView.setQuery("Kito", true);
        assertSearch("Kito");
        // Below 3 characters the history shows
        searchView.setQuery("No", false);
        // History is newest first: Kito was submitted after the suggestion, so it comes first.
        assertEquals(Arrays.asList("Kito", expected.get(0)), rows(searchView));
    }

    @Test
    public void submitCountsCharactersWithoutSpaces() throws Exception {
        final SearchView searchView = searchView(open(Favorite.class, intent(Favorite.class)));
        // "a b" has only two characters besides the space, below the three-character minimum, so
        // no activity starts.
        searchView.setQuery("a b", true);
        assertNull(shadowOf(app).getNextStartedActivity());
        // "a b c" counts three characters, so it is accepted and keeps its spaces in the query.
        searchView.setQuery("a b c", true);
        assertSearch("a b c");
        searchView.setQuery("a", false);
        // Only the accepted query entered the history, so the refused "a b" is absent.
        assertEquals(Arrays.asList("a b c"), rows(searchView));
    }

    @Test
    public void searchFillsTheThreeTabsAndRowsOpenTheirPages() throws Exception {
        Search search = openSearch("harbor");
        JSONObject expected = new JSONObject(get("/search?q=harbor"));
        // These arrays run in parallel by tab position (0 videos, 1 playlists, 2 artists), giving
        // each tab's row title field, the extra's key and the field sent in it. For tab 0, the
        // first video's isrc goes out as videoId to ViewVideo.
        String[] keys = {"videos", "playlists", "artists"};
        String[] names = {"title", "title", "name"};
        String[] extras = {"videoId", "playlists", "id"};
        String[] ids = {"isrc", "playlistId", "urlSafeName"};
        Class<?>[] pages = {ViewVideo.class, ViewPlaylist.class, ViewArtist.class};
        for (int i = 0; i < 3; i++) {
            JSONArray items = expected.getJSONArray(keys[i]);
            RecyclerView list = tab(search, i);
            // getChildCount counts only attached rows, so this holds while every result fits on
            // screen.
            assertEquals(items.length(), list.getChildCount());
            for (int j = 0; j < items.length(); j++) {
                assertEquals(items.getJSONObject(j).getString(names[i]),
                        ((TextView) list.getChildAt(j).findViewById(R.id.title)).getText().toString());
            }
            // Only the first row of each tab is clicked.
            list.getChildAt(0).findViewById(R.id.content).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(pages[i].getName(), started.getComponent().getClassName());
            assertEquals(items.getJSONObject(0).getString(ids[i]), started.getStringExtra(extras[i]));
        }

        // A new search from the search screen replaces it
        searchView(search).setQuery("Kito", true);
        assertSearch("Kito");
        // The old search screen finishes rather than staying under the new one.
        assertTrue(search.isFinishing());
    }

    @Test
    public void aTabWithoutResultsSaysNothingFound() throws Exception {
        Search search = openSearch("Kito");
        // The check confirms that the server really has no playlists for this query, so tab 1 is
        // the empty case.
        assertEquals(0, new JSONObject(get("/search?q=Kito")).getJSONArray("playlists").length());
        RecyclerView list = tab(search, 1);
        assertEquals(View.GONE, list.getVisibility());
        // The hidden list's parent shows only the no_data message.
        assertEquals(app.getString(R.string.no_data) + "\n", texts((View) list.getParent()));
    }

    private Search openSearch(String query) throws Exception {
        // The results load before the pager receives its adapter, so the adapter's presence marks
        // the end of loading.
        Search search = open(Search.class, intent(Search.class).putExtra("query", query));
        final ViewPager pager = (ViewPager) search.findViewById(R.id.viewPager);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter() != null;
            }
        });
        return search;
    }

    private RecyclerView tab(Search search, int position) {
        ((TabLayout) search.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Idling the main looper lets the tab selection reach the pager and create the page's view
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) search.findViewById(R.id.viewPager);
        return (RecyclerView) ((AdapterPage) pager.getAdapter()).getItem(position).getView().findViewById(R.id.recyclerView);
    }

    private SearchView searchView(Activity screen) throws Exception {
        final Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The toolbar menu can appear after the activity starts, so the item is polled
                // for.
                return toolbar.getMenu().findItem(R.id.search) != null;
            }
        });
        // Expanding the action view is what shows the SearchView and makes its suggestion adapter
        // usable.
        toolbar.getMenu().findItem(R.id.search).expandActionView();
        return (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
    }

    private static List<String> rows(SearchView searchView) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
        // A null cursor yields an empty list, so a polling caller keeps waiting rather than
        // failing.
        for (int i = 0; cursor != null && i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            // Column 1 holds the row's shown text.
            rows.add(cursor.getString(1));
        }
        return rows;
    }

    private void assertSearch(String query) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Search.class.getName(), started.getComponent().getClassName());
        assertEquals(query, started.getStringExtra("query"));
    }
}
