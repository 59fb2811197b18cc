package com.galteBex.gxDisplay

// Which GUI a choice selects.
enum class GuiSource { LOCAL, VRM, NOTHING }
