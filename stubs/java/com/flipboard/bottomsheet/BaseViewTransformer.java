// Stand-in for the bottom sheet library's com.flipboard.bottomsheet.BaseViewTransformer (not served by any registry).
package com.flipboard.bottomsheet;

/**
 * Adds nothing to ViewTransformer; subclasses must implement transformView themselves.
 */
public abstract class BaseViewTransformer implements ViewTransformer {
}
