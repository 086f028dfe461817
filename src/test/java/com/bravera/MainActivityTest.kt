/*
 * These tests host MainActivity under Robolectric, take its WebView and both bridges back out, and
 * call the bridges directly instead of through page JavaScript. Each test starts from an emptied
 * storage folder, so saved files, media scans, notifications, toasts and started activities can be
 * checked against the folders and provider authorities the bridges use. Helpers build base64
 * payloads and write files into Downloads. Tests that expect a notification call
 * grantNotifications before the bridge, because posting depends on that permission.
 */
package com.bravera

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView

import com.bravera.interfaceclasses.JavascriptInterface
import com.bravera.interfaceclasses.WebAppInterface
import com.bravera.interfaceclasses.openFile
import com.bravera.interfaceclasses.showFileNotification

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var downloads: File

    @Before
    fun setUp() {
        // FileProvider caches its roots for the whole run, so every test keeps one storage folder,
        // with public Downloads under external storage as on a device.
        val storage = File("target/storage").absoluteFile
        // Files left by an earlier test are removed here, so the listFiles counts and exists
        // checks below only see what this test wrote.
        storage.deleteRecursively()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        // The public directory root is the storage folder itself, so the public Downloads folder
        // lands at storage/Download, and this field points there.
        downloads = File(storage, "Download")

        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity passes the WebView straight to setContentView, so it is the only child of
        // the content frame.
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    /**
     * Bridges are looked up by the names MainActivity registered them under; the cast fails the
     * test if a different object sits under that name.
     */
    private fun imageBridge() = shadowOf(webView).getJavascriptInterface("Android") as JavascriptInterface

    private fun fileBridge() = shadowOf(webView).getJavascriptInterface("AndroidInterface") as WebAppInterface

    private fun notifications() =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    private fun grantNotifications() =
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * NO_WRAP keeps the encoded payload on one line, as it would appear inside a data URL.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /**
     * Each file holds its own name as text, so only its path matters; mkdirs is needed because
     * setUp deleted the folder.
     */
    private fun savedFile(name: String) = File(downloads, name).apply { parentFile!!.mkdirs(); writeText(name) }

    // Start

    @Test
    fun startLoadsWebAppWithBothBridges() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(webView).webViewClient)
        // This address comes from the web_app_url string resource as resolved in the test build.
        assertEquals("http://localhost:8080/", shadowOf(webView).lastLoadedUrl)
        assertNotNull(imageBridge())
        assertNotNull(fileBridge())
    }

    // Blob download

    @Test
    fun blobDownloadEvaluatesSnippetThatCallsBackWithQuotedUrl() {
        // The double quote in the URL checks escaping: blob:x"y must appear in the snippet as the
        // literal "blob:x\"y".
        shadowOf(webView).downloadListener.onDownloadStart("blob:x\"y", "", "", "image/png", 0)

        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains("fetch(\"blob:x\\\"y\")"))
        assertTrue(script.contains("Android.processBase64Data(reader.result)"))
    }

    // Saving an image

    @Test
    fun imageIsSavedScannedNotifiedAndOpened() {
        // The negative first byte checks that a byte above 127 survives the base64 round trip
        // unchanged.
        val png = byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        imageBridge().processBase64Data("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))

        // single() fails the test if the save wrote no file or more than one.
        val saved = File(downloads, "Bravera_images").listFiles()!!.single()
        assertArrayEquals(png, saved.readBytes())
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.absolutePath))
        assertEquals("Download Complete", notifications().single().extras.getString(Notification.EXTRA_TITLE))
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The image path shares through the authority com.bravera.provider, while the file bridge
        // uses com.bravera.fileprovider (see the later tests).
        assertEquals("com.bravera.provider", viewer.data!!.authority)
    }

    @Test
    fun withFolderAppNotificationOpensFolderThroughContentUri() {
        // A file URI in the pending intent would throw on a device
        val folderApp = ComponentName("org.example.files", "org.example.files.Browse")
        // Registering an activity with a resource/folder filter makes a folder viewer resolvable,
        // which is what sends the image bridge down the folder-notification branch.
        shadowOf(activity.packageManager).addActivityIfNotPresent(folderApp)
        shadowOf(activity.packageManager).addIntentFilterForActivity(folderApp,
            IntentFilter(Intent.ACTION_VIEW, "resource/folder").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        imageBridge().processBase64Data("data:image/png;base64," + base64("png"))

        val folder = shadowOf(notifications().single().contentIntent).savedIntent
        assertEquals("resource/folder", folder.type)
        assertEquals("com.bravera.provider", folder.data!!.authority)
    }

    @Test
    fun dataThatIsNotPngDataUrlSavesNothing() {
        // Two rejected forms: a jpeg data URL, and bare base64 with no data-URL prefix at all.
        imageBridge().processBase64Data("data:image/jpeg;base64," + base64("jpeg"))
        imageBridge().processBase64Data(base64("raw"))

        assertTrue(File(downloads, "Bravera_images").listFiles()!!.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun brokenPngPayloadIsLoggedNotThrown() {
        // A single base64 character cannot be decoded; the test only requires that no file appears
        // and that no exception reaches the caller.
        imageBridge().processBase64Data("data:image/png;base64,A")

        assertTrue(File(downloads, "Bravera_images").listFiles()!!.isEmpty())
    }

    @Test
    fun twoImagesSavedWithinOneSecondKeepTheirOwnFiles() {
        // Waiting until the first half of a second puts both saves in the same clock second, so
        // two files prove that each save gets its own name even then.
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(10)
        imageBridge().processBase64Data("data:image/png;base64," + base64("first"))
        Thread.sleep(2)
        imageBridge().processBase64Data("data:image/png;base64," + base64("second"))

        assertEquals(2, File(downloads, "Bravera_images").listFiles()!!.size)
    }

    // Saving a file

    @Test
    fun fileFromDepositPageIsSavedToastedAndNotified() {
        grantNotifications()
        // The page URL matters here: a deposit/view page gets a toast and a notification, whereas
        // the deposit/list page in a later test gets neither.
        fileBridge().downloadBase64File(base64("statement"), "statement.pdf", "http://localhost:8080/deposit/view/7")

        assertEquals("statement", File(downloads, "statement.pdf").readText())
        assertEquals("Downloaded: statement.pdf", ShadowToast.getTextOfLatestToast())
        assertEquals(1, notifications().size)
    }

    @Test
    fun fileNameLeavingDownloadsWritesNothing() {
        // "../x" would resolve to storage/x, one level above Downloads; the bridge must write
        // nothing and show no toast.
        fileBridge().downloadBase64File(base64("x"), "../x", "http://localhost:8080/deposit/view/7")

        assertFalse(File(downloads.parentFile, "x").exists())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun fileFromOtherPageIsSavedWithoutToastOrNotification() {
        grantNotifications()
        fileBridge().downloadBase64File(base64("list"), "list.csv", "http://localhost:8080/deposit/list")

        assertEquals("list", File(downloads, "list.csv").readText())
        assertNull(ShadowToast.getLatestToast())
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun fileWithoutPageUrlIsSavedWithoutError() {
        // A null page URL is allowed; the file is still saved and nothing is logged under the
        // "error download" tag.
        fileBridge().downloadBase64File(base64("list"), "list.csv", null)

        assertEquals("list", File(downloads, "list.csv").readText())
        assertTrue(ShadowLog.getLogsForTag("error download").isEmpty())
    }

    // Download notification

    @Test
    fun notificationOpensFileThroughFileProvider() {
        grantNotifications()
        showFileNotification(activity, savedFile("a.pdf"))

        val notification = notifications().single()
        assertEquals("Download complete", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("com.bravera.fileprovider", shadowOf(notification.contentIntent).savedIntent.data!!.authority)
    }

    @Test
    fun withoutPermissionNothingIsPostedAndUserIsAskedBeforeSettings() {
        // No permission has been granted, so the call posts nothing and asks for
        // POST_NOTIFICATIONS instead.
        showFileNotification(activity, savedFile("a.pdf"))
        assertTrue(notifications().isEmpty())
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )

        // Asked once, with no rationale: refused for good
        showFileNotification(activity, savedFile("a.pdf"))
        assertTrue(notifications().isEmpty())
        assertEquals("Please enable it in Settings → App Info → Notifications.", ShadowToast.getTextOfLatestToast())
    }

    // Opening a file

    @Test
    fun openFileStartsViewerForItsMimeTypeOrToastsWithoutOne() {
        val file = savedFile("a.pdf")
        openFile(activity, file)

        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals("com.bravera.fileprovider", viewer.data!!.authority)
        assertEquals("application/pdf", viewer.type)

        // With checkActivities on, starting an intent that no activity resolves throws, and
        // openFile turns that into the toast checked below.
        shadowOf(activity.application).checkActivities(true)
        openFile(activity, file)
        assertEquals("No app found to open this file.", ShadowToast.getTextOfLatestToast())
    }
}
