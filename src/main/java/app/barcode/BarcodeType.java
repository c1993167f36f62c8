/*
 * Barcode formats, each pairing a numeric code with the text label sent as the capture type extra;
 * THREE_CODE39 and CODE39 share code 2.
 */
package app.barcode;

public enum BarcodeType {

    /**
     * Barcode format constants.
     */
    THREE_CODE39(2, "3-code39"),
    CODE39(2, "code39"),
    QRCODE(256, "QRCode"),
    BEEPAY(258, "beepay");

    public final String label;

    public final int code;

    BarcodeType(int code, String label) {
        this.label = label;
        this.code = code;
    }

    /**
     * Matches labels case-insensitively in declaration order, so "qrcode" gives QRCODE; an unknown
     * or null label gives null.
     */
    public static BarcodeType fromLabel(String label) {
        for (BarcodeType barcodeType : BarcodeType.values()) {
            if (barcodeType.label.equalsIgnoreCase(label)) {
                return barcodeType;
            }
        }
        return null;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
