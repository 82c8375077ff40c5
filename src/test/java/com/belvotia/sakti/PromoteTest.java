/*
 * Opens the Promote screen, waits for its list to fill from the test server, and checks each row
 * against the server's /promote.php answer: the texts shown and, on a tap, an ACTION_VIEW intent
 * for the item's url.
 */
package com.belvotia.sakti;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.belvotia.sakti.activity.Promote;

import org.json.JSONArray;
import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PromoteTest extends SaktiTest {

    @Test
    public void promoteListsTheConfigItemsAndOpensTheirLinks() throws Exception {
        Promote promote = open(Promote.class, intent(Promote.class));
        final RecyclerView list = (RecyclerView) promote.findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts attached child views rather than adapter items, so the loop below can
                // read each row.
                return list.getAdapter() != null && list.getChildCount() > 0;
            }
        });
        JSONArray expected = new JSONArray(get("/promote.php"));
        assertEquals(expected.length(), list.getChildCount());
        for (int i = 0; i < expected.length(); i++) {
            // texts gives each visible non-empty TextView a line, so a row reads
            // "title\ndescription\n".
            assertEquals(expected.getJSONObject(i).getString("title") + "\n" + expected.getJSONObject(i).getString("description") + "\n",
                    texts(list.getChildAt(i)));
            list.getChildAt(i).performClick();
            // Each click's start is taken off the queue at once, so the next row's check sees its
            // own intent.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(expected.getJSONObject(i).getString("url")), started.getData());
        }
    }
}
