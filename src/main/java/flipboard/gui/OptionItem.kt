package flipboard.gui

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

/**
 *
 * An item with an action that is invoked when the item is clicked. For general use
 * items, use [OptionItem.ResourceOption] which allows you to specify a string resource title and an
 * icon resource. For an account option, use [OptionItem.AccountOption], which takes a name and an
 * avatar URL.
 *
 */
sealed class OptionItem private constructor(internal val optionAction: () -> Unit) {
    /**
     * The title and icon are Android resource ids, resolved when the item is shown, not strings or
     * drawables.
     */
    class ResourceOption constructor(@StringRes internal val titleRes: Int, @DrawableRes internal val iconRes: Int, optionAction: () -> Unit)
        : OptionItem(optionAction)

    /**
     * The avatar is given by URL rather than a resource id, so it has to be loaded at display
     * time.
     */
    class AccountOption constructor(internal val optionName: String, internal val accountAvatarUrl: String, optionAction: () -> Unit)
        : OptionItem(optionAction)
}
