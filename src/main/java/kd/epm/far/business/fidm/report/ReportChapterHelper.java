package kd.epm.far.business.fidm.report;

/**
 * The chapters of disclosure reports. The list plug-ins log under this class's name.
 */
public class ReportChapterHelper {
}
