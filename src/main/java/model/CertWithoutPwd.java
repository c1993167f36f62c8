/*
 * Summarizes a cert tied to no web or app; getType gives 0.
 */
package model;

/**
 * 不屬於任何網站/應用的憑證摘要（type 0），使用時一律需要輸入密碼。
 */
public final class CertWithoutPwd extends CertEntry {
    /** Texts shown in the chooser for a cert of no web/app (set by CertSelector.selectSigner). */
    public String description;
    public String note;
}
