package com.galteBex.gxDisplay

// The GUI source that was chosen, with the reason for the choice.
data class GuiChoice(
    val source: GuiSource,
    val reason: String
)
