/*
 * Carries the server's answer on whether a requested username is still free.
 */
package flipboard.model.flapresponse;


/**
 * Reply to checking whether a username is still free.
 */
public class CheckUsernameResponse extends FlipboardBaseResponse {

    public String username;
    public boolean available;
}
