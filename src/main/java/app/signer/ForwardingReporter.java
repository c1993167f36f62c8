/*
 * Passes every report call unchanged to the wrapped Reporter. The class and method are not final,
 * so subclasses can override report and still delegate.
 */
package app.signer;

import app.common.Reporter;

public class ForwardingReporter implements Reporter {
    public final Reporter delegate;

    public ForwardingReporter(Reporter eventReporter) {
        this.delegate = eventReporter;
    }

    @Override // app.common.Reporter
    public void report(Object result, String code, String message) {
        this.delegate.report(result, code, message);
    }
}
