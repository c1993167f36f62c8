/*
 * Checks the server's answer to the challenge from ServerAuthTask. It expects the encoded digest
 * of the auth IV joined with the stored nonce plus one. The status is set to 3004 first and
 * becomes 0 only on a match; that status is reported as result under an OK code either way.
 */
package app.signer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import codec.CharTable;
import crypto.CryptoException;
import crypto.CryptoUtils;
import fido.RequestState;

public final class ServerResponseVerifyTask extends SignTask {
	public final SignService owner;
	public final String response;

	public ServerResponseVerifyTask(SignService owner, CertSelector myApp, JsonEventCallback callback, String responseString) {
		super(Objects.requireNonNull(myApp), callback);
		this.owner = owner;
		this.response = responseString;
	}

	@Override
	public final void execute() throws CryptoException {
		SignService.LOG.debugValue(this.response, "VerifyServerResponse: {}");
		SignService ds = this.owner;
		ds.status = 3004;

		// If the stored nonce is Integer.MAX_VALUE, the sum wraps to Integer.MIN_VALUE, which
		// formats as 80000000.
		int nextNonce = ds.nonce + 1;

		String authIV = ds.webcom == null ? null : ds.webcom.authIv;
        if (authIV == null) {
            authIV = ((RequestState) ds.requestData).defaultAuthIV;
            SignService.LOG.notice("response with default authIV");
        }

        String expected = String.format("%s-%08X", authIV, nextNonce);
        expected = CharTable.encode(CryptoUtils.digest(expected));

        // The comparison ignores case, so a response that differs from the encoded digest only in
        // letter case still matches.
        if(expected.equalsIgnoreCase(this.response)) {
            ds.status = 0;
        }

        Map<String, Object> adapter = new HashMap<>();
        adapter.put("result", (long) ds.status);
        this.selector.resultMapper.report(this.reporter, ResultCode.OK, adapter);
	}
}
