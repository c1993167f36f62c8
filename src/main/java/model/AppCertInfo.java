/*
 * Adds the owning web or app's company fields to CertEntry; getType gives 1.
 */
package model;

/**
 * 屬於網站/應用的憑證摘要（type 1），帶有該網站/應用的公司名稱及統一編號。
 */
public final class AppCertInfo extends CertEntry {
    public String appCom;
    public String appComNo;
}
