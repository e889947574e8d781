package flipboard.service.login;

import android.app.Activity;
import android.content.Intent;

/** Signs in with one provider. The provider's screens report back through the activity's results. */
public interface SsoHandler {
    /** Starts the provider's sign-in from the activity. */
    void startSignIn(Activity activity);

    /** Takes the activity result if it is this provider's; returns whether it was. */
    boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
