/*
 * Reply to an email check; valid reads false when the reply leaves it out.
 */
package flipboard.model.flapresponse;


/**
 * Reply to checking an email address for sign-up: valid when it can be used for a new account.
 */
public class CheckEmailResponse extends FlipboardBaseResponse {

    public static final int ERRORCODE_ACCOUNT_ALREADY_EXISTS = 1104;

    public boolean valid;
}
