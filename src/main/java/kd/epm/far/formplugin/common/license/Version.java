/*
 * Plain holder for one row of the version table, filled by VersionService and read by
 * BcmLicenceControl.
 */
package kd.epm.far.formplugin.common.license;

import java.util.Date;

public  class Version {

    private  String id;

    private String ownVersion;

    private String productNumber;

    private Date upgradeTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Exposes the ownVersion field under the name version; it holds the row's fversion column.
     */
    public String getVersion() {
        return ownVersion;
    }

    public void setVersion(String ownVersion) {
        this.ownVersion = ownVersion;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public Date getUpgradeTime() {
        return upgradeTime;
    }

    public void setUpgradeTime(Date upgradeTime) {
        this.upgradeTime = upgradeTime;
    }


}
