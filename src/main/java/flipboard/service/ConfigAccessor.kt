package flipboard.service

import flipboard.model.ConfigSetting

/**
 * Utility class that provides access to `config.json` settings.
 */
object ConfigAccessor {
    /**
     * Same nullable result as ConfigLoader.getConfig; first call may block on file parsing.
     */
    @JvmStatic fun getConfig(): ConfigSetting {
        return ConfigLoader.getConfig()
    }
}
