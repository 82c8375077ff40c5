package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/*
 * Stand-in of ExoPlayer r2.5's DataSource (ExoPlayer r2.5 is not served): open gives the length
 * in bytes (-1 if unknown), read gives the count read or -1 at the end; and its Factory.
 */
public interface DataSource {

    interface Factory {

        DataSource createDataSource();
    }

    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
