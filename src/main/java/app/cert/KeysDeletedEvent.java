/*
 * Carries the company number and user id; both stay null unless set.
 */
package app.cert;

/**
 * Posted on EventBusRegistry.bus after the keys of a company user's certs were removed.
 */
public final class KeysDeletedEvent {
    public String comNo;
    public String userId;
}
