// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.MediaCodecAudioTrackRenderer): the
// audio renderer handed to ExoPlayer.prepare; it carries the source the player reads.
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecAudioTrackRenderer {

    private final ExtractorSampleSource source;

    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, MediaCodecSelector mediaCodecSelector) {
        this.source = source;
    }

    ExtractorSampleSource getSource() {
        return source;
    }
}
