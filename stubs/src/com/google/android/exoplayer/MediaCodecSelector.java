// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.MediaCodecSelector): the stand-in
// player decodes nothing, so the selector only marks the default choice.
package com.google.android.exoplayer;

public class MediaCodecSelector {

    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
