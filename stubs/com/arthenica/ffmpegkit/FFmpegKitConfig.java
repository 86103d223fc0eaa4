// Stands in for FFmpegKit's FFmpegKitConfig (com.arthenica.ffmpegkit, not served): SAF parameters
// for the ffmpeg program the stand-in hands on to, the argument splitting, and the background
// threads the ffmpeg and ffprobe programs are run from.
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class FFmpegKitConfig {

    private static final AtomicInteger safIds = new AtomicInteger();
    private static final Map<String, SafOutput> safOutputs = new ConcurrentHashMap<>();
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ffmpegkit");
        thread.setDaemon(true);
        return thread;
    });

    private FFmpegKitConfig() {
    }

    /**
     * A "saf:<id>.<extension>" argument that stands for uri as an output. ffmpeg writes a cache
     * file in its place, and the file's content is written to uri when ffmpeg succeeds. The
     * extension (which picks ffmpeg's muxer) comes from uri's MIME type, mp4 when the resolver
     * does not know it.
     */
    public static String getSafParameterForWrite(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        SafOutput safOutput = new SafOutput(context, uri, extension == null ? "mp4" : extension);
        String parameter = "saf:" + safIds.incrementAndGet() + "." + safOutput.extension;
        safOutputs.put(parameter, safOutput);
        return parameter;
    }

    /** The output a SAF parameter stands for, once; null for any other argument. */
    static SafOutput takeSafOutput(String argument) {
        return safOutputs.remove(argument);
    }

    /** Splits a command into arguments at spaces; single or double quotes group, and are dropped. */
    static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }

    static void runAsync(Runnable runnable) {
        executor.execute(runnable);
    }

    static final class SafOutput {
        private final Context context;
        private final Uri uri;
        private final String extension;

        SafOutput(Context context, Uri uri, String extension) {
            this.context = context;
            this.uri = uri;
            this.extension = extension;
        }

        /** A free cache file name; the file itself is left to ffmpeg to create. */
        File createFile() throws IOException {
            File file = File.createTempFile("saf", "." + extension, context.getCacheDir());
            file.delete();
            return file;
        }

        void copyFrom(File file) throws IOException {
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = context.getContentResolver().openOutputStream(uri)) {
                if (output == null) {
                    throw new FileNotFoundException("No output stream for " + uri);
                }
                input.transferTo(output);
            }
        }
    }
}
