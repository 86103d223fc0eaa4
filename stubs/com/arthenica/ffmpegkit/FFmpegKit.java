// Stands in for FFmpegKit (com.arthenica.ffmpegkit, not served): hands the command on to Debian's
// ffmpeg program, run without a shell on a background thread.
package com.arthenica.ffmpegkit;

public class FFmpegKit {

    private FFmpegKit() {
    }

    /**
     * Splits the command into arguments (spaces; quotes group), runs ffmpeg with them and calls
     * completeCallback on the background thread once it has ended.
     */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback) {
        FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command));
        FFmpegKitConfig.runAsync(() -> {
            session.execute();
            if (completeCallback != null) {
                completeCallback.apply(session);
            }
        });
        return session;
    }
}
