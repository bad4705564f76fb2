/*
 * Converts an I420 frame to RGB in one pass, writing each pixel directly to its rotated or
 * mirrored position, then releases the I420 buffer and the frame.
 */
package com.ellevik.mangochat.call

import dev.onvoid.webrtc.media.video.VideoFrame
import java.awt.image.BufferedImage

/**
 * Converts a WebRTC [VideoFrame] (I420) to an RGB [BufferedImage]. Handles the
 * frame's rotation; horizontal mirroring is applied only to frames that are not
 * rotated by 90, 180 or 270 degrees.
 */
fun videoFrameToImage(frame: VideoFrame, mirror: Boolean): BufferedImage {
    val src = frame.buffer.toI420()
    val w = src.width
    val h = src.height
    val rot = frame.rotation % 360
    // Quarter turns swap dimensions: a 640x480 frame at 90 degrees becomes 480x640.
    val outW = if (rot == 90 || rot == 270) h else w
    val outH = if (rot == 90 || rot == 270) w else h
    val img = BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB)
    val y = src.dataY; val u = src.dataU; val v = src.dataV
    val sy = src.strideY; val su = src.strideU; val sv = src.strideV
    val out = IntArray(outW * outH)
    for (row in 0 until h) {
        val yBase = row * sy
        // Chroma planes have half resolution both ways, hence the halved row and column.
        val uBase = (row shr 1) * su
        val vBase = (row shr 1) * sv
        for (col in 0 until w) {
            val yy = (y.get(yBase + col).toInt() and 0xFF) - 16
            val uu = (u.get(uBase + (col shr 1)).toInt() and 0xFF) - 128
            val vv = (v.get(vBase + (col shr 1)).toInt() and 0xFF) - 128
            // Limited-range BT.601 conversion; results are clamped because extreme inputs fall
            // outside 0..255.
            val r = (1.164 * yy + 1.596 * vv).toInt().coerceIn(0, 255)
            val g = (1.164 * yy - 0.813 * vv - 0.391 * uu).toInt().coerceIn(0, 255)
            val b = (1.164 * yy + 2.018 * uu).toInt().coerceIn(0, 255)
            val argb = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            when (rot) {
                // At 90 degrees, source pixel (row, col) lands at output row col, column h-1-row,
                // the output being h wide.
                90 -> out[col * h + (h - 1 - row)] = argb
                180 -> out[(h - 1 - row) * w + (w - 1 - col)] = argb
                270 -> out[(w - 1 - col) * h + row] = argb
                else -> out[row * w + (if (mirror) w - 1 - col else col)] = argb
            }
        }
    }
    img.setRGB(0, 0, outW, outH, out, 0, outW)
    src.release()
    frame.release()
    return img
}
