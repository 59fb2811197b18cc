/*
 * Finishes a pending touch unlock after the configured delay by marking touch unlocked and
 * clearing the in-progress flag.
 */
package com.galteBex.gxDisplay

import kotlinx.coroutines.delay

internal suspend fun touchUnlockAfterDelay(activity: MainActivity) {
    if (!activity.touchUnlocking.value) return
    delay(activity.touchUnlockDelayMs)
    activity.touchUnlockedForNow.value = true
    activity.touchUnlocking.value = false
}
