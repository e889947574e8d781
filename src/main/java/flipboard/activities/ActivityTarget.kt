package flipboard.activities

/**
 * Common representation of a nav target that points to an Activity
 */
class ActivityTarget(name: String?): NamedTarget(name)
