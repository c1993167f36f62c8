/*
 * Starts a server challenge. A fresh random nonce is stored on the SignService, joined with the
 * auth IV, digested and returned as content. The service status is then set to 3001.
 * ServerResponseVerifyTask later checks the answer against the stored nonce plus one.
 */
package app.signer;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import codec.CharTable;
import crypto.CryptoException;
import crypto.CryptoUtils;
import fido.RequestState;

public final class ServerAuthTask extends SignTask {
	public final SignService owner;

	public ServerAuthTask(SignService owner, CertSelector myApp, JsonEventCallback callback) {
		super(Objects.requireNonNull(myApp), callback);
		this.owner = owner;
	}

	@Override
	public final void execute() throws CryptoException {
		SignService.LOG.verbose("GetServerAuth");
		
		Random rand = new SecureRandom();
	    int nonce;
	    SignService ds = this.owner;
        // The loop repeats until the nonce exceeds 0x10000000, so it is always positive and prints
        // as exactly eight hex digits. ds.nonce ends up holding the accepted value.
        do {
            nonce = rand.nextInt();
            ds.nonce = nonce;
        } while (nonce <= 0x10000000);

		String authIV = ds.webcom == null ? null : ds.webcom.authIv;
        if (authIV == null) {
            // A missing webcom or a null IV falls back to the default IV in the request data.
            authIV = ((RequestState) ds.requestData).defaultAuthIV;
            SignService.LOG.notice("put with default authIV");
        }

        // Example: authIV ABC and nonce 0x12345678 digest the text ABC-12345678. The content then
        // ends with -305419896, which is the same nonce in decimal.
        String content = String.format("%s-%08X", authIV, nonce);
        content = CharTable.encode(CryptoUtils.digest(content));
		content += "-" + nonce;

		ds.status = 3001;

        final Map<String, Object> adapter = new HashMap<>();
        adapter.put("content", content);
        this.selector.resultMapper.report(this.reporter, ResultCode.OK, adapter);
	}
}
