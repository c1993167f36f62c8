/*
 * Runs one of several deferred callbacks, chosen by mode, with its inputs held in untyped fields
 * that each mode casts to its own types. Mode 0 and the default path each build a JavaScript call
 * from a result code, a message and an optional JSON expression, then evaluate it in a WebView:
 * mode 0 uses SignService and the default path uses FingerprintBridge. Mode 3 invokes a
 * ResultHandler; if that throws, it records an error result and releases the thread waiting on the
 * callback's latch. Any mode other than 0 and 3 takes the default path.
 */
package app.signer;

/* first-commit code kept out of the compile: it needs library internals with no public API
import android.os.RemoteException;
*/
import android.text.TextUtils;

import com.google.android.gms.internal.measurement.J3;
/* first-commit code kept out of the compile: it needs library internals with no public API
import com.google.android.gms.internal.measurement.K_2;
*/
import app.bridge.FingerprintBridge;
import app.common.ConfirmDialogHelper;
import callbacks.ResultCallback;
import common.ResultHandler;

/* first-commit code kept out of the compile: it needs library internals with no public API
import d1.C_2;
import d1.J_2;
import d1.O0_2;
import d1.e0_2;
import d1.g1_2;
import d1.i1_2;
import app.bridge.BridgeResultCode;
import app.bridge.FingerprintBridge;
import callbacks.ResultHandler;
import dialog.ConfirmDialogHelper;
import dialog.Invoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
*/

public final class CallbackRunnable implements Runnable {
	/**
	 * Selects the branch taken in run; the five fields below change meaning with each mode.
	 */
	public final int mode;
	/**
	 * In the script modes, target is the SignService or FingerprintBridge, name is the script
	 * function, result is the result code text, extra is the message and input is the JSON
	 * expression. In mode 3, target is the ConfirmDialogHelper, input is the ResultHandler, name
	 * is the request, extra is the ResultCallback and result is the holder that receives an error.
	 */
	public final Object target;
	public final Object result;
	public final Object input;
	public final Object name;
	public final Object extra;

/* first-commit code kept out of the compile: it needs library internals with no public API
	public CallbackRunnable(O0_2 target, AtomicReference result, String input, String name, i1_2 extra) {
		this.mode = 1;
		this.target = target;
		this.result = result;
		this.input = input;
		this.name = name;
		this.extra = extra;
	}

*/
	@Override
    public final void run() {
		switch (mode) {
			case 0: {
				SignService that = (SignService) this.target;
				String callback = (String) this.name;
				String string = (String) this.input;
				try {
					String args;
					// A non-empty input is inserted as a raw script expression wrapped in
					// JSON.stringify, so it must already be valid script. An empty or null input
					// sends an empty string instead.
					args = (!TextUtils.isEmpty(string) ? "JSON.stringify(" + string + ")" : "''");
					// Example: name cb, result 0, extra it's and input {a:1} give
					// cb('0','it\'s','',JSON.stringify({a:1})). Only the message passes through
					// jsText.
					String jsCmd = callback + "('" + (String) this.result + "','" + jsText((String) this.extra) + "',''," + args + ")";
					SignService.LOG.traceValue(jsCmd, "js callback: {}");
					that.webView.evaluateJavascript(jsCmd, null);

				} catch (Exception ex) {
					SignService.LOG.warn("js callback error: ", ex);
					// The fallback call keeps the same four-argument shape, with the ERROR code
					// first and the escaped exception message after the text CallBack error.
					String jsCmd = callback + "('" + ResultCode.ERROR.getCode() + "','CallBack error," + jsText(ex.getMessage()) + "','','')";
					that.webView.evaluateJavascript(jsCmd, null);
				}
				return;
			}
/* first-commit code kept out of the compile: it needs library internals with no public API
			case 1: {
				AtomicReference result = (AtomicReference) this.result;
				synchronized (result) {
					try {
						O0_2 target = (O0_2) this.target;
						C_2 service = target.d;
						if (service == null) {
							J_2 log = ((e0_2) target.a).i;
							e0_2.k(log);
							log.f.e("(legacy) Failed to get conditional properties; not connected to service",
									null, (String) this.input, (String) this.name);
							result.set(Collections.EMPTY_LIST);
							return;
						}
						if (TextUtils.isEmpty(null)) {
							i1_2 extra = (i1_2) this.extra;
							result.set(service.q((String) this.input, (String) this.name, extra));
						} else {
							result.set(service.r(null, (String) this.input, (String) this.name));
						}
						target.t();
					} catch (RemoteException ex) {
						J_2 log = ((e0_2) ((O0_2) this.target).a).i;
						e0_2.k(log);
						log.f.e("(legacy) Failed to get conditional properties; remote exception",
								null, (String) this.input, ex);
						result.set(Collections.EMPTY_LIST);
					} finally {
						// wakes the thread waiting on the reference
						result.notify();
					}
				}
				return;
			}
			case 2: {
				i1_2 request = (i1_2) this.result;
				String name = (String) this.name;
				String input = (String) this.input;
				K_2 receiver = (K_2) this.extra;
				O0_2 target = (O0_2) this.target;
				e0_2 host = (e0_2) target.a;
				ArrayList list = new ArrayList<>();
				try {
					C_2 service = target.d;
					if (service == null) {
						J_2 log = host.i;
						e0_2.k(log);
						log.f.d("Failed to get conditional properties; not connected to service", input, name);
					} else {
						list = g1_2.r(service.q(input, name, request));
						target.t();
					}
				} catch (RemoteException ex) {
					J_2 log = host.i;
					e0_2.k(log);
					log.f.e("Failed to get conditional properties; remote exception", input, name, ex);
				} finally {
					g1_2 util = host.l;
					e0_2.i(util);
					util.A(receiver, list);
				}
				return;
			}
*/
			case 3:
				// On success this branch does nothing more; the latch is touched only on the
				// failure path.
				try {
					((ResultHandler) this.input).onRequestResult(this.name, (ResultCallback) this.extra);
				} catch (Throwable ex) {
					ConfirmDialogHelper.LOG.error("invoke error", ex);
					// Any Throwable is caught, so the waiting thread is not left blocked. The
					// helper's errorResult is written into the b_2 field of the result object
					// before the latch is counted down, so the waiter sees the error once it
					// wakes.
					Enum errorResult = ((ConfirmDialogHelper) this.target).errorResult;
					((J3) this.result).b_2 = errorResult;
					((ResultCallback) this.extra).latch.countDown();
				}
				return;
			default: {
				String callback = (String) this.name;
				String string = (String) this.input;
				FingerprintBridge that = (FingerprintBridge) this.target;
				// With no WebView the callback is dropped after a trace log, and nothing is sent
				// later.
				if (that.webView == null) {
					FingerprintBridge.LOG.trace("webview is null upon callback");
					return;
				}

		        try {
		            String args;
		            args = (!TextUtils.isEmpty(string) ? "JSON.stringify(" + string + ")" : "''");
		            String jsCmd = callback + "('" + (String) this.result + "','" + jsText((String) this.extra) + "',''," + args + ")";
		            FingerprintBridge.LOG.traceValue(jsCmd, "js callback: {}");
		            that.webView.evaluateJavascript(jsCmd, null);

		        } catch (Exception ex) {
		            FingerprintBridge.LOG.warn("js callback error: ", ex);
		            // This path reports the ERROR code of app.bridge.ResultCode, not the signer's
		            // ResultCode used by mode 0.
		            String jsCmd = callback + "('" + app.bridge.ResultCode.ERROR.getCode() + "','CallBack error," + jsText(ex.getMessage()) + "','','')";
		            that.webView.evaluateJavascript(jsCmd, null);
		        }
				return;
			}
		}
	}

	/** The text of a single-quoted script string: backslashes, quotes and line ends escaped. */
	public static String jsText(String text) {
		// Backslashes are doubled first so that the backslashes added for quotes and line ends are
		// not doubled again. A null text becomes the word null through String.valueOf. Example:
		// a'b becomes a\'b.
		return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * The parameter order (target, input, name, result, extra, mode) differs from the field order,
	 * so callers must pass arguments in exactly this order.
	 */
	public CallbackRunnable(Object target, Object input, Object name, Object result, Object extra, int mode) {
		this.mode = mode;
		this.target = target;
		this.input = input;
		this.name = name;
		this.result = result;
		this.extra = extra;
	}

}
