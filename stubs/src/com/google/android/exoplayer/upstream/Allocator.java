// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.upstream.Allocator): hands out the
// buffers media is read into.
package com.google.android.exoplayer.upstream;

public interface Allocator {

    byte[] allocate();
}
