/*
 * Stores the onboarding state as an int in the app preferences under one fixed key, defaulting to
 * 1.
 */
package flipboard.util

import flipboard.service.FlipboardManager

object OnboardingPrefs {
    @JvmStatic fun putOnboardingState(key: String, value: Int) {
        FlipboardManager.instance.preferences.edit().putInt(key, value).apply()
    }

    fun getOnboardingState(): Int {
        val state = FlipboardManager.instance.preferences.getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
        // A negative stored value, for example -1, is reset to 1 and written back, so later reads
        // get 1 directly.
        return if (state < 0) {
            putOnboardingState("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
            1
        } else state
    }

    @JvmStatic fun clearOnboardingState() {
        FlipboardManager.instance.preferences.edit().remove("flipboard.app.PREF_KEY_ONBOARDING_STATE").apply()
    }
}
