/*
 * An immutable holder of a download's URL, user agent, content disposition, MIME type and length;
 * the constructor sets every final field once.
 */
package common;

/**
 * A download that waits for the storage permission (request code 1337).
 */
public final class PendingDownload {
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;
    public final long contentLength;

    public PendingDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
    }

    @Override
    public final String toString() {
        // userAgent and contentDisposition are left out, so a logged PendingDownload shows only
        // the URL, the type and the length.
        return "PendingDownload{url=" + this.url + ", mimeType=" + this.mimeType + ", contentLength=" + this.contentLength + "}";
    }
}
