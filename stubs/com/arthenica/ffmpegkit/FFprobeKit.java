// Stands in for FFmpegKit's FFprobeKit (com.arthenica.ffmpegkit, not served): hands the command on
// to Debian's ffprobe program, run without a shell on a background thread.
package com.arthenica.ffmpegkit;

public class FFprobeKit {

    private FFprobeKit() {
    }

    /**
     * Splits the command into arguments (spaces; quotes group), runs ffprobe with them and calls
     * completeCallback on the background thread once it has ended.
     */
    public static FFprobeSession executeAsync(String command, FFprobeSessionCompleteCallback completeCallback) {
        FFprobeSession session = new FFprobeSession(FFmpegKitConfig.parseArguments(command));
        FFmpegKitConfig.runAsync(() -> {
            session.execute();
            if (completeCallback != null) {
                completeCallback.apply(session);
            }
        });
        return session;
    }
}
