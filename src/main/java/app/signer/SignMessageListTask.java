/*
 * Checks the requesting page against the signer's domain, then decodes a '#'-separated list of
 * Base64 messages into hex strings and queues a SignPkcs1HashBatchTask over that list. Any decode
 * failure rejects the whole list with INVALID_PARAM before anything is queued. Results reach the
 * caller through a ForwardingReporter over callback.
 */
package app.signer;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;

import codec.CharTable;

public final class SignMessageListTask extends SignTask {

    public final SignService signer;
    public final String messages;
    public final JsonEventCallback callback;

    public SignMessageListTask(SignService signer, CertSelector controller,
                               JsonEventCallback reportCb, String messages, JsonEventCallback cB) {
        super(controller, reportCb);
        this.signer = signer;
        this.messages = messages;
        callback = cB;
    }

    @Override
    public final void execute() throws InterruptedException {
        SignService signer = this.signer;
        if (TextUtils.isEmpty(signer.signerDomain)) {
            fail(ResultCode.SIGNER_NOT_SELECTED);
            return;
        }
        Uri uri = signer.getSignUri();
        if (uri == null) {
            fail(ResultCode.ERROR);
            return;
        }
        String host = uri.getHost();
        SignService.LOG.debugArgs("signing domain: {}, signer domain: {}", host, signer.signerDomain);
        if (!matchesDomain(host, signer.signerDomain)) {
            fail(ResultCode.UNAUTHORIZED_DOMAIN);
            return;
        }

        // String.split drops trailing empty strings, so a#b# gives two items. An empty item in the
        // middle, as in a##b, is kept and decoded like the others.
        String[] messages = this.messages.split("#");
        // The list is presized to the item count, and decoded items are appended in input order.
        ArrayList msgList = new ArrayList<>(messages.length);
        try {
            // Base64.decode throws IllegalArgumentException on malformed input. The catch turns
            // that into INVALID_PARAM, so one bad item fails the whole request.
            for (String msg : messages) {
                msgList.add(CharTable.toHex(
                        Base64.decode(msg, Base64.DEFAULT)));
            }
        } catch (Exception e) {
            SignService.LOG.warn("parse message list error", e);
            fail(ResultCode.INVALID_PARAM);
            return;
        }

        SignPkcs1HashBatchTask pkcsSignTask = new SignPkcs1HashBatchTask(signer.certSelector,
                new ForwardingReporter(callback), msgList);

        signer.certSelector.resultMapper.submit(pkcsSignTask);
    }

    /**
     * Domain rule shared with the other signing tasks: for b.c, hosts b.c and x.b.c pass; for
     * .b.c, only hosts ending in .b.c pass.
     */
    private static boolean matchesDomain(String host, String domain) {
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
