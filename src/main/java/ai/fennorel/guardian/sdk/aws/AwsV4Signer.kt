package ai.fennorel.guardian.sdk.aws

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Pre-signs a signaling websocket URL with AWS Signature Version 4 for Kinesis Video Streams: the
 * signature travels in the query (X-Amz-Algorithm, X-Amz-Credential, X-Amz-Date, X-Amz-Expires,
 * X-Amz-SignedHeaders, X-Amz-Security-Token when there is one, and X-Amz-Signature), and only the
 * host header is signed. Scheme, host, port and path are kept as given.
 */
internal object AwsV4Signer {
    private const val ALGORITHM = "AWS4-HMAC-SHA256"
    private const val SERVICE = "kinesisvideo"
    private const val TERMINATOR = "aws4_request"
    private const val HMAC_SHA256 = "HmacSHA256"
    /**
     * How long the signed URL stays valid, in seconds (AWS allows at most 300 here).
     */
    private const val EXPIRES_SECONDS = "299"

    fun sign(
        uri: URI,
        accessKey: String,
        secretKey: String,
        sessionToken: String,
        region: String,
        dateMilli: Long
    ): URI {
        val amzDate = format(dateMilli, "yyyyMMdd'T'HHmmss'Z'")
        val dateStamp = format(dateMilli, "yyyyMMdd")
        val scope = "$dateStamp/$region/$SERVICE/$TERMINATOR"
        val host = hostHeader(uri)
        val path = uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/"

        val query = sortedMapOf<String, String>()
        uri.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.forEach { pair ->
            val key = pair.substringBefore("=")
            val value = pair.substringAfter("=", "")
            query[encode(decode(key))] = encode(decode(value))
        }
        query[encode("X-Amz-Algorithm")] = encode(ALGORITHM)
        query[encode("X-Amz-Credential")] = encode("$accessKey/$scope")
        query[encode("X-Amz-Date")] = encode(amzDate)
        query[encode("X-Amz-Expires")] = encode(EXPIRES_SECONDS)
        query[encode("X-Amz-SignedHeaders")] = encode("host")
        if (sessionToken.isNotEmpty()) {
            query[encode("X-Amz-Security-Token")] = encode(sessionToken)
        }
        val canonicalQuery = query.entries.joinToString("&") { "${it.key}=${it.value}" }

        val canonicalRequest = listOf(
            "GET",
            path,
            canonicalQuery,
            "host:$host",
            "",
            "host",
            sha256Hex(""),
        ).joinToString("\n")
        val stringToSign = listOf(ALGORITHM, amzDate, scope, sha256Hex(canonicalRequest)).joinToString("\n")

        val signingKey = listOf(dateStamp, region, SERVICE, TERMINATOR)
            .fold("AWS4$secretKey".toByteArray(Charsets.UTF_8)) { key, part -> hmacSha256(key, part) }
        val signature = hmacSha256(signingKey, stringToSign).toHex()

        return URI.create("${uri.scheme}://$host$path?$canonicalQuery&X-Amz-Signature=$signature")
    }

    /**
     * The host as the Host header carries it: the port only when it is not the scheme's default.
     */
    private fun hostHeader(uri: URI): String {
        val defaultPort = when (uri.scheme?.lowercase(Locale.ROOT)) {
            "wss", "https" -> 443
            "ws", "http" -> 80
            else -> -1
        }
        return if (uri.port == -1 || uri.port == defaultPort) uri.host else "${uri.host}:${uri.port}"
    }

    private fun format(dateMilli: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(dateMilli))

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

    /**
     * RFC 3986 percent-encoding: everything but letters, digits and -_.~ is encoded.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

    private fun hmacSha256(key: ByteArray, data: String): ByteArray =
        Mac.getInstance(HMAC_SHA256).run {
            init(SecretKeySpec(key, HMAC_SHA256))
            doFinal(data.toByteArray(Charsets.UTF_8))
        }

    private fun sha256Hex(data: String): String =
        MessageDigest.getInstance("SHA-256").digest(data.toByteArray(Charsets.UTF_8)).toHex()

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
