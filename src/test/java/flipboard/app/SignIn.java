/*
 * Signs up or signs in through AccountHelper, the same path the account screen uses, and blocks
 * until the listener reports. Results arrive as a string in an AtomicReference: "signed in", or
 * "failed: " followed by the message, so a failed assertion shows the server's reason. newAccount
 * and existing also launch the app first and return the screen it ends on.
 */
package flipboard.app;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

import flipboard.util.AccountHelper;

/** Signs up or in as the app's account screen does (through AccountHelper), and waits for the result. */
public final class SignIn {

    private SignIn() {
    }

    /** Signs up the email (a unique one per test); the same email signs in again. */
    public static void signUp(String email) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        // Every account made here gets the same password.
        AccountHelper.createAccount(email, "secret-1", null, listener(result));
        // A sign-up that never reports ends in awaitTrue's 30-second timeout rather than in this
        // assertion.
        awaitTrue(() -> result.get() != null);
        assertEquals("signed in", result.get());
    }

    /** Signs in to an existing account. */
    public static void signIn(String email, String password) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        AccountHelper.signIn(new AccountHelper.UserCredential(email, null, password, null, false, false), listener(result));
        awaitTrue(() -> result.get() != null);
        assertEquals("signed in", result.get());
    }

    /** Starts the app, then signs up a new account; returns the screen the app is on. */
    public static Activity newAccount(String email) throws Exception {
        Activity screen = Screens.launch();
        signUp(email);
        return screen;
    }

    /** Starts the app, then signs in to an existing account; returns the screen the app is on. */
    public static Activity existing(String email, String password) throws Exception {
        Activity screen = Screens.launch();
        signIn(email, password);
        return screen;
    }

    /**
     * Sets one string per outcome; the reference is non-null after the first callback, and a later
     * callback would overwrite it.
     */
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
