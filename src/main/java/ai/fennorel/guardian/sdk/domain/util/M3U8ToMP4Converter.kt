/*
 * Turns an HLS playlist URL into an MP4, either as a cache file or as a MediaStore video entry.
 * Both full `convert` overloads follow the same path: download the playlist, rewrite its segment
 * lines into absolute authorized URLs, probe the first video stream with FFprobe, then pick an
 * FFmpeg command from the probed codec and size. The downloaded playlist is shared by the probe
 * and the conversion, so it must be rewritten before probing. Results come back only through the
 * callbacks, after both asynchronous sessions finish.
 */
package ai.fennorel.guardian.sdk.domain.util

import ai.fennorel.guardian.sdk.domain.Logger
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

object M3U8ToMP4Converter {

    /**
     * Writes the result to a new MP4 in the app cache and passes that File to onSuccess. When
     * shouldInterpolate is set and the source has no more than minMp pixels, the video is upscaled
     * to cover minWidth by minHeight at 30 fps.
     */
    fun convert(
        context: Context,
        m3u8Url: String,
        onSuccess: (File) -> Unit,
        onError: (String) -> Unit,
        shouldInterpolate: Boolean = false,
        minMp: Long = 2000000,
        minWidth: Int = 1920,
        minHeight: Int = 1080,
    ) {
        // A null download stops the whole conversion before any output file is created.
        val tempM3u8File = downloadFileToTemp(context, m3u8Url) ?: run {
            onError("Error downloading m3u8 file from $m3u8Url")
            return
        }

        // The token follows "Authorization=" and the segments live next to "cam.m3u8"
        val token = m3u8Url.substring(m3u8Url.lastIndexOf("Authorization=") + 14)
        val baseUrl = m3u8Url.substring(0, m3u8Url.lastIndexOf("cam.m3u8"))
        // Must run before probing, because FFprobe and FFmpeg read the segment URIs from this
        // rewritten file.
        rewriteM3u8(tempM3u8File, baseUrl, token)

        val outputFile = File.createTempFile(
            System.currentTimeMillis().toString(),
            ".mp4",
            context.cacheDir
        ).apply {
            // createTempFile has just created an empty file, so this removes it and keeps only the
            // unique name for FFmpeg to write to.
            if (exists()) {
                delete()
            }
        }

        probeVideoStream(
            filePath = tempM3u8File.path,
            onSuccess = { codec, width, height ->
                val command = when {
                    // Example: 1280x720 is 921600 pixels, which is at most 2000000, so it is
                    // upscaled when interpolation is on. 1920x1080 is 2073600 pixels, so it falls
                    // through to the codec checks.
                    minMp >= (width * height) && shouldInterpolate -> "-protocol_whitelist file,http,https,tls,tcp,ts " +
                            "-i ${tempM3u8File.path} " +
                            "-vf scale=${minWidth}:${minHeight}:force_original_aspect_ratio=increase,setsar=1 " +
                            "-r 30 " +
                            "-c:v libx264 " +
                            "-movflags +faststart " +
                            outputFile.absolutePath.replace(" ", "")
                    // HEVC streams are remuxed without re-encoding, and the hvc1 tag marks the
                    // track in the MP4.
                    codec == "hevc" -> "-protocol_whitelist file,http,https,tls,tcp,ts " +
                            "-i ${tempM3u8File.path} " +
                            "-c copy " +
                            "-tag:v hvc1 " +
                            "-movflags +faststart " +
                            outputFile.absolutePath.replace(" ", "")
                    else -> "-protocol_whitelist file,http,https,tls,tcp,ts " +
                            "-i ${tempM3u8File.path} " +
                            "-c:v libx264 " +
                            outputFile.absolutePath.replace(" ", "")
                }

                FFmpegKit.executeAsync(command) { session ->
                    tempM3u8File.delete()
                    val returnCode = session.returnCode
                    if (ReturnCode.isSuccess(returnCode)) {
                        onSuccess(File(outputFile.absolutePath.replace(" ", "")))
                    } else {
                        onError("Error converting m3u8 to mp4: $returnCode")
                    }
                }
            },
            onError = {
                tempM3u8File.delete()
                onError(it)
            },
        )
    }

    /**
     * Same pipeline, but it writes into a MediaStore video entry named fileName under the relative
     * path and reports that entry's Uri.
     */
    fun convert(
        context: Context,
        m3u8Url: String,
        fileName: String,
        path: String,
        onSuccess: (Uri) -> Unit = {},
        onError: (String) -> Unit = {},
        shouldInterpolate: Boolean = false,
        minMp: Long = 2000000,
        minWidth: Int = 1920,
        minHeight: Int = 1080,
    ) {
        val tempM3u8File = downloadFileToTemp(context, m3u8Url) ?: run {
            onError("M3U8ToMP4Converter Error downloading m3u8 file from $m3u8Url")
            return
        }

        // The token follows "Authorization=" and the segments live next to "cam.m3u8"
        val token = m3u8Url.substring(m3u8Url.lastIndexOf("Authorization=") + 14)
        val baseUrl = m3u8Url.substring(0, m3u8Url.lastIndexOf("cam.m3u8"))
        rewriteM3u8(tempM3u8File, baseUrl, token)

        val contentResolver = context.contentResolver
        val collection: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        val selection =
            "${MediaStore.Video.Media.DISPLAY_NAME} =? AND ${MediaStore.Video.Media.RELATIVE_PATH} like?"
        val selectionArgs = arrayOf(
            fileName.plus(".mp4"),
            "%${path.plus("%")}"
        )

        // Removes any existing entry whose name is fileName plus ".mp4" and whose relative path
        // contains path, so the insert below replaces it instead of adding a duplicate.
        context.contentResolver.delete(
            collection,
            selection,
            selectionArgs
        )

        val contentValues = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.RELATIVE_PATH, path)
        }

        // insert returns null when the provider cannot create the row, and that case is reported
        // without running FFprobe or FFmpeg.
        val uri = contentResolver.insert(collection, contentValues)

        if (uri == null) {
            onError("Downloading Failed")
            return
        }

        // Turns the content Uri into an FFmpegKit SAF parameter, which FFmpeg can open for writing
        // in place of a file path.
        val outputFilePath = FFmpegKitConfig.getSafParameterForWrite(context, uri)

        probeVideoStream(
            filePath = tempM3u8File.path,
            onSuccess = { codec, width, height ->
                val command = when {
                    // Uses the same command choice as the cache-file overload, with the SAF output
                    // in place of a file path.
                    minMp >= (width * height) && shouldInterpolate -> "-protocol_whitelist file,http,https,tls,tcp,ts " +
                            "-i ${tempM3u8File.path} " +
                            "-vf scale=${minWidth}:${minHeight}:force_original_aspect_ratio=increase,setsar=1 " +
                            "-r 30 " +
                            "-c:v libx264 " +
                            "-movflags +faststart " +
                            outputFilePath.replace(" ", "")
                    codec == "hevc" -> "-protocol_whitelist file,http,https,tls,tcp,ts " +
                            "-i ${tempM3u8File.path} " +
                            "-c copy " +
                            "-tag:v hvc1 " +
                            "-movflags +faststart " +
                            outputFilePath.replace(" ", "")
                    else -> "-protocol_whitelist file,http,https,tls,tcp,ts " +
                            "-i ${tempM3u8File.path} " +
                            "-c:v libx264 " +
                            outputFilePath.replace(" ", "")
                }

                FFmpegKit.executeAsync(command) { session ->
                    tempM3u8File.delete()
                    val returnCode = session.returnCode
                    if (ReturnCode.isSuccess(returnCode)) {
                        onSuccess(uri)
                    } else {
                        contentResolver.delete(uri, null, null)
                        onError("Error converting m3u8 to mp4 = $returnCode")
                    }
                }
            },
            onError = {
                tempM3u8File.delete()
                contentResolver.delete(uri, null, null)
                onError(it)
            },
        )
    }


    /**
     * Calls the cache-file overload with its defaults written out: no interpolation, a 2000000
     * pixel threshold and 1920x1080.
     */
    fun convert(context: Context, m3u8Url: String, onSuccess: (File) -> Unit, onError: (String) -> Unit) {
        convert(
            context,
            m3u8Url,
            onSuccess,
            onError,
            false,
            2000000,
            1920,
            1080,
        )
    }

    /**
     * Reports the first video stream's codec name, width and height. With nokey and
     * noprint_wrappers, the output has one bare value per line, and this code reads the first
     * three lines in that order.
     */
    private fun probeVideoStream(
        filePath: String,
        onSuccess: (String, Int, Int) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Command to read the codec and dimensions of the video stream
        val command =
            "-protocol_whitelist file,http,https,tls,tcp,ts -i $filePath -v error -select_streams v:0 -show_entries stream=codec_name,width,height -of default=noprint_wrappers=1:nokey=1"

        // Execute the command asynchronously
        FFprobeKit.executeAsync(command) { session ->
            val returnCode = session.returnCode
            // Only a successful return code is parsed. A failed probe is logged, and the caller
            // gets a generic message.
            if (ReturnCode.isSuccess(returnCode)) {
                val codec = session.output.lines()[0]
                val width = session.output.lines()[1].toInt()
                val height = session.output.lines()[2].toInt()
                onSuccess(codec, width, height)
            } else {
                Logger.d("Error getting video codec: $session", "M3U8ToMP4Converter")
                onError("Error Downloading Event")
            }
        }
    }

    private fun rewriteM3u8(tempM3u8File: File, baseUrl: String, token: String) {
        val lines = tempM3u8File.readLines()
        val newLines = mutableListOf<String>()

        // Iterate through each line in the file
        lines.forEach { line ->
            when {
                line.contains("cam") -> {
                    // Prepend baseUrl to 'cam' lines
                    newLines.add("$baseUrl$line?Authorization=$token")
                }
                else -> {
                    // Keep other lines as they are
                    newLines.add(line)
                }
            }
        }
        // In HLS, a playlist without EXT-X-ENDLIST counts as live. Adding the tag makes the input
        // read as a finished list of segments.
        if (!newLines.contains("#EXT-X-ENDLIST")) {
            // Add X-ENDLIST tag if it doesn't exist
            newLines.add("#EXT-X-ENDLIST")
        }

        // Write the modified content back to the input file
        tempM3u8File.writeText(newLines.joinToString("\n"))
    }

    /**
     * Copies the URL body into a new cache file in 1024-byte chunks. Any exception while opening,
     * creating or copying yields null.
     */
    private fun downloadFileToTemp(context: Context, fileUrl: String): File? {
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null

        try {
            val url = URL(fileUrl)
            inputStream = url.openConnection().getInputStream()

            val tempFile = File.createTempFile("tempFile", null, context.cacheDir)

            outputStream = FileOutputStream(tempFile)

            val buffer = ByteArray(1024)
            var bytesRead: Int

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }

            return tempFile
        } catch (e: Exception) {
            return null
        } finally {
            // Both streams are closed on success and on failure, and the null checks cover a
            // failure before either stream is opened.
            inputStream?.close()
            outputStream?.close()
        }
    }
}
