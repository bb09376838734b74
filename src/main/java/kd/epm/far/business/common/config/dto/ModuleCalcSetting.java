/*
 * Holds four concurrency limits read from a parameter's JSON config: bcmReportSection,
 * ebReportSection and emrReportSection default to 5 and other defaults to 100. Each limit has a
 * getter and a setter, so JSON binding can override it one by one, and any limit never set keeps
 * its default.
 */
package kd.epm.far.business.common.config.dto;

/**
 * How many module calculations run at once for each kind of report section; stored as JSON in
 * the config text of parameter FIDM08.
 */
public class ModuleCalcSetting {

    /**
     * These defaults stand for any limit the config leaves out; nothing here checks the range of a
     * value that is set.
     */
    private int bcmReportSection = 5;
    private int ebReportSection = 5;
    private int emrReportSection = 5;
    private int other = 100;

    public int getBcmReportSection() {
        return bcmReportSection;
    }

    public void setBcmReportSection(int bcmReportSection) {
        this.bcmReportSection = bcmReportSection;
    }

    public int getEbReportSection() {
        return ebReportSection;
    }

    public void setEbReportSection(int ebReportSection) {
        this.ebReportSection = ebReportSection;
    }

    public int getEmrReportSection() {
        return emrReportSection;
    }

    public void setEmrReportSection(int emrReportSection) {
        this.emrReportSection = emrReportSection;
    }

    public int getOther() {
        return other;
    }

    public void setOther(int other) {
        this.other = other;
    }
}
