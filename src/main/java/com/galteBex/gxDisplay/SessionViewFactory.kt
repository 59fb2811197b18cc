package com.galteBex.gxDisplay

import android.content.Context
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView

// Function to produce a GeckoView with a session attached.
internal class SessionViewFactory(
    private val session: GeckoSession,
) : (Context) -> GeckoView {
    /**
     * Each call builds a new GeckoView attached to the same session object.
     */
    override fun invoke(context: Context): GeckoView {
        val view = GeckoView(context)
        view.session = session
        return view
    }
}
