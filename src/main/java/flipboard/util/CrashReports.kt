package flipboard.util

import com.crashlytics.android.Crashlytics

/** Utility for working with crash reporting  */
object CrashReports {

    /**
     * Reports [throwable] as a non-fatal exception with [info] attached.
     */
    @JvmStatic
    fun reportWithInfo(throwable: Throwable, info: String?) {
        // Add any useful debug information to the report.
        Crashlytics.setString("extraInfo", info)
        // The extraInfo key is set before logging so it is attached to this report.
        Crashlytics.logException(throwable)
    }
}
