package com.bravera

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import com.bravera.interfaceclasses.JavascriptInterface
import com.bravera.interfaceclasses.WebAppInterface

/**
 * Shows the web app in a WebView and joins its two JavaScript bridges; the Activity is their
 * context, so they can start viewers and ask for permissions.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val webView = WebView(this)
        // JavaScript must be on: the page calls both bridges, and the blob snippet runs as page
        // script.
        webView.settings.javaScriptEnabled = true
        // Keeps the web app's pages in the app rather than handing them to a browser
        webView.webViewClient = WebViewClient()

        val javascriptInterface = JavascriptInterface(this)
        // Kept in a local so the download listener can build its snippet; the snippet calls back
        // through this "Android" name.
        webView.addJavascriptInterface(javascriptInterface, "Android")
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidInterface")

        // Only the page can read its own blob URLs, so the snippet runs there and calls back
        webView.setDownloadListener { url, _, _, _, _ ->
            webView.evaluateJavascript(javascriptInterface.getBase64StringFromBlobUrl(url), null)
        }

        setContentView(webView)
        webView.loadUrl(getString(R.string.web_app_url))
    }
}
