package app.signer;

import app.common.Reporter;

/**
 * Forwards every report unchanged to the wrapped reporter, with no filtering or buffering.
 */
public class ForwardingReporter implements EventReporter, Reporter {
    public final EventReporter delegate;

    public ForwardingReporter(EventReporter eventReporter) {
        this.delegate = eventReporter;
    }

    @Override // app.signer.EventReporter
    public void report(Object obj, String str, String str2) {
        this.delegate.report(obj, str, str2);
    }
}
