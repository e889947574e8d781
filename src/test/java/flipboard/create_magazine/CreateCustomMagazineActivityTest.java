/*
 * Creates a magazine through CreateCustomMagazineActivity: a new account launches the screen, the
 * test types a title, turns on the privacy toggle and presses create. It then waits for the
 * activity's OK result and looks up the returned remote id in the user's magazines to check the
 * title and the private visibility.
 */
package flipboard.create_magazine;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.app.SignIn;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;

/** J36: "create a magazine" makes it on the server and adds it to the user's magazines. */
@RunWith(RobolectricTestRunner.class)
public class CreateCustomMagazineActivityTest {

    @Test
    public void createAPrivateMagazine() throws Exception {
        // A fixed, unique email gives this test its own account.
        Activity screen = SignIn.newAccount("n36@example.com");
        // The launch is only recorded by the shadow, so the activity is built below from the
        // intent it fired.
        CreateCustomMagazineActivity.LAUNCHER.launch((FlipboardActivity2) screen, CreateCustomMagazineActivity.MagazineType.Magazine, false, "test", 1);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        CreateCustomMagazineActivity create = Robolectric.buildActivity(CreateCustomMagazineActivity.class, intent).setup().get();

        create.getTitleView().setText("Seed Notes");
        // One click sets the magazine to private, which is what the last assertion checks.
        create.findViewById(R.id.create_magazine_privacy_toggle).performClick();
        create.findViewById(R.id.create_magazine_button).performClick();
        // Creating the magazine goes to the server, so the result is set asynchronously and polled
        // here.
        awaitTrue(() -> shadowOf(create).getResultCode() == Activity.RESULT_OK);
        String remoteId = shadowOf(create).getResultIntent().getStringExtra(CreateMagazineExtras.remoteIdExtra);
        // The new magazine is found in the signed-in user's list by the remote id from the result.
        Magazine made = FlipboardManager.getInstance().getUser().getMagazine(remoteId);
        assertEquals("Seed Notes", made.title);
        assertEquals("private", made.magazineVisibility.key);
    }
}
