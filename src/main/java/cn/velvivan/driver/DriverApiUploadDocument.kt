/*
 * Builds a multipart/form-data body with a single file part read from a content URI, sends it
 * through requestBytes and parses the reply as a JSONObject. The checks run in order: MIME type,
 * then display name, then the streamed content with its size limits.
 */
package cn.velvivan.driver

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONObject

internal suspend fun DriverApi.uploadDocumentBody(
    resolver: ContentResolver,
    uri: Uri,
    path: String,
    token: String
): JSONObject {
    // An unknown type, or one outside the supported list, throws DocumentFailure before anything
    // is read.
    val mime = resolver.getType(uri)?.takeIf { it in supportedDocumentMimeTypes }
        ?: throw DocumentFailure("\u8bf7\u9009\u62e9 JPG\u3001PNG \u6216 PDF \u6587\u4ef6\u3002")
    // After the check above, anything other than JPEG or PNG can only be PDF.
    val extension = when (mime) {
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        else -> "pdf"
    }
    // A missing or blank name, or an empty cursor, falls back to document.<ext>; a kept name is
    // trimmed and cut to 120 characters.
    val sourceName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.take(120)
        ?: "document.$extension"
    // A random UUID makes a boundary that is unlikely to appear inside the file bytes.
    val boundary = "Velvivan-${UUID.randomUUID()}"
    val body = ByteArrayOutputStream()
    // The plain filename stays generic; the original display name is sent percent-encoded in filename*.
    body.write(
        "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"document.$extension\"; filename*=UTF-8''${pathSegment(sourceName)}\r\nContent-Type: $mime\r\n\r\n".toByteArray()
    )
    resolver.openInputStream(uri)?.use { input ->
        var total = 0
        val chunk = ByteArray(16 * 1024)
        while (true) {
            val count = input.read(chunk)
            if (count < 0) break
            total += count
            // The total is checked before each write, so a file one byte over 5,242,880 throws and
            // that chunk is never written.
            if (total > 5 * 1024 * 1024) throw DocumentFailure("\u6587\u4ef6\u4e0d\u80fd\u8d85\u8fc7 5 MB\u3002")
            body.write(chunk, 0, count)
        }
        // A readable stream with zero bytes is rejected here; a null stream throws separately
        // below.
        if (total == 0) throw DocumentFailure("\u6587\u4ef6\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002")
    } ?: throw DocumentFailure("\u65e0\u6cd5\u8bfb\u53d6\u6587\u4ef6\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002")
    body.write("\r\n--$boundary--\r\n".toByteArray())
    // The Content-Type must carry the same boundary string that frames the body.
    return JSONObject(requestBytes(path, token, body.toByteArray(), "multipart/form-data; boundary=$boundary"))
}
