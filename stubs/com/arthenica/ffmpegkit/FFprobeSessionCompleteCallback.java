// Stands in for FFmpegKit's FFprobeSessionCompleteCallback (com.arthenica.ffmpegkit, not served):
// called once the ffprobe program the stand-in runs has ended.
package com.arthenica.ffmpegkit;

public interface FFprobeSessionCompleteCallback {
    void apply(FFprobeSession session);
}
