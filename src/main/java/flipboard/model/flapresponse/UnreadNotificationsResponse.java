/*
 * Adds an unread notification count to the base success and error reply.
 */
package flipboard.model.flapresponse;


/**
 * The number of unread notifications.
 */
public class UnreadNotificationsResponse extends FlipboardBaseResponse {

    public int unreadCount;
}
