/*
 * Process-wide static record of the last sign-in; SignInUtil.signInMethodData reports unknown
 * while signInMethod is null.
 */
package flipboard.util;

/**
 * What the last sign-in did: whether it signed in an existing user (rather than creating an
 * account) and the sign-in method's name.
 */
public final class LoginState {

    public static boolean isExistingUser;

    public static String signInMethod;

    private LoginState() {
    }
}
