/*
 * Holds the fields of one web entry to be written. Unset flags default to true, allowWebSn
 * defaults to "*", and the level fields stay null when there is no level text.
 */
package model;

/**
 * 要寫入 webs 資料表的網站資料（見 CertDatabase.updateWebs）。
 */
public final class WebRecord {
    public long sn;
    public String url;
    public String desc;
    public String com;
    public String comNo;
    public int state;
    public int kind;
    /**
     * Null when there is no level text, because CertLevel.parse gives null for blank text.
     */
    public CertLevel certLevel;
    public CertLevel authLevel;
    public String businessCode;
    public String twidRule;
    public String outerRule;
    public boolean isWebview = true;
    public String allowWebSn = "*";
    public boolean isLoading = true;
    public boolean isShowPartnerList = true;

    @Override
    public String toString() {
        return "WebRecord{sn=" + sn + ", url=" + url + ", comNo=" + comNo + ", state=" + state + ", kind=" + kind + "}";
    }
}
