package com.belvotia.sakti.network;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds every entry of the map as a request header, replacing a header of the same name. Where the
 * system property sakti.server names a server (e.g. "http://127.0.0.1:8080"), the request goes to
 * that server instead, with its path and query kept.
 */
public class NetInterceptor implements Interceptor {

    private final TreeMap<String, String> params;

    public NetInterceptor(TreeMap<String, String> params) {
        this.params = params;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }

        // An unset, empty or unparsable property leaves the request's own server in place.
        HttpUrl server = HttpUrl.parse(System.getProperty("sakti.server", ""));
        if (server != null) {
            HttpUrl url = request.url().newBuilder()
                    .scheme(server.scheme())
                    .host(server.host())
                    .port(server.port())
                    .build();
            builder.url(url);
        }
        return chain.proceed(builder.build());
    }
}
