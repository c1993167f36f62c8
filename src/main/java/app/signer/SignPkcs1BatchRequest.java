/*
 * Checks a batch PKCS#1 signing request from the page and hands the signing on as a
 * SignPkcs1BatchTask. execute runs its checks in a fixed order: non-empty data, a selected signer
 * domain, a readable page URL, and a page host inside that domain. The first failed check reports
 * its code and stops. The '#'-separated Base64 messages are then turned into hex strings, and the
 * new task is submitted with a ForwardingReporter around callback, which hears the signatures
 * later.
 */
package app.signer;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;

import codec.CharTable;

public final class SignPkcs1BatchRequest extends SignTask {

    public final SignService signer;
    public final String data;
    public final long flags;
    public final JsonEventCallback callback;

    public SignPkcs1BatchRequest(long flags, JsonEventCallback reportCb, JsonEventCallback cB,
                                 SignService signer, CertSelector certSelector, String signData) {
        super(certSelector, reportCb);
        this.signer = signer;
        data = signData;
        this.flags = flags;
        callback = cB;
    }

    @Override
    public final void execute() throws InterruptedException {
        if (TextUtils.isEmpty(data)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }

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
        // The host comes from the page shown now, read at run time, so a page that has left the
        // signer's domain since selecting the signer is refused.
        if (!matchesDomain(host, signer.signerDomain)) {
            fail(ResultCode.UNAUTHORIZED_DOMAIN);
            return;
        }

        // String.split drops trailing empty pieces, so "QUJD#" gives one message; any piece that
        // Base64.decode rejects fails the whole batch as INVALID_PARAM.
        String[] messages = this.data.split("#");
        ArrayList msgList = new ArrayList<>(messages.length);
        try {
            for (String msg : messages) {
                msgList.add(CharTable.toHex(
                        Base64.decode(msg, Base64.DEFAULT)));
            }
        } catch (Exception e) {
            SignService.LOG.warn("parse message list error", e);
            fail(ResultCode.INVALID_PARAM);
            return;
        }

        SignPkcs1BatchTask task = new SignPkcs1BatchTask(signer.certSelector,
                new ForwardingReporter(callback), flags, msgList);

        signer.certSelector.resultMapper.submit(task);
    }

    /**
     * Domain "bank.tw" accepts host "bank.tw" and "pay.bank.tw" but not "mybank.tw", because a
     * suffix match must start with a dot; domain ".bank.tw" accepts subdomains only.
     */
    private static boolean matchesDomain(String host, String domain) {
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
