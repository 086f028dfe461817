/*
 * Turns an image held at a blob URL in the web page into a PNG file in public storage, then
 * announces it and opens it. getBase64StringFromBlobUrl only builds a JavaScript snippet. Once the
 * WebView evaluates it, the page fetches the blob, reads it as a data URL and passes the result to
 * processBase64Data through a global object named Android. processBase64Data writes the decoded
 * bytes to a folder under Downloads named after the app label, has the media scanner index the
 * file, posts a notification and then starts a viewer. Both the notification and the viewer reach
 * files through content URIs from the FileProvider authority ending in ".provider".
 */
package com.bravera.interfaceclasses

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import com.bravera.R

import org.json.JSONObject

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class JavascriptInterface(var context: Context) {

    @android.webkit.JavascriptInterface
    fun getBase64StringFromBlobUrl(blobUrl: String): String {
        // Quoted and escaped so the URL cannot break out of the JavaScript string literal
        val quotedUrl = JSONObject.quote(blobUrl)
        // The returned script does nothing until the caller evaluates it in the WebView; if the
        // fetch or read fails there, the error goes only to the page console and processBase64Data
        // is never called.
        return """
        (async function() {
            try {
                console.log("Extracting blob from page context:", $quotedUrl);

                // Find the blob in JavaScript
                const response = await fetch($quotedUrl);
                const blob = await response.blob();
                const reader = new FileReader();

                reader.onloadend = function() {
                    console.log("Blob successfully converted to Base64.");
                    Android.processBase64Data(reader.result);
                };

                reader.readAsDataURL(blob);
            } catch (error) {
                console.error("Blob extraction error:", error);
            }
        })();
    """.trimIndent()
    }

    /**
     * Runs on a WebView binder thread, not the main thread; every failure is logged, and one while
     * saving is also shown in a toast.
     */
    @android.webkit.JavascriptInterface
    fun processBase64Data(base64Data: String) {
        Log.d("JavascriptInterface", "Received Base64 data from WebView.")

        // Get the app name
        val appName =
            context.applicationInfo.loadLabel(context.packageManager).toString()
        // For example, a label of "My App" gives "My_App", so files land in
        // Downloads/My_App_images.
        val formattedAppName = appName.replace("\\s".toRegex(), "_") // Replace whitespace with underscores

        val downloadDirectory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "${formattedAppName}_images"
        )

        if (!downloadDirectory.exists()) {
            // mkdirs also creates missing parents; if it fails, the data is dropped with only a
            // log line.
            val created = downloadDirectory.mkdirs()
            if (!created) {
                Log.e("JavascriptInterface", "Failed to create directory: ${downloadDirectory.absolutePath}")
                return
            } else {
                Log.d("JavascriptInterface", "Directory created: ${downloadDirectory.absolutePath}")
            }
        }

        // Milliseconds give each save its own name, so a quick second save keeps the first file.
        val fileName = "${formattedAppName}_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(Date())}_img.png"

        // readAsDataURL prefixes the blob's own MIME type, so a JPEG or any other non-PNG blob
        // ends here and is only logged.
        if (base64Data.startsWith("data:image/png;base64,")) {
            val base64Content = base64Data.replace("data:image/png;base64,", "")
            val file = File(downloadDirectory, fileName)

            try {
                // An invalid payload makes decode throw IllegalArgumentException, logged below.
                val decodedBytes = Base64.decode(base64Content, Base64.DEFAULT)
                // use closes the stream even when write throws.
                FileOutputStream(file).use { fos -> fos.write(decodedBytes) }
                Log.d("JavascriptInterface", "File saved: ${file.absolutePath}")

                // Scanning runs asynchronously, so the callback may log after this method has
                // returned.
                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/png")) { path, uri ->
                    Log.d("MediaScanner", "Scanned: $path, URI: $uri")
                }

                // Show download complete notification
                showDownloadNotification(downloadDirectory)

                // Automatically open the downloaded file
                openFile(file)
            } catch (e: Exception) {
                // This catch also covers the notification step, so an exception there shows this
                // toast and skips opening the file even though the file is already written.
                Log.e("JavascriptInterface", "Error saving file: ${e.message}")
                Toast.makeText(context, "Cannot save image", Toast.LENGTH_SHORT).show()
            }
        } else {
            Log.e("JavascriptInterface", "Invalid Base64 format.")
        }
    }


    /**
     * getUriForFile throws IllegalArgumentException unless a provider with this authority is
     * declared with paths covering the Downloads folder; that case is caught below.
     */
    private fun openFile(file: File) {
        try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.provider",
                file
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "image/png")
                // The read grant lets the chosen viewer open the content URI without storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("JavascriptInterface", "Error opening file: ${e.message}")
            Toast.makeText(context, "Cannot open file", Toast.LENGTH_SHORT).show()
        }
    }


    private fun showDownloadNotification(folder: File) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Try to open the saved folder, through a content URI: a file URI leaving the app throws
        // from Android 7 on
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Few apps handle the "resource/folder" type, so the resolveActivity check below
            // decides whether this intent is used at all.
            setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.provider", folder), "resource/folder")
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // When no activity can open the folder, tapping the notification opens the system
        // downloads screen instead.
        val pendingIntent = if (intent.resolveActivity(context.packageManager) != null) {
            // FLAG_IMMUTABLE gives the explicit mutability that Android 12 and later require for a
            // PendingIntent.
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            // Fallback to DownloadManager.ACTION_VIEW_DOWNLOADS
            val downloadIntent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply {
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            PendingIntent.getActivity(
                context,
                0,
                downloadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val channelId = "download_channel"
        val channelName = "Download Notifications"

        val channel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel that already exists does not duplicate it, so calling this on every
        // save is allowed.
        notificationManager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_logo) // Ensure this icon exists in res/drawable
            .setContentTitle("Download Complete")
            .setContentText("Tap to open ${folder.name}")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The fixed id 1 makes each new save replace the previous notification rather than add
        // another.
        notificationManager.notify(1, notification)
    }


}
