package com.galteBex.gxDisplay

import android.content.Context
import android.net.Uri
import android.util.Log

import java.io.IOException

import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.NavigationDelegate
import org.mozilla.geckoview.GeckoSession.NavigationDelegate.LoadRequest
import org.mozilla.geckoview.WebRequestError

// General Navigation delegate class
class NextPlusNavigationDelegate(
    private val context: Context
) : NavigationDelegate {

    /**
     * Log tag for the delegate's own messages, used by both the report parser and onLoadError.
     */
    val LOGTAG = "NextPlus"

    override fun onLoadRequest(session: GeckoSession, request: LoadRequest): GeckoResult<AllowOrDeny> {
        return handleRequest(request)
    }

    /**
     * Subframe loads get the same check, so a report navigation started from an iframe is also
     * caught and denied.
     */
    override fun onSubframeLoadRequest(session: GeckoSession, request: LoadRequest): GeckoResult<AllowOrDeny> {
        return handleRequest(request)
    }

    // A navigation to gxwatch:// carries what we asked the page to report, as a
    // query string. We stop the navigation here, so the page never loads it.
    private val MQTT_REPORT_SCHEME = "gxwatch://"

    /**
     * Always answers with an already completed GeckoResult, so GeckoView never waits on this
     * delegate.
     */
    private fun handleRequest(request: LoadRequest): GeckoResult<AllowOrDeny> {

        if (request.uri.startsWith(MQTT_REPORT_SCHEME)) {
            try {
                val u = Uri.parse(request.uri)
                MqttWatch.record(
                    observedNow = u.getQueryParameter("observed") == "1",
                    sinceMs = u.getQueryParameter("since")?.toLongOrNull() ?: -1,
                    socketCount = u.getQueryParameter("sockets")?.toIntOrNull() ?: 0,
                    pageVisible = u.getQueryParameter("visible") == "1"
                )
            } catch (e: Exception) {
                // A report that fails to parse is only logged. MqttWatch keeps its previous values
                // and the navigation is still denied below.
                Log.d(LOGTAG, "could not read an MQTT report: ${e.message}")
            }
            // Denied even when parsing failed, so the page never leaves for the report URI.
            return GeckoResult.fromValue(AllowOrDeny.DENY)
        }

        // Every URI that is not a report loads normally.
        return GeckoResult.fromValue(AllowOrDeny.ALLOW)
    }

    /**
     * The uri may be null. It is passed through redactedUrl before it is logged or put into the
     * error page URL.
     */
    override fun onLoadError(
        session: GeckoSession,
        uri: String?,
        error: WebRequestError
    ): GeckoResult<String> {
        Log.d(LOGTAG, "onLoadError=" +  redactedUrl(uri) + " error category=" + error.category + " error=" + error.code)
        // Title, message and image path all come from ErrorTypes, keyed only by the numeric error
        // code.
        val errorTypes = ErrorTypes(error.code)
        // When ErrorTypes gives no image path, the image parameter is sent empty.
        val img = if(errorTypes.imagePath != null) errorTypes.imagePath ?: "default_image_path" else ""
        // True only for ERROR_SECURITY_SSL and ERROR_SECURITY_BAD_CERT. It becomes showSSL=true in
        // the query, while every other code sends showSSL=false.
        val advancedSSL = error.code == WebRequestError.ERROR_SECURITY_SSL || error.code == WebRequestError.ERROR_SECURITY_BAD_CERT

        val encUrl: String
        // Only probes that the bundled page exists. A missing asset is printed, and the URL below
        // is built and returned either way.
        try {
            context.assets.open("errorPages/error_page_js.html").close()
        } catch (e: IOException) {
            println("file not found")
        }
        // Values are joined as they are; only the redacted URI goes through Uri.encode, so title
        // and description text is placed into the query unescaped.
        encUrl = "resource://android/assets/errorPages/error_page_js.html" +
                "?&title=" + errorTypes.title +
                "&button=" + "error_page_refresh" +
                "&description=" + errorTypes.message +
                "&image=" + img +
                "&code=" + error.code +
                "&showSSL=" + advancedSSL +
                "&badCertAdvanced=" + "bad_cert_advanced" +
                "&badCertTechInfo=" + "bad_cert_tech_info" +
                Uri.encode(redactedUrl(uri)) +
                "&badCertGoBack=" + "bad_cert_back" +
                "&badCertAcceptTemporary=" + "bad_cert_accept_temporary"
        Log.d(LOGTAG, " advancedSSL" + advancedSSL + " urlEncodedErrorPagey=" + encUrl)
        // GeckoView loads the returned string as the error page in place of the failed one.
        return GeckoResult.fromValue(encUrl.replace("<ul>", "<ul role=\"presentation\">"))
    }
}
