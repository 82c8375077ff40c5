package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/*
 * Stand-in of ExoPlayer r2.5's ExtractorMediaSource (ExoPlayer r2.5 is not served): a source read
 * as plain bytes through a DataSource from the code's factory; no container is parsed and no
 * events are sent (the callers pass no handler and no listener).
 */
public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                ExtractorsFactory extractorsFactory, Handler eventHandler,
                                Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long load() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(uri));
            byte[] buffer = new byte[8192];
            long length = 0;
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                length += read;
            }
            return length;
        } finally {
            dataSource.close();
        }
    }
}
