/*
 * Lets a sign-service job end itself through short final methods that all reduce to two calls of
 * selector.resultMapper.report: a failure code with a null map, or OK with a map. The constructor
 * hands resultMapper to CommandTask as its dispatcher and the reporter as its target, so
 * CommandTask's exception codes reach the same pair as these reports.
 */
package app.signer;

import java.util.Map;

import app.common.Reporter;
import command.CommandTask;
import logging.Logger2;
import logging.LoggerFactory;

/**
 * A job of the sign service. It runs on the dispatcher's worker thread (CertSelector.resultMapper)
 * and ends in exactly one report to its reporter: fail with a code, or succeed with a result map.
 * CommandTask.run runs it: an exception out of execute ends the job with ERROR (an interruption
 * with OPERATION_CANCELED), the dispatcher's codes.
 */
public abstract class SignTask extends CommandTask {
    public static final Logger2 LOG = LoggerFactory.getLogger(SignTask.class);

    public final CertSelector selector;
    public final Reporter reporter;

    public SignTask(CertSelector selector, Reporter reporter) {
        // selector is read before any field is set, so a null selector throws NullPointerException
        // here.
        super(selector.resultMapper, reporter);
        this.selector = selector;
        this.reporter = reporter;
    }

    /** Ends the job with the code and no result. */
    public final void fail(ResultCode code) {
        // fail and succeed call report directly rather than CommandTask.reply, so reply's finished
        // flag is neither checked nor set by them.
        this.selector.resultMapper.report(this.reporter, code, null);
    }

    public final void finishWith(ResultCode code) {
        fail(code);
    }

    public final void onResult(ResultCode code) {
        fail(code);
    }

    /** Ends the job with OK and no result. */
    public final void succeed() {
        this.selector.resultMapper.report(this.reporter, ResultCode.OK, null);
    }

    public final void finishJob() {
        succeed();
    }

    /** Ends the job with OK and the result map (a Map or a CallbackAdapter holding one). */
    public final void succeed(Object result) {
        // A CallbackAdapter is unwrapped to its target. A null result stays null and reports OK
        // with no map, while any other object that is not a Map throws ClassCastException at the
        // cast.
        Object data = result instanceof CallbackAdapter ? ((CallbackAdapter) result).target : result;
        this.selector.resultMapper.report(this.reporter, ResultCode.OK, (Map) data);
    }

    public final void complete(Object result) {
        succeed(result);
    }

    public final void submit(Object result) {
        succeed(result);
    }

    public final void onCallbackReady(Object result) {
        succeed(result);
    }
}
