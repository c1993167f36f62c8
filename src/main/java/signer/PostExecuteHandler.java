/*
 * An immutable holder for the activity, URL, URI and kind that a background job passes to the step
 * that runs after it.
 */
package signer;

/**
 * What is left to do after a background job of MainActivity. Kind 2 follows the certificate
 * check of a page: CertCheckTask loads url in activity's web view, or shows the certificate
 * dialog for uri.
 */
public final class PostExecuteHandler {
    public final Object activity;
    public final Object url;
    public final Object uri;
    /**
     * The fields are untyped Objects, so the code that uses them casts each one according to kind.
     */
    public final int kind;

    public PostExecuteHandler(Object activity, Object url, Object uri, int kind) {
        this.activity = activity;
        this.url = url;
        this.uri = uri;
        this.kind = kind;
    }

    @Override
    public final String toString() {
        // Only kind and url appear in the text; activity and uri are left out.
        return "PostExecuteHandler{kind=" + this.kind + ", url=" + this.url + "}";
    }
}
