/*
 * Answers a device id query. The two pair values are sanitized and used to look up a stored device
 * id, and the reply adds app, OS and device model details. Missing input or an unknown device id
 * ends the task through fail. Success is reported through the selector's resultMapper with OK
 * rather than through submit.
 */
package app.signer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import app.security.DeviceNameFormatter;
import fido.RequestState;
import app.cert.filter.FilterException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class DeviceIdTask extends SignTask {
	public final SignService owner;
	public final String pairKey;
	public final String pairValue;

	public DeviceIdTask(SignService owner, CertSelector myApp, JsonEventCallback callback, String pairKey, String pairValue) {
		super(Objects.requireNonNull(myApp), callback);
		this.owner = owner;
		this.pairKey = pairKey;
		this.pairValue = pairValue;
	}

	@Override
	public final void execute() {
		SignService.LOG.debug("QueryDeviceId: {}, {}", this.pairKey, this.pairValue);
		SignService ds = this.owner;
		String cn = SignService.sanitize(this.pairKey);
		String cv = SignService.sanitize(this.pairValue);
		// The check runs after sanitizing, so a value that sanitizes to empty is rejected as
		// INVALID_PARAM.
		if (TextUtils.isEmpty(cn) || TextUtils.isEmpty(cv)) {
			super.fail(ResultCode.INVALID_PARAM);
			return;
		}

		String deviceId;
		try {
			deviceId = ds.certManager.certStore.getComUserDeviceId(cn, cv);
		} catch (FilterException ex) {
			SignService.LOG.error("", ex);
			// A store error is treated like a missing id, so both end as ERROR below.
			deviceId = null;
		}
		if (deviceId == null) {
			super.fail(ResultCode.ERROR);
			return;
		}

		Context context = ds.context;
		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			// This failure is thrown rather than reported through fail, so no result code reaches
			// the caller.
			throw new IllegalStateException("Could not get package name: " + ex);
		}
		final Map<String, Object> adapter = new HashMap<>();
		adapter.put("deviceType", "GP");
		adapter.put("vendor", ((RequestState) ds.requestData).vendor);
		adapter.put("deviceId", deviceId);
		adapter.put("appVersion", versionName);
		adapter.put("osVersion", String.valueOf(Build.VERSION.RELEASE));
		adapter.put("brdId", null);
		adapter.put("bundleId", ds.context.getPackageName());
		adapter.put("componentVersion", ((RequestState) ds.requestData).componentVersion);

		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String phoneModel;
		// The model is used alone when it already begins with the manufacturer name, so the brand
		// is not repeated; this check is case-sensitive. HTC models get the literal prefix HTC
		// without formatting. Any other maker is formatted and joined to the model with a space,
		// so maker abc and model M1 give format("abc") followed by " M1".
		if (model.startsWith(manufacturer)) {
	        phoneModel = DeviceNameFormatter.format(model);
	    } else if (manufacturer.equalsIgnoreCase("HTC")) {
	        phoneModel = "HTC ".concat(model);
	    } else {
	        phoneModel = DeviceNameFormatter.format(manufacturer) + " " + model;
	    }

		adapter.put("deviceModel", phoneModel);

        this.selector.resultMapper.report(this.reporter, ResultCode.OK, adapter);
	}
}
