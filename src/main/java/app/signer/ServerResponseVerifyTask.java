package app.signer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import codec.CharTable;
import crypto.CryptoException;
import crypto.CryptoUtils;
import fido.RequestState;

public final class ServerResponseVerifyTask extends BaseTask {
	public final BrowserService owner;
	public final String response;

	public ServerResponseVerifyTask(BrowserService owner, CertSelector myApp, JsonEventCallback callback, String responseString) {
		super(Objects.requireNonNull(myApp), callback);
		this.owner = owner;
		this.response = responseString;
	}

	@Override
	public final void execute() throws CryptoException {
		BrowserService.LOG.debugValue(this.response, "VerifyServerResponse: {}");
		BrowserService ds = this.owner;
		ds.status = 3004;

		int nextNonce = ds.nonce + 1;

		String authIV = ds.certSelector.strings;
        if (authIV == null) {
            authIV = ((RequestState) ds.requestState).defaultAuthIV;
            BrowserService.LOG.notice("response with default authIV");
        }

        String expected = String.format("%s-%08X", authIV, nextNonce);
        expected = CharTable.encode(CryptoUtils.hashString(expected));

        if(expected.equalsIgnoreCase(this.response)) {
            ds.status = 0;
        }

        Map<String, Object> adapter = new HashMap<>();
        adapter.put("result", (long) ds.status);
        this.host.dialogHelper.report(this.kind, ResultCode.OK, adapter);
	}
}
