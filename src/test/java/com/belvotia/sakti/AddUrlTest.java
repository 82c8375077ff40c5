/*
 * Drives the add-link screen with typed links and checks what each produces. A watch link or an
 * http short link starts the video page with the video's id. Links failing a check show the
 * invalid-link message, and a video whose stream list is empty shows the unavailable message;
 * neither starts a screen. Every case goes through fetch, which types the link, clicks the button
 * and waits for a new toast or a started activity. shortVideo picks the fixtures from the
 * catalogue.
 */
package com.belvotia.sakti;

import android.content.Intent;
import android.widget.EditText;

import com.belvotia.sakti.activity.AddUrl;
import com.belvotia.sakti.activity.ViewVideo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AddUrlTest extends SaktiTest {

    /** The catalogue's first video with a short code whose stream list is (or is not) empty. */
    private JSONObject shortVideo(boolean withStreams) throws Exception {
        JSONArray videos = catalogue().getJSONArray("videos");
        // The loop has no end test: it relies on the catalogue holding a match, else getJSONObject
        // throws once i passes the array's end.
        for (int i = 0; ; i++) {
            JSONObject video = videos.getJSONObject(i);
            // Compares whether the stream list has entries with withStreams, so true picks a video
            // with at least one stream and false one with none; videos without a short code are
            // skipped.
            if (video.has("short") && (video.getJSONArray("streams").length() > 0) == withStreams) {
                return video;
            }
        }
    }

    @Test
    public void watchLinkAndShortLinkOpenTheVideo() throws Exception {
        JSONObject video = shortVideo(true);
        AddUrl addUrl = open(AddUrl.class, intent(AddUrl.class));
        // The started screen must receive only the final path segment as its videoId.
        String watch = catalogue().getString("watchLink") + "some-artist/some-song/" + video.getString("id");
        for (String link : new String[]{watch, "http://vevo.ly/" + video.getString("short")}) {
            assertNull(fetch(addUrl, link));
            // getNextStartedActivity takes the intent off the queue, so the short link's check
            // sees only its own start.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(ViewVideo.class.getName(), started.getComponent().getClassName());
            assertEquals(video.getString("id"), started.getStringExtra("videoId"));
        }
    }

    @Test
    public void linksFailingTheChecksShowTheirMessage() throws Exception {
        AddUrl addUrl = open(AddUrl.class, intent(AddUrl.class));
        String invalid = app.getString(R.string.add_url_invalid);
        String[] links = {
                "https://www.example.com/watch/SKV000101", // host
                "https://www.vevo.com/video/SKV000101", // no /watch/
                "https://www.vevo.com/watch/nova-reyes", // id not alphanumeric
                "https://vevo.ly/" + shortVideo(true).getString("short"), // only http:// is a short link
                "http://vevo.ly/unknown0", // no redirect
                "https://www.vevo.com/watch/SKV999999", // no such video
                ""};
        for (String link : links) {
            // The link is the assertion message, so a failure names the link that got through.
            assertEquals(link, invalid, fetch(addUrl, link));
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        // A video with only its manifest has nothing to download
        assertEquals(app.getString(R.string.dl_unavailable), fetch(addUrl, "http://vevo.ly/" + shortVideo(false).getString("short")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Types the link, presses the button and waits for a message (returned) or a started screen (null). */
    private String fetch(AddUrl addUrl, String link) throws Exception {
        // Counted before the click, so only a toast shown by this click, not one left from an
        // earlier call, makes the count grow.
        final int toasts = ShadowToast.shownToastCount();
        ((EditText) addUrl.findViewById(R.id.editTextUrl)).setText(link);
        addUrl.findViewById(R.id.buttonFeatch).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the started intent queued for the caller to read with
                // getNextStartedActivity.
                return ShadowToast.shownToastCount() > toasts || shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
    }
}
