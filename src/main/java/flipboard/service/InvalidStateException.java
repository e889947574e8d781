/*
 * An IllegalStateException subtype that is made with neither a message nor a cause.
 */
package flipboard.service;

/**
 * Thrown when the server refuses a change because a limit is reached, e.g. the most favorites or
 * magazines a user can have.
 */
public class InvalidStateException extends IllegalStateException {
    public InvalidStateException() {
        super();
    }
}
