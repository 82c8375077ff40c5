/*
 * Base activity that the app's screens extend: it builds the ad, network and search-history
 * helpers in onCreate, adds a toolbar search box with live suggestions, passes resume, pause and
 * destroy on to the ad helper, and offers a full app exit. Typing three or more characters fetches
 * suggestions over the network and swaps them into the adapter's cursor, while shorter text shows
 * the stored history cursor. Submitting a query or picking a suggestion records the query and
 * opens Search. setDark and setIsSearch must be called before the options menu is built, because
 * the menu code reads isDark once and goToSearch reads isSearch.
 */
package com.belvotia.sakti.activity;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.SuggestionAdapter;
import com.belvotia.sakti.database.SearchQuery;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetInterface;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ActivityHeader extends AppCompatActivity {

    static {
        // Runs in the static initializer, so vector drawables from resources are enabled before
        // any subclass inflates its views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Public so that subclasses and the adapters they create share one ad helper; it stays null
     * until onCreate has run.
     */
    public AdSakti adSakti;
    private NetUtils netUtils;
    private SearchQuery searchQuery;
    private SearchView searchView;
    /**
     * Screen width taken once in onCreate and reused to size the suggestion drop-down.
     */
    private int widthPixels;
    /**
     * When true, goToSearch finishes this activity after launching Search, so a new search
     * replaces the current screen instead of stacking on it.
     */
    private boolean isSearch = false;
    /**
     * Read only while the options menu is built, so setting it afterwards does not restyle a menu
     * that already exists.
     */
    private boolean isDark = false;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so that intents built inside anonymous listeners can use the activity, where this
        // would refer to the listener.
        context = this;
        adSakti = new AdSakti(this);
        netUtils = new NetUtils(this);
        searchQuery = new SearchQuery(this);
        widthPixels = getResources().getDisplayMetrics().widthPixels;
    }

    public void setIsSearch() {
        isSearch = true;
    }

    public void setDark() {
        isDark = true;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_toolbar, menu);

        //initializing objects
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        //get the searchView and set the searchable configuration
        final MenuItem menuItem = menu.findItem(R.id.search);

        searchView = (SearchView) menuItem.getActionView();

        if (searchManager != null) {
            // Links the search view to the searchable configuration of this component; this is
            // skipped if the search service is unavailable.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        }
        // The adapter starts with a null cursor. Cursors arrive later through swapCursor, either
        // the history cursor or one built from a network response, and TEXT_1 is mapped to the
        // title view.
        SuggestionAdapter suggestionAdapter = new SuggestionAdapter(
                this,
                R.layout.adapter_suggestion,
                null,
                // Columns from the Cursor to be displayed.
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1},
                // IDs of Views to which the Columns will be mapped.
                new int[]{R.id.title},
                1,
                isDark
        );
        searchView.setSuggestionsAdapter(suggestionAdapter);

        // The search view's inner text field is looked up by its id so its drop-down can be
        // styled; it may be absent, so every use is guarded.
        final SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        final int color;
        if (isDark) {
            // ARGB colours with alpha 0xdd (221 of 255, about 87% opaque): a light background for
            // the dark theme and a dark grey for the light one.
            color = 0xddffffff;
        } else {
            color = 0xdd424242;
        }
        if (theTextArea != null) {
            theTextArea.setDropDownBackgroundDrawable(new ColorDrawable(color));
            // A threshold of 0 lets the drop-down open with an empty or very short query, so
            // history appears before the user types.
            theTextArea.setThreshold(0);
            final View container = searchView.findViewById(theTextArea.getDropDownAnchor());
            if (container != null) {
                // Keep the suggestion drop-down as wide as the screen
                container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                        // The width is applied again on every layout change of the anchor, because
                        // the drop-down otherwise takes the anchor's width.
                        theTextArea.setDropDownWidth(widthPixels);
                    }
                });
            }
        }

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                final String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                cursor.close();
                // Collapses the search box before leaving for the results screen.
                menuItem.collapseActionView();
                goToSearch(query);
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Clicking and selecting with the keyboard share one path.
                return onSuggestionSelect(position);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Spaces are removed only for the length check, and the original text is passed
                // on. "a b" becomes "ab" (length 2) and is ignored, while "ab c" becomes "abc"
                // (length 3) and is searched. Returning true in both cases stops SearchView from
                // running its own search intent.
                final String checkQuery = query.replace(" ", "");
                if (checkQuery.length() > 2) {
                    menuItem.collapseActionView();
                    goToSearch(query);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Unlike the submit check, this threshold counts spaces, so "a b" (three
                // characters) already fetches remote suggestions.
                if (newText.length() >= 3) {
                    searchSuggestion(newText);
                } else {
                    MatrixCursor suggestionCursor = searchQuery.matrixCursor();
                    searchView.getSuggestionsAdapter().swapCursor(suggestionCursor);
                }
                return true;
            }

        });

        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Method to go to search
     *
     * @param query query
     */
    private void goToSearch(String query) {
        // The query is stored before navigation so it appears in later history suggestions.
        searchQuery.add(query);
        Intent intentSearch = new Intent(context, Search.class);
        intentSearch.putExtra("query", query);
        startActivity(intentSearch);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        if (isSearch) {
            finish();
        }
    }

    /**
     * Method to get the search suggest
     *
     * @param query query
     */
    private void searchSuggestion(final String query) {

        // Uri.encode percent-encodes the query so that spaces and reserved characters stay inside
        // the q parameter. The full URL is passed to the call, and the base URL below only
        // satisfies Retrofit.
        final String apiUrl = "http://suggestqueries.google.com/complete/search?hl=en&ds=yt&client=youtube&hjson=t&cp=1&format=5&alt=json&q=" + Uri.encode(query);

        // A new client and Retrofit instance are built for each change of three or more
        // characters; the interceptor adds the shared headers plus a User-Agent.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));

        Retrofit retrofit = netUtils.retrofit("http://suggestqueries.google.com", httpClient);

        final NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.googleapis(apiUrl);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                try {
                    // A usable response is a three-element array whose element 1 lists [text, …]
                    // pairs, and only pairs of exactly two items add a row. For example
                    // ["ab",[["ab one",0],["ab two",0]],{}] gives rows (0,"ab one","default") and
                    // (1,"ab two","default"). Because _id is the source index, skipped entries
                    // leave gaps.
                    final MatrixCursor cursor = new MatrixCursor(columnNames);

                    final String body = netUtils.getBody(response);
                    if (body != null && !body.isEmpty()) {
                        final JSONArray jarr = new JSONArray(body);
                        if (jarr.length() == 3) {
                            final JSONArray jarrq = jarr.getJSONArray(1);
                            if (jarrq.length() > 0) {
                                for (int i = 0; i < jarrq.length(); i++) {
                                    final JSONArray jsonA = jarrq.getJSONArray(i);
                                    if (jsonA.length() == 2) {
                                        final String qr = jsonA.getString(0);
                                        final Object[] row = {i, qr, "default"};
                                        cursor.addRow(row);
                                    }
                                }
                            }
                        }
                    }
                    // An empty result keeps the previous cursor instead of clearing the list.
                    if (cursor.getCount() > 0) {
                        searchView.getSuggestionsAdapter().swapCursor(cursor);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {

            }
        });
    }

    /**
     * Cursor adapters need the _id column, and the SearchManager column names match the
     * from-column mapping given to the adapter.
     */
    private static final String[] columnNames = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_ICON_1};

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // This is the app's own R.id.home, not android.R.id.home, which subclasses handle for
            // the up arrow. It opens MainPage without finishing this screen.
            case R.id.home:
                Intent intentHome = new Intent(context, MainPage.class);
                startActivity(intentHome);
                overridePendingTransition(R.anim.slide_down, R.anim.slide_up);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        // The ad helper follows the activity lifecycle, and each call is made before the
        // superclass method.
        adSakti.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        adSakti.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adSakti.onDestroy();
        super.onDestroy();
    }

    /**
     * Close the player and stop the service
     */
    public void exit() {
        // Both player services get their stop action through startService, which delivers the
        // intent even if the service is already running.
        final Intent stopVideo = new Intent(this, VideoPlayerServices.class);
        stopVideo.setAction(VideoPlayerServices.CLOSE_VIDEO);
        startService(stopVideo);

        final Intent stopAudio = new Intent(this, MusicPlayerServices.class);
        stopAudio.setAction(MusicPlayerServices.ACTION_STOP);
        startService(stopAudio);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                fullExit();
            }
        };
        // The 1500 ms delay gives the services time to handle their stop actions before the
        // process is ended. The Handler uses the calling thread's looper, so exit must be called
        // from a thread that has one, such as the main thread.
        new Handler().postDelayed(runnable, 1500);
    }

    /**
     * Close all activity and exit the app
     */
    private void fullExit() {
        // The home intent brings up the launcher first. Then this activity and every activity in
        // its affinity are finished, and the process is killed.
        final Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(setIntent);
        finish();
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

}
