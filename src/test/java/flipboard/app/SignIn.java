package flipboard.app;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

import flipboard.util.AccountHelper;

/** Starts the app and signs in as its account screen does; returns the screen the app is on. */
public final class SignIn {

    private SignIn() {
    }

    /** Signs up a new account (a unique e-mail per test). */
    public static Activity newAccount(String email) throws Exception {
        Activity screen = Screens.launch();
        AtomicReference<String> result = new AtomicReference<>();
        AccountHelper.createAccount(email, "secret-1", null, listener(result));
        awaitTrue(() -> result.get() != null);
        assertEquals("signed in", result.get());
        return screen;
    }

    /** Signs in to an existing account. */
    public static Activity existing(String email, String password) throws Exception {
        Activity screen = Screens.launch();
        AtomicReference<String> result = new AtomicReference<>();
        AccountHelper.signIn(new AccountHelper.UserCredential(email, null, password, null, false, false), listener(result));
        awaitTrue(() -> result.get() != null);
        assertEquals("signed in", result.get());
        return screen;
    }

    private static AccountHelper.ResultListener listener(AtomicReference<String> result) {
        return new AccountHelper.ResultListener() {
            @Override
            public void onSignInSuccess(AccountHelper.SignInMethod signInMethod, boolean existingUser, AccountHelper.UserCredential credential) {
                result.set("signed in");
            }

            @Override
            public void onSignInFailure(String s) {
                result.set("failed: " + s);
            }
        };
    }
}
