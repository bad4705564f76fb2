package com.ellevik.mangochat.call

import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.awt.image.BufferedImage

/** Renders frames to a BufferedImage handed to [onFrame]; frames that fail to convert are dropped. */
class FrameSink(
    private val mirror: Boolean,
    private val onFrame: (BufferedImage) -> Unit,
) : VideoTrackSink {
    /**
     * Mirroring is usually wanted for the local camera preview.
     */
    override fun onVideoFrame(frame: VideoFrame) {
        // Conversion errors are swallowed, so a bad frame is dropped instead of stopping the sink.
        runCatching { videoFrameToImage(frame, mirror) }.getOrNull()?.let(onFrame)
    }
}
