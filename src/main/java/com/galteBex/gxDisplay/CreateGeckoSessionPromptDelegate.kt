/*
 * Provides a GeckoView prompt delegate that overrides only the popup prompt; no other prompt is
 * overridden here.
 */
package com.galteBex.gxDisplay

import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

// No-op popup prompt delegate.
class CreateGeckoSessionPromptDelegate : GeckoSession.PromptDelegate {
    /**
     * Returns null rather than a GeckoResult, so no response is produced for the popup.
     */
    override fun onPopupPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.PopupPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? = null
}
