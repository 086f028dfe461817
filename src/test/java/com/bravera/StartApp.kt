package com.bravera

import android.view.ViewGroup
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: Robolectric hosts MainActivity and this prints what the app shows.
 * Its name keeps it out of the test command; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    /**
     * Prints rather than asserts, so it passes whenever the activity starts.
     */
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)

        println("WebView loads: ${webView.lastLoadedUrl}")
        for (name in listOf("Android", "AndroidInterface")) {
            // Prints null for a name with no bridge attached.
            println("Bridge $name: ${webView.getJavascriptInterface(name)?.javaClass?.name}")
        }
    }
}
