/*
 * Holds a stored web's address, description, company number, web view flag and allowed web
 * numbers. toString leaves out desc and authIv.
 */
package model;

/**
 * 網站資訊（webs 資料表的一列，見 CertDatabase.getWebInfo）。
 */
public final class WebInfo {
    public long sn;
    public String url;
    public String desc;
    public String comNo;
    public boolean isWebview;
    public String allowWebSn;
    public String authIv;

    @Override
    public String toString() {
        return "WebInfo{sn=" + sn + ", url=" + url + ", comNo=" + comNo + ", isWebview=" + isWebview
                + ", allowWebSn=" + allowWebSn + "}";
    }
}
