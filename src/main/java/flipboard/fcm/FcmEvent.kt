package flipboard.fcm

/**
 * Sealed so subscribers to the registrar's event bus can match every event type exhaustively.
 */
sealed class FcmEvent
