/*
 * Lets page JavaScript save a Base64 payload into public Downloads under a name the page chooses;
 * for deposit pages, it also shows a toast and calls showFileNotification.
 */
package com.bravera.interfaceclasses

import android.content.Context
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.widget.Toast

import java.io.File

class WebAppInterface(private val context: Context) {

    @android.webkit.JavascriptInterface
    fun downloadBase64File(base64Data: String, fileName: String, url : String?) {
        try {
            // Invalid Base64 throws IllegalArgumentException here, which ends in the failure
            // toast.
            val fileBytes = Base64.decode(base64Data, Base64.DEFAULT)
            val downloadDirectory =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(
                downloadDirectory,
                fileName
            )
            // Comparing canonical paths rejects names such as "../x" that escape Downloads; the
            // trailing separator also rejects a sibling such as "DownloadsX".
            if (!file.canonicalPath.startsWith(downloadDirectory.canonicalPath + File.separator)) {
                Log.d("error download", "File name resolves outside Downloads: $fileName")
                return
            }
            // The name may contain subfolders, which are created here.
            file.parentFile?.mkdirs()
            // An existing file with the same name is overwritten.
            file.outputStream().use { it.write(fileBytes) }

            // A null url is not a deposit page.
            if (url != null && url.contains("deposit/view/")) {
                Toast.makeText(context, "Downloaded: $fileName", Toast.LENGTH_SHORT).show()
                showFileNotification(context, file)
                Log.d("message test", url)
            }
        } catch (e: Exception) {
            Log.d("error download", "$e")
            Toast.makeText(context, "Download failed: $fileName", Toast.LENGTH_SHORT).show()
        }
    }
}
