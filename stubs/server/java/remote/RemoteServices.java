/*
 * Stand-in of the app's remote services, for tests: one HTTP server on a free port of 127.0.0.1,
 * answering from /remote/catalogue.json and /remote/config.json (stubs/server/data).
 * Start: RemoteServices.start(), then set the system property sakti.server to url(), which
 * NetInterceptor uses to send every request of the app here, path and query kept.
 * Services by path: /graphql, /search, /token, /vevo/vevosakti.php, .../promote.php,
 * /complete/search, /<short code>, /media/<videoId>/<file>, /img/<kind>/<id>.png.
 * Thumbnail, manifest and media URLs in the answers are built from the request's Host header.
 */
package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class RemoteServices implements HttpHandler {

    // Fields that answer nothing to a bearer the token service did not issue ("type.field").
    private static final List<String> PROTECTED = Arrays.asList("root.homePage", "root.videos",
            "root.artists", "genre.containers", "genre.container", "playlist.videos");
    // Thumbnail colours: mid tones under which white text stays readable.
    private static final int[] COLORS = {0x1E88E5, 0x43A047, 0xE53935, 0x8E24AA, 0xFB8C00, 0x00897B, 0x6D4C41, 0x3949AB};
    private static final Pattern TOKEN = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|[A-Za-z_][A-Za-z0-9_]*|-?\\d+|[{}()\\[\\]:]");

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject catalogue;
    private final JSONObject config;
    // "kind:id" -> catalogue entry (video, artist, playlist, genre, promote), "short:code" -> video
    private final Map<String, JSONObject> byId = new HashMap<>();
    private final Set<String> issued = Collections.synchronizedSet(new HashSet<String>());

    /** One requested GraphQL field: its arguments and its sub-selection (null for a leaf). */
    private static class Field {
        String name;
        JSONObject args = new JSONObject();
        List<Field> sel;
    }

    public static RemoteServices start() throws IOException, JSONException {
        RemoteServices remote = new RemoteServices();
        remote.server.start();
        return remote;
    }

    private RemoteServices() throws IOException, JSONException {
        catalogue = new JSONObject(new String(read(RemoteServices.class.getResourceAsStream("/remote/catalogue.json")), "UTF-8"));
        config = new JSONObject(new String(read(RemoteServices.class.getResourceAsStream("/remote/config.json")), "UTF-8"));
        for (String kind : new String[]{"video", "artist", "playlist", "genre"}) {
            index(kind, catalogue.getJSONArray(kind + "s"));
        }
        index("promote", config.getJSONArray("promote"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "remote-services");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
    }

    private void index(String kind, JSONArray list) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            // The position picks the thumbnail colour, so neighbours of one kind differ.
            entry.put("_n", i);
            byId.put(kind + ":" + entry.getString("id"), entry);
            if (entry.has("short")) byId.put("short:" + entry.getString("short"), entry);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String host = x.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host : url();
            Map<String, String> query = query(x.getRequestURI().getRawQuery());
            String[] seg = path.substring(1).split("/");
            if (path.equals("/graphql")) {
                send(x, 200, "application/json", graphql(x, query, base).toString().getBytes("UTF-8"));
            } else if (path.equals("/search")) {
                send(x, 200, "application/json", search(query.get("q"), base).toString().getBytes("UTF-8"));
            } else if (path.equals("/token")) {
                send(x, 200, "application/json", token().toString().getBytes("UTF-8"));
            } else if (path.equals("/vevo/vevosakti.php")) {
                JSONObject reply = new JSONObject(config.toString());
                reply.remove("promote");
                reply.remove("about");
                reply.put("ip", x.getRemoteAddress().getAddress().getHostAddress());
                reply.put("token", token());
                send(x, 200, "application/json", reply.toString().getBytes("UTF-8"));
            } else if (path.endsWith("/promote.php")) {
                JSONArray list = new JSONArray(config.getJSONArray("promote").toString());
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    item.remove("_n");
                    item.put("icon", base + "/img/promote/" + item.getString("id") + ".png");
                }
                send(x, 200, "application/json", list.toString().getBytes("UTF-8"));
            } else if (path.equals("/complete/search")) {
                send(x, 200, "application/json", suggest(query.get("q")).toString().getBytes("UTF-8"));
            } else if (seg.length == 3 && seg[0].equals("img") && seg[2].endsWith(".png")
                    && byId.containsKey(seg[1] + ":" + seg[2].replace(".png", ""))) {
                int n = byId.get(seg[1] + ":" + seg[2].replace(".png", "")).getInt("_n");
                send(x, 200, "image/png", png(seg[1].equals("video") ? 160 : 120, seg[1].equals("video") ? 90 : 120,
                        COLORS[(n + Math.abs(seg[1].hashCode())) % COLORS.length]));
            } else if (seg.length == 3 && seg[0].equals("media") && byId.containsKey("video:" + seg[1])) {
                media(x, byId.get("video:" + seg[1]), seg[2]);
            } else if (seg.length == 1 && byId.containsKey("short:" + seg[0])) {
                x.getResponseHeaders().set("Location", catalogue.getString("watchLink") + byId.get("short:" + seg[0]).getString("id"));
                send(x, 302, null, new byte[0]);
            } else {
                send(x, 404, "text/plain", "not found".getBytes("UTF-8"));
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }

    private JSONObject token() throws JSONException {
        String legacy = UUID.randomUUID().toString().replace("-", "");
        issued.add(legacy);
        return new JSONObject().put("access_token", UUID.randomUUID().toString().replace("-", ""))
                .put("legacy_token", legacy);
    }

    // ---- GraphQL: the query comes in the JSON body, or in the URL when the body has none ----

    private JSONObject graphql(HttpExchange x, Map<String, String> query, String base) throws Exception {
        String body = new String(read(x.getRequestBody()), "UTF-8").trim();
        String text = body.isEmpty() ? "" : new JSONObject(body).optString("query");
        if (text.isEmpty()) text = query.get("query");
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) tokens.add(matcher.group());
        String bearer = String.valueOf(x.getRequestHeaders().getFirst("authorization")).replace("Bearer ", "");
        JSONObject root = new JSONObject().put("_t", "root");
        // A parse or lookup failure leaves through handle's catch as an HTTP 500 plain-text reply.
        // It does not come back as the errors list a GraphQL response carries.
        return new JSONObject().put("data", project(root, selection(tokens, new int[]{0}), base, issued.contains(bearer)));
    }

    /**
     * The first token is skipped unchecked as the opening brace, so a query must start with "{".
     * The GraphQL query keyword, operation names, variables, aliases, fragments, directives and #
     * comments are not parsed, and they turn into wrong fields or an exception. Characters outside
     * TOKEN, such as "@" or "$", are silently dropped.
     */
    private static List<Field> selection(List<String> t, int[] i) {
        List<Field> list = new ArrayList<>();
        i[0]++;
        while (!t.get(i[0]).equals("}")) {
            Field f = new Field();
            f.name = t.get(i[0]++);
            if (t.get(i[0]).equals("(")) {
                i[0]++;
                while (!t.get(i[0]).equals(")")) {
                    String key = t.get(i[0]);
                    i[0] += 2;
                    try {
                        f.args.put(key, value(t, i));
                    } catch (JSONException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
                i[0]++;
            }
            if (t.get(i[0]).equals("{")) f.sel = selection(t, i);
            list.add(f);
        }
        i[0]++;
        return list;
    }

    private static Object value(List<String> t, int[] i) {
        String s = t.get(i[0]++);
        if (s.equals("[")) {
            JSONArray list = new JSONArray();
            while (!t.get(i[0]).equals("]")) list.put(value(t, i));
            i[0]++;
            return list;
        }
        // String arguments keep their backslash escapes exactly as written, where GraphQL would
        // decode them.
        return s.startsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** Keeps only the requested fields of v, recursively. */
    private Object project(Object v, List<Field> sel, String base, boolean auth) throws JSONException {
        if (v instanceof JSONArray) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.put(project(((JSONArray) v).get(i), sel, base, auth));
            return list;
        }
        if (!(v instanceof JSONObject) || sel == null) return v;
        JSONObject out = new JSONObject();
        for (Field f : sel) out.put(f.name, project(field((JSONObject) v, f, base, auth), f.sel, base, auth));
        return out;
    }

    /** The value of field f of o; fields with arguments are computed here. */
    private Object field(JSONObject o, Field f, String base, boolean auth) throws JSONException {
        String at = o.optString("_t") + "." + f.name;
        JSONObject a = f.args;
        if (!auth && PROTECTED.contains(at)) {
            return at.equals("playlist.videos") ? new JSONObject().put("errorCode", "token-expired") : JSONObject.NULL;
        }
        switch (at) {
            case "root.homePage":
                return home(base);
            case "root.videos":
                return new JSONObject().put("data", views("video", ids(a), base));
            case "root.playlists":
                return views("playlist", ids(a), base);
            case "root.artists":
                return views("artist", ids(a), base);
            case "root.genreHome":
                return byId.containsKey("genre:" + a.optString("genre")) ? view("genre", a.getString("genre"), base) : JSONObject.NULL;
            case "video.relatedVideos":
                return new JSONObject().put("data", related(o.getString("id"), base));
            case "playlist.videos": {
                JSONArray ids = byId.get("playlist:" + o.getString("id")).getJSONArray("videos");
                JSONArray items = new JSONArray();
                int offset = a.optInt("offset", 0);
                for (int i = offset; i < ids.length() && i < offset + a.optInt("limit", ids.length()); i++) {
                    items.put(new JSONObject().put("index", i).put("isrc", ids.getString(i))
                            .put("videoData", view("video", ids.getString(i), base)));
                }
                return new JSONObject().put("items", items);
            }
            case "artist.videoData": {
                JSONArray ids = new JSONArray();
                for (JSONObject video : list("video")) {
                    if (video.getJSONArray("artists").toString().contains("\"" + o.getString("id") + "\"")) ids.put(video.getString("id"));
                }
                int size = a.optInt("size", ids.length());
                return new JSONObject().put("videos", new JSONObject().put("data",
                        views("video", slice(ids, (a.optInt("page", 1) - 1) * size, size), base)));
            }
            case "genre.containers": {
                JSONArray list = new JSONArray();
                for (String kind : new String[]{"video", "artist", "playlist"}) list.put(container(o.getString("id"), kind, base));
                return list;
            }
            case "genre.container": {
                String[] id = a.optString("id").split("-");
                return id.length == 2 && id[0].equals(o.getString("id")) && byId.containsKey("genre:" + id[0])
                        && Arrays.asList("video", "artist", "playlist").contains(id[1])
                        ? container(id[0], id[1], base) : JSONObject.NULL;
            }
            case "container.items": {
                JSONArray items = o.getJSONArray("all");
                return slice(items, a.optInt("offset", 0), a.optInt("limit", items.length()));
            }
        }
        // A field that neither the switch nor the entry knows gives null, where GraphQL validation
        // would reject an undefined field.
        return o.has(f.name) ? o.get(f.name) : JSONObject.NULL;
    }

    private static JSONArray ids(JSONObject args) throws JSONException {
        Object ids = args.opt("ids");
        return ids instanceof JSONArray ? (JSONArray) ids : new JSONArray().put(String.valueOf(ids));
    }

    private static JSONArray slice(JSONArray list, int from, int count) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = Math.max(from, 0); i < list.length() && i < from + count; i++) out.put(list.get(i));
        return out;
    }

    private List<JSONObject> list(String kind) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = catalogue.getJSONArray(kind + "s");
        for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
        return list;
    }

    private JSONArray views(String kind, JSONArray ids, String base) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            if (byId.containsKey(kind + ":" + ids.getString(i))) out.put(view(kind, ids.getString(i), base));
        }
        return out;
    }

    /** A catalogue entry in the shape the GraphQL types have; "_t" names the type. */
    private JSONObject view(String kind, String id, String base) throws JSONException {
        JSONObject c = byId.get(kind + ":" + id);
        String thumb = base + "/img/" + kind + "/" + id + ".png";
        JSONObject v = new JSONObject().put("_t", kind).put("id", id);
        if (kind.equals("video")) {
            JSONArray artists = new JSONArray();
            for (int i = 0; i < c.getJSONArray("artists").length(); i++) {
                String artist = c.getJSONArray("artists").getString(i);
                artists.put(new JSONObject().put("id", artist).put("basicMeta", view("artist", artist, base).get("basicMeta")));
            }
            JSONArray streams = new JSONArray();
            String media = base + "/media/" + id + "/";
            for (int i = 0; i < c.getJSONArray("streams").length(); i++) {
                String quality = c.getJSONArray("streams").getString(i);
                streams.put(new JSONObject().put("quality", quality).put("url", media + "video_" + quality + ".mp4"));
            }
            streams.put(new JSONObject().put("url", media + "manifest.mpd"));
            v.put("isrc", id).put("streamsV3", streams).put("basicMetaV3", new JSONObject().put("isrc", id)
                    .put("title", c.getString("title")).put("thumbnailUrl", thumb).put("artists", artists));
        } else if (kind.equals("artist")) {
            v.put("basicMeta", new JSONObject().put("name", c.getString("name")).put("thumbnailUrl", thumb).put("urlSafeName", id));
        } else if (kind.equals("playlist")) {
            v.put("basicMeta", new JSONObject().put("title", c.getString("title")).put("description", c.getString("description"))
                    .put("image_url", thumb).put("videoCount", c.getJSONArray("videos").length())
                    .put("user", new JSONObject().put("basicMeta", new JSONObject().put("display_name", c.getString("user")))));
        } else {
            v.put("title", c.getString("title"));
        }
        return v;
    }

    /** A row of a home or genre container: type, title, target, description[], thumbnail[]. */
    private JSONObject item(String kind, String id, String base) throws JSONException {
        JSONObject c = byId.get(kind + ":" + id);
        JSONArray description = new JSONArray();
        if (kind.equals("video")) {
            JSONArray artists = c.getJSONArray("artists");
            for (int i = 0; i < artists.length(); i++) description.put(byId.get("artist:" + artists.getString(i)).getString("name"));
        } else if (kind.equals("artist")) {
            description.put(byId.get("genre:" + c.getString("genre")).getString("title"));
        } else if (kind.equals("playlist")) {
            description.put(c.getString("description"));
        }
        return new JSONObject().put("type", kind).put("title", c.has("name") ? c.getString("name") : c.getString("title"))
                .put("target", id).put("description", description)
                .put("thumbnail", new JSONArray().put(base + "/img/" + kind + "/" + id + ".png"));
    }

    private String genreOf(JSONObject entry, String kind) throws JSONException {
        if (kind.equals("artist")) return entry.getString("genre");
        String first = entry.getJSONArray(kind.equals("video") ? "artists" : "videos").getString(0);
        return genreOf(byId.get((kind.equals("video") ? "artist:" : "video:") + first), kind.equals("video") ? "artist" : "video");
    }

    /** Container "<genre>-<kind>": the entries of that kind whose genre (of the first artist, first video) it is. */
    private JSONObject container(String genre, String kind, String base) throws JSONException {
        JSONArray all = new JSONArray();
        for (JSONObject entry : list(kind)) {
            if (genreOf(entry, kind).equals(genre)) all.put(item(kind, entry.getString("id"), base));
        }
        String title = Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "s";
        return new JSONObject().put("_t", "container").put("id", genre + "-" + kind).put("title", title).put("render", "list")
                .put("description", title + " of " + byId.get("genre:" + genre).getString("title")).put("all", all);
    }

    private JSONObject home(String base) throws JSONException {
        String[][] sections = {{"top-videos", "video", "Top Videos"}, {"playlists", "playlist", "Playlists"},
                {"trending-artists", "artist", "Trending Artists"}, {"genres-page", "genre", "Genres"}};
        JSONArray containers = new JSONArray();
        for (String[] section : sections) {
            JSONArray items = new JSONArray();
            for (JSONObject entry : list(section[1])) items.put(item(section[1], entry.getString("id"), base));
            containers.put(new JSONObject().put("serviceName", section[0]).put("title", section[2]).put("render", "list").put("items", items));
        }
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date());
        return new JSONObject().put("generatedDate", date).put("containers", containers);
    }

    /** Videos sharing an artist with the video first, then the others. */
    private JSONArray related(String id, String base) throws JSONException {
        List<String> near = new ArrayList<>();
        List<String> far = new ArrayList<>();
        JSONArray artists = byId.get("video:" + id).getJSONArray("artists");
        for (JSONObject video : list("video")) {
            if (video.getString("id").equals(id)) continue;
            boolean shared = false;
            for (int i = 0; i < artists.length(); i++) {
                shared |= video.getJSONArray("artists").toString().contains("\"" + artists.getString(i) + "\"");
            }
            (shared ? near : far).add(video.getString("id"));
        }
        near.addAll(far);
        return views("video", new JSONArray(near), base);
    }

    // ---- search and suggestions ----

    private JSONObject search(String q, String base) throws JSONException {
        String term = String.valueOf(q).toLowerCase();
        JSONArray videos = new JSONArray();
        for (JSONObject video : list("video")) {
            JSONObject meta = view("video", video.getString("id"), base).getJSONObject("basicMetaV3");
            JSONArray artists = new JSONArray();
            String names = "";
            for (int i = 0; i < meta.getJSONArray("artists").length(); i++) {
                JSONObject artist = meta.getJSONArray("artists").getJSONObject(i).getJSONObject("basicMeta");
                artists.put(artist);
                names += " " + artist.getString("name");
            }
            if ((meta.getString("title") + names).toLowerCase().contains(term)) videos.put(meta.put("artists", artists));
        }
        JSONArray playlists = new JSONArray();
        for (JSONObject playlist : list("playlist")) {
            JSONObject meta = view("playlist", playlist.getString("id"), base).getJSONObject("basicMeta");
            meta.remove("user");
            if (meta.getString("title").toLowerCase().contains(term)) playlists.put(meta.put("playlistId", playlist.getString("id")));
        }
        JSONArray artists = new JSONArray();
        for (JSONObject artist : list("artist")) {
            JSONObject meta = view("artist", artist.getString("id"), base).getJSONObject("basicMeta");
            if (meta.getString("name").toLowerCase().contains(term)) artists.put(meta);
        }
        return new JSONObject().put("videos", videos).put("playlists", playlists).put("artists", artists);
    }

    /** [query, [[text, 0], ...], {}]: titles and artist names with a word starting with the query. */
    private JSONArray suggest(String q) throws JSONException {
        String term = " " + String.valueOf(q).toLowerCase();
        JSONArray list = new JSONArray();
        for (String kind : new String[]{"video", "artist"}) {
            for (JSONObject entry : list(kind)) {
                String text = entry.has("name") ? entry.getString("name") : entry.getString("title");
                if ((" " + text.toLowerCase()).contains(term)) list.put(new JSONArray().put(text).put(0));
            }
        }
        return new JSONArray().put(q).put(list).put(new JSONObject());
    }

    // ---- media and images ----

    private void media(HttpExchange x, JSONObject video, String file) throws IOException, JSONException {
        JSONArray streams = video.getJSONArray("streams");
        if (file.equals("manifest.mpd")) {
            // The MPD carries no profiles or minBufferTime attribute, and the video
            // Representations carry no bandwidth attribute, all of which the DASH standard makes
            // mandatory.
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\">\n<Period>\n");
            xml.append("<AdaptationSet mimeType=\"video/mp4\">\n");
            for (int i = 0; i < streams.length(); i++) {
                xml.append("<Representation id=\"").append(streams.getString(i)).append("\"><BaseURL>video_")
                        .append(streams.getString(i)).append(".mp4</BaseURL></Representation>\n");
            }
            xml.append("</AdaptationSet>\n<AdaptationSet mimeType=\"audio/mp4\">\n<Representation id=\"audio\" bandwidth=\"128000\">\n")
                    .append("<AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>\n")
                    .append("<BaseURL>audio_128k.m4a</BaseURL>\n</Representation>\n</AdaptationSet>\n</Period>\n</MPD>\n");
            send(x, 200, "application/dash+xml", xml.toString().getBytes("UTF-8"));
            return;
        }
        String quality = file.equals("audio_128k.m4a") ? "audio" : file.replaceAll("^video_(.*)\\.mp4$", "$1");
        if (!quality.equals("audio") && (quality.equals(file) || !streams.toString().contains("\"" + quality + "\""))) {
            send(x, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        // A fixed size per quality and bytes that follow from the path, so every fetch is the same.
        long size = catalogue.getJSONObject("sizes").getLong(quality);
        long from = 0;
        long to = size - 1;
        String range = x.getRequestHeaders().getFirst("Range");
        // Only a single "bytes=from-to" or "bytes=from-" range is honoured. A suffix range such as
        // "bytes=-500" (the last 500 bytes in RFC 7233) leaves from empty. A list of ranges fails
        // the match. In both cases the whole body goes out with 200.
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(range));
        if (m.matches() && !m.group(1).isEmpty()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
        }
        x.getResponseHeaders().set("Content-Type", quality.equals("audio") ? "audio/mp4" : "video/mp4");
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > to) {
            send(x, 416, null, new byte[0]);
            return;
        }
        int code = m.matches() && !m.group(1).isEmpty() ? 206 : 200;
        if (code == 206) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        if (x.getRequestMethod().equals("HEAD")) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
            x.sendResponseHeaders(code, -1);
            x.close();
            return;
        }
        x.sendResponseHeaders(code, to - from + 1);
        int seed = x.getRequestURI().getPath().hashCode();
        OutputStream out = x.getResponseBody();
        byte[] buffer = new byte[8192];
        for (long pos = from; pos <= to; ) {
            int n = (int) Math.min(buffer.length, to - pos + 1);
            // The body is a byte pattern from the position and the path's hash, not MP4 data, so
            // it can be fetched and ranged but not decoded. Consecutive bytes differ by 31 modulo
            // 256, and the same path and position always give the same byte.
            for (int i = 0; i < n; i++) buffer[i] = (byte) ((pos + i) * 31 + seed);
            out.write(buffer, 0, n);
            pos += n;
        }
        x.close();
    }

    /** A solid-colour RGB PNG. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
        for (int y = 0; y < height; y++) {
            deflater.write(0);
            for (int i = 0; i < width; i++) {
                deflater.write(rgb >> 16);
                deflater.write(rgb >> 8);
                deflater.write(rgb);
            }
        }
        deflater.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---- plumbing ----

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
