package app.cert;

/**
 * Posted on EventBusRegistry.bus when a password check changed a cert's state (locked or erased).
 */
public final class CertChangedEvent {
}
