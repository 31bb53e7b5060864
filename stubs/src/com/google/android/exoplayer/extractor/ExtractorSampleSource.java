// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.extractor.ExtractorSampleSource):
// the media at a URI, read through a data source in buffers from the allocator.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;
import java.io.InterruptedIOException;

public class ExtractorSampleSource {

    private final Uri uri;
    private final DefaultUriDataSource dataSource;
    private final Allocator allocator;

    /** requestedBufferSize is not needed: the media is read through, not held. */
    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, Allocator allocator,
                                 int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.allocator = allocator;
    }

    /** Reads the media to its end and returns its size in bytes; stops when the thread is interrupted. */
    public long readToEnd() throws IOException {
        byte[] buffer = allocator.allocate();
        long total = 0;
        dataSource.open(uri);
        try {
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Loading canceled");
                }
                total += read;
            }
        } finally {
            dataSource.close();
        }
        return total;
    }
}
