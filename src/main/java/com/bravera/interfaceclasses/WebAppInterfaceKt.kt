@file:JvmName("WebAppInterfaceKt")

package com.bravera.interfaceclasses

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File

/**
 * The authority "<package>.fileprovider" differs from the ".provider" one used by
 * JavascriptInterface, so both must be declared for both paths to work.
 */
fun openFile(context: Context, file: File) {
    try {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )

        val extension = file.extension.lowercase() // e.g., "pdf", "mp3", "mp4"
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            // NEW_TASK allows starting from a non-Activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No app found to open this file.", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to open file: ${e.message}", Toast.LENGTH_LONG).show()
    }
}


/**
 * On API 33+ without POST_NOTIFICATIONS, no notification is shown; with an Activity context the
 * user is either told to use Settings or asked for permission.
 */
fun showFileNotification(context: Context, file: File) {
    //If API level >= 33, check whether permission is granted
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Before any request there is no rationale either, so whether the user was asked is
        // remembered, and only one who was asked and refused for good gets the Settings toasts.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            val prefs = context.getSharedPreferences("notification_permission", Context.MODE_PRIVATE)

            // 0) Permission has been denied permanently or currently. Show info and return.
            if (context is Activity && prefs.getBoolean("requested", false) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.POST_NOTIFICATIONS)) {
                // The user has denied notifications permanently, inform them or handle accordingly.
                Toast.makeText(context, "You’ve disabled notification permission.", Toast.LENGTH_SHORT).show()
                // Toasts shown back to back appear one after another, so the second message
                // follows the first.
                Toast.makeText(context, "Please enable it in Settings → App Info → Notifications.", Toast.LENGTH_LONG).show()
            } else if (context is Activity) {
                // 1) Permission has not been denied yet, request again.
                Toast.makeText(context, "Notification permission needed to show download alerts.", Toast.LENGTH_LONG).show()
                prefs.edit().putBoolean("requested", true).apply()

                // Any result arrives in the Activity's onRequestPermissionsResult, and this
                // download is not retried.
                ActivityCompat.requestPermissions(
                    context,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1001 // any request code
                )

            }
            // If permission is NOT granted, just do nothing.
            return
        }
    }

    // This channel is separate from "download_channel" in JavascriptInterface, so the user sees
    // two download channels.
    val channelId = "download_complete_channel"

    // 1) Create our notification channel
    val channel = NotificationChannel(
        channelId,
        "Downloads",
        NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
        description = "Notifications for completed downloads"
    }
    context.getSystemService(NotificationManager::class.java)
        .createNotificationChannel(channel)

    // 2) Build a content URI via FileProvider
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )

    val extension = file.extension.lowercase() // e.g., "pdf", "mp3", "mp4"
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"

    // 3) Build an Intent to open it
    val openIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType)
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
    }
    // Using file.hashCode() as the request code keeps a distinct PendingIntent per file, so
    // FLAG_UPDATE_CURRENT does not retarget other notifications.
    val pendingIntent = PendingIntent.getActivity(
        context,
        file.hashCode(),
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // 4) Build and show
    val note = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle("Download complete")
        .setContentText("File saved to your Downloads folder:\n ${file.name}")
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .build()

    // The same hash as ID means saving the same path again replaces its notification, while
    // different files stack.
    NotificationManagerCompat.from(context).notify(file.hashCode(), note)
}
