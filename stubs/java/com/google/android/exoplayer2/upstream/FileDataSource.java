package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.RandomAccessFile;

/*
 * Stand-in of ExoPlayer r2.5's FileDataSource (ExoPlayer r2.5 is not served): reads the file at
 * the path of the DataSpec's uri; every failure is a FileDataSourceException.
 */
public final class FileDataSource implements DataSource {

    public static class FileDataSourceException extends IOException {

        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private RandomAccessFile file;

    // Opening again (the player does, after the code's own open) starts from the beginning.
    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        close();
        try {
            file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            return file.length();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws FileDataSourceException {
        try {
            return file.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public void close() throws FileDataSourceException {
        if (file == null) return;
        try {
            file.close();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        } finally {
            file = null;
        }
    }
}
