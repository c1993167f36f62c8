package app.cert;

/**
 * Posted on EventBusRegistry.bus after a cert's key password was changed and stored.
 */
public final class PwdChangedEvent {
}
