// Stands in for FFmpegKit's FFmpegSession (com.arthenica.ffmpegkit, not served): one run of
// Debian's ffmpeg program. Its output is the program's log (stdout and stderr).
package com.arthenica.ffmpegkit;

public class FFmpegSession extends AbstractSession {

    FFmpegSession(String[] arguments) {
        super(new String[]{"ffmpeg", "-nostdin"}, arguments, true);
    }
}
