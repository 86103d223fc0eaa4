// Stands in for FFmpegKit's ReturnCode (com.arthenica.ffmpegkit, not served): the exit code of the
// ffmpeg or ffprobe program that the stand-in hands the command on to.
package com.arthenica.ffmpegkit;

public class ReturnCode {

    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    /** True for a finished run that exited with 0. */
    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
