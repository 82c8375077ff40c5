/*
 * Each createDataSource gives a new HttpDataSource. Its open follows redirects by hand, at most
 * MAX_REDIRECTS, closing each earlier connection, then keeps the final 2xx answer's stream for
 * read until close.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Stand-in of ExoPlayer r2.5's DefaultHttpDataSourceFactory (ExoPlayer r2.5 is not served): makes
 * data sources that GET the uri with HttpURLConnection, with the given user agent and timeouts,
 * following redirects (to the other protocol too when allowed). The bandwidth meter is not told.
 */
public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final BandwidthMeter bandwidthMeter;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public DefaultHttpDataSourceFactory(String userAgent, BandwidthMeter bandwidthMeter,
                                        int connectTimeoutMillis, int readTimeoutMillis,
                                        boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.bandwidthMeter = bandwidthMeter;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public DataSource createDataSource() {
        return new HttpDataSource();
    }

    private final class HttpDataSource implements DataSource {

        private HttpURLConnection connection;
        private InputStream inputStream;

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            URL url = new URL(dataSpec.uri.toString());
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(connectTimeoutMillis);
                connection.setReadTimeout(readTimeoutMillis);
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                    URL next = new URL(url, location);
                    close();
                    if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
                        throw new IOException("Redirect to another protocol: " + next);
                    }
                    url = next;
                    continue;
                }
                // A code outside 200–299 gives a plain IOException here, where ExoPlayer throws
                // its InvalidResponseCodeException. A 3xx left over after the redirect limit also
                // ends here.
                if (code < 200 || code > 299) {
                    close();
                    throw new IOException("Response code " + code + " for " + url);
                }
                inputStream = connection.getInputStream();
                return connection.getContentLengthLong();
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return inputStream.read(buffer, offset, readLength);
        }

        @Override
        public void close() throws IOException {
            try {
                if (inputStream != null) inputStream.close();
            } finally {
                inputStream = null;
                if (connection != null) connection.disconnect();
                connection = null;
            }
        }
    }
}
