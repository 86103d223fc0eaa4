// Stands in for FFmpegKit's FFprobeSession (com.arthenica.ffmpegkit, not served): one run of
// Debian's ffprobe program. Its output is the program's stdout only; stderr goes to this process's.
package com.arthenica.ffmpegkit;

public class FFprobeSession extends AbstractSession {

    FFprobeSession(String[] arguments) {
        super(new String[]{"ffprobe"}, arguments, false);
    }
}
