// Stands in for FFmpegKit's FFmpegSessionCompleteCallback (com.arthenica.ffmpegkit, not served):
// called once the ffmpeg program the stand-in runs has ended.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
