package app.signer;

import android.text.TextUtils;

import com.google.android.gms.internal.measurement.J3;
import app.bridge.FingerprintBridge;
import app.common.ConfirmDialogHelper;
import callbacks.ResultCallback;
import common.ResultHandler;


public final class CallbackRunnable implements Runnable {
	public final int mode;
	public final Object target;
	public final Object result;
	public final Object input;
	public final Object name;
	public final Object extra;

	@Override
    public final void run() {
		switch (mode) {
			case 0: {
				SignService that = (SignService) this.target;
				String callback = (String) this.name;
				String string = (String) this.input;
				try {
					String args;
					args = (!TextUtils.isEmpty(string) ? "JSON.stringify(" + string + ")" : "''");
					String jsCmd = callback + "('" + (String) this.result + "','" + (String) this.extra + "',''," + args + ")";
					SignService.LOG.traceValue(jsCmd, "js callback: {}");
					that.webView.evaluateJavascript(jsCmd, null);

				} catch (Exception ex) {
					SignService.LOG.warn("js callback error: ", ex);
					ResultCode resultCode = ResultCode.OK;
					String jsCmd = callback + "('" + String.valueOf(5001) + "','CallBack error," + ex.getMessage() + "','','')";
					that.webView.evaluateJavascript(jsCmd, null);
				}
				return;
			}
			case 3:
				try {
					((ResultHandler) this.input).onRequestResult(this.name, (ResultCallback) this.extra);
				} catch (Throwable ex) {
					ConfirmDialogHelper.LOG.error("invoke error", ex);
					Enum errorResult = ((ConfirmDialogHelper) this.target).errorResult;
					((J3) this.result).b_2 = errorResult;
					((ResultCallback) this.extra).latch.countDown();
				}
				return;
			default: {
				String callback = (String) this.name;
				String string = (String) this.input;
				FingerprintBridge that = (FingerprintBridge) this.target;
				if (that.webView == null) {
					FingerprintBridge.LOG.trace("webview is null upon callback");
					return;
				}

		        try {
		            String args;
		            args = (!TextUtils.isEmpty(string) ? "JSON.stringify(" + string + ")" : "''");
		            String jsCmd = callback + "('" + (String) this.result + "','" + (String) this.extra + "',''," + args + ")";
		            FingerprintBridge.LOG.traceValue(jsCmd, "js callback: {}");
		            that.webView.evaluateJavascript(jsCmd, null);

		        } catch (Exception ex) {
		            FingerprintBridge.LOG.warn("js callback error: ", ex);
		            app.bridge.ResultCode resultCode = app.bridge.ResultCode.OK;
		            String jsCmd = callback + "('" + String.valueOf(5001) + "','CallBack error," + ex.getMessage() + "','','')";
		            that.webView.evaluateJavascript(jsCmd, null);
		        }
				return;
			}
		}
	}

	public CallbackRunnable(Object target, Object input, Object name, Object result, Object extra, int mode) {
		this.mode = mode;
		this.target = target;
		this.input = input;
		this.name = name;
		this.result = result;
		this.extra = extra;
	}

}
