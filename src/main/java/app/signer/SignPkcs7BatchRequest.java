/*
 * Checks a batch-signing request against the service's current URI and, if it passes, queues a
 * SignPkcs7BatchTask on the service's CertSelector. It requires a non-empty message, a signer
 * domain set on the service, and a host matching that domain. Each '#'-separated item is then
 * Base64-decoded into a string. Failures here go to the reporter passed to the superclass, while
 * the queued task reports through a ForwardingReporter that wraps callback.
 */
package app.signer;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Objects;

import codec.CharTable;

public final class SignPkcs7BatchRequest extends SignTask {

    public final SignService service;
    public final String message;
    public final long flags;
    public final JsonEventCallback callback;

    public SignPkcs7BatchRequest(
        long flags,
        JsonEventCallback reporter,
        JsonEventCallback callback,
        SignService service,
        CertSelector signer,
        String message) {

        super(signer, reporter);
        this.service = service;
        this.message = message;
        this.flags = flags;
        this.callback = callback;
        Objects.requireNonNull(signer);
    }

    @Override
    public final void execute() throws InterruptedException {
        final String message = this.message;
        if (TextUtils.isEmpty(message)) {
            fail(ResultCode.INVALID_PARAM);
            return;
        }

        if (TextUtils.isEmpty(service.signerDomain)) {
            fail(ResultCode.SIGNER_NOT_SELECTED);
            return;
        }

        Uri signingUrl = service.currentUri();
        if (signingUrl == null) {
            fail(ResultCode.ERROR);
            return;
        }
        String signingDomain = signingUrl.getHost();
        SignService.LOG.info("signing domain: {}, signer domain: {}", signingDomain, service.signerDomain);
        String signerDomain = service.signerDomain;
        // the page must be the signer domain itself or one of its subdomains
        boolean domainAllowed = signingDomain != null
                && (signingDomain.equals(signerDomain)
                    || signingDomain.endsWith(signerDomain.startsWith(".") ? signerDomain : "." + signerDomain));
        // With signerDomain example.com, the hosts example.com and pay.example.com pass. The host
        // badexample.com fails because it lacks the leading dot, and a null host always fails.
        if (!domainAllowed) {
            fail(ResultCode.UNAUTHORIZED_DOMAIN);
            return;
        }

        // messages arrive as Base64 items joined by '#'
        String[] message_array = message.split("#");
        // String.split drops trailing empty strings, so a message ending in '#' gives one fewer
        // item. A decode failure on any item rejects the whole request with INVALID_PARAM.
        final ArrayList<String> messages = new ArrayList<>(message_array.length);
        try {
            for (String msg_item : message_array) {
                String match = CharTable.bytesToString(Base64.decode(msg_item, Base64.DEFAULT));
                messages.add(match);
            }
        } catch (Exception e) {
            SignService.LOG.warnThrowable("parse message list error", e);
            fail(ResultCode.INVALID_PARAM);
            return;
        }

        // The task is built from the service's CertSelector rather than the constructor's signer
        // argument, and its result is reported later by the task, not by this request.
        CertSelector signer = service.certSelector;
        ForwardingReporter reporter = new ForwardingReporter(callback);
        SignPkcs7BatchTask task = 
            new SignPkcs7BatchTask(signer, reporter, flags, messages); 
        signer.resultMapper.enqueue(task);
    }
}
