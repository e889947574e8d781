/*
 * Overrides updateOrientation to request SCREEN_ORIENTATION_USER, so the user's own rotation
 * setting decides; all else comes from DetailActivity.
 */
package flipboard.activities;

import android.content.pm.ActivityInfo;

/**
 * The article reader for items that turn with the device: where the plain reader is held upright
 * on phones, this one follows the user's rotation.
 */
public class DetailActivityStayOnRotation extends DetailActivity {
    @Override
    protected void updateOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
