package com.belvotia.sakti;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvotia.sakti.utils.Preference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import remote.RemoteServices;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the remote services' stand-in on 127.0.0.1, the app pointed at it, and
 * the preferences that the splash screen's config step stores (with the token it hands out).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SaktiTest {

    protected RemoteServices server;
    protected Application app;
    private HttpServer answering;

    @Before
    public void startServer() throws Exception {
        server = RemoteServices.start();
        System.setProperty("sakti.server", server.url());
        app = RuntimeEnvironment.getApplication();
        new Preference(app).configuration(new JSONObject(get("/vevo/vevosakti.php")));
    }

    @After
    public void stopServer() {
        System.clearProperty("sakti.server");
        server.stop();
        if (answering != null) {
            answering.stop(0);
        }
    }

    /** Points the app at a server that gives every request this status and body; returns the paths asked for. */
    protected List<String> answering(final int status, final String body) throws IOException {
        final List<String> paths = new CopyOnWriteArrayList<>();
        answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answering.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                paths.add(exchange.getRequestURI().getPath());
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        answering.start();
        System.setProperty("sakti.server", "http://127.0.0.1:" + answering.getAddress().getPort());
        return paths;
    }

    /** A GET on the stand-in server, as the catalogue's own answer to compare the screens with. */
    protected String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The stand-in's catalogue file (stubs/server/data/remote/catalogue.json), to compute expected values. */
    protected static JSONObject catalogue() throws Exception {
        return new JSONObject(new Scanner(RemoteServices.class.getResourceAsStream("/remote/catalogue.json"), "UTF-8")
                .useDelimiter("\\A").next());
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next activity or service the app started, checked to be of the given class. */
    protected Intent started(Class<?> component) {
        Intent intent = android.app.Service.class.isAssignableFrom(component)
                ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
        org.junit.Assert.assertEquals(component.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected Intent intent(Class<?> screen) {
        return new Intent(app, screen);
    }

    /** Runs the main looper, where network replies are posted, until the condition holds (10 s at most). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** The titles of a list's entry rows, in order, after laying it out tall; ad rows are skipped. */
    protected static List<String> titles(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 8000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View content = list.getChildAt(i).findViewById(R.id.content);
            if (content == null || content.getVisibility() == View.VISIBLE) {
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    /** The texts a view and its visible children show, one a line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
