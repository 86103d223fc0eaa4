// Stands in for FFmpegKit's AbstractSession (com.arthenica.ffmpegkit, not served): the part the
// ffmpeg and ffprobe sessions share. It hands the arguments on to Debian's ffmpeg or ffprobe
// program, run without a shell, and keeps its exit code and output.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractSession {

    private final String[] program;
    private final String[] arguments;
    private final boolean withErrorOutput;
    private volatile ReturnCode returnCode;
    private volatile String output = "";

    AbstractSession(String[] program, String[] arguments, boolean withErrorOutput) {
        this.program = program;
        this.arguments = arguments;
        this.withErrorOutput = withErrorOutput;
    }

    /** The program's exit code; null while it runs, or when it could not be run. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        return output;
    }

    /**
     * Runs the program to its end on the calling thread. A SAF parameter among the arguments is
     * replaced by a cache file, whose content goes to the parameter's Uri when the program succeeds.
     * It always returns, so the session's callback always comes; a failure leaves the return code null.
     */
    void execute() {
        List<String> command = new ArrayList<>(Arrays.asList(program));
        Map<File, FFmpegKitConfig.SafOutput> safFiles = new LinkedHashMap<>();
        try {
            for (String argument : arguments) {
                FFmpegKitConfig.SafOutput safOutput = FFmpegKitConfig.takeSafOutput(argument);
                if (safOutput == null) {
                    command.add(argument);
                } else {
                    File file = safOutput.createFile();
                    safFiles.put(file, safOutput);
                    command.add(file.getAbsolutePath());
                }
            }
            ProcessBuilder builder = new ProcessBuilder(command);
            if (withErrorOutput) {
                builder.redirectErrorStream(true);
            } else {
                builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            }
            Process process = builder.start();
            process.getOutputStream().close();
            output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                for (Map.Entry<File, FFmpegKitConfig.SafOutput> entry : safFiles.entrySet()) {
                    entry.getValue().copyFrom(entry.getKey());
                }
            }
            returnCode = new ReturnCode(exitCode);
        } catch (IOException | RuntimeException e) {
            output = output + e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            output = output + e;
        } finally {
            for (File file : safFiles.keySet()) {
                file.delete();
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{command=" + String.join(" ", program) + " "
                + String.join(" ", arguments) + ", returnCode=" + returnCode + ", output=" + output + "}";
    }
}
