/*
 * Decides whether a form may open, judged by license and by platform version. check sends a form
 * id to one of three license checks, chosen by which fixed list holds the id, and returns null for
 * forms in none of the lists. checkByVersion returns an upgrade message for pages whose id starts
 * with fidm or far when the cosmic_bos platform version from getPlatFormVersion is below
 * FIDIMANDFAR_VERSION. Versions are compared as text, character by character, not as numbers.
 */
package kd.epm.far.formplugin.common.license;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.fs.util.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public class BcmLicenceControl {

	public  static final String FIDIMANDFAR_VERSION = "5.0.011.0";

	private static final String PLATFORM_VERSION = "4.0.000.0";

	/**
	 * Every form in this list is checked against the bcm_report_list business object, whichever of
	 * them is opened.
	 */
	private static List<String> bcmLic = Arrays.asList("bcm_report_list","bcm_cslreport_list","bcm_rptadjustentry_merge",
			"bcm_rptadjustentry_offset","bcm_report_search","bcm_cwpreport_list","bcm_checkrecordlist","bcm_rptadjustentry_djust");

	private static List<String> FARLIC = Collections.singletonList("far_myanalysislist");

    private static List<String> SPECIAL_LIC = Collections.singletonList("bcm_isrptschemelist");

    /**
     * Pages starting with fidm or far that still open on a platform below FIDIMANDFAR_VERSION.
     */
    private static Set<String> lowVersionshowPage = new HashSet<>(Collections.singletonList("fidm_model"));


	public static  LicenseCheckResult check(String appId, String formId)
	{
		if(bcmLic.contains(formId))
		{
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			// An empty app id falls back to the CM application number before its app info is
			// looked up.
			if(StringUtils.isEmpty(appId))
			{
				appId = ApplicationTypeEnum.CM.getAppnum();
			}
			String platFormVersion = getPlatFormVersion();
			if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(PLATFORM_VERSION) > 0){

				return  LicenseServiceHelper.checkByAppAndBizObj(AppMetadataCache.getAppInfo(appId).getId(),"bcm_report_list", userId);
			}
			else {

				return  new LicenseCheckResult(true,"1");
			}

		}
 		else if(FARLIC.contains(formId) )
		{
		   return checkFarAppLicense(appId);
		}
		else
		{
		    if (SPECIAL_LIC.contains(formId))
            {
                return checkSpecialLicense();
            }

			// Null here means none of the three lists covers the form.
			return null;
		}
	}

	private static LicenseCheckResult checkSpecialLicense()
    {
        LicenseCheckResult re = null;

        String productVersion = LicenseServiceHelper.getProductVersion();

        // A non-numeric product version makes the BigDecimal constructor throw
        // NumberFormatException.
        BigDecimal licenseVersion = new BigDecimal(productVersion.trim());

        // BigDecimal.compareTo ignores scale, so "1.00" counts as 1.0 and the method returns null,
        // while "1.1" runs the PRO_CMRPA group check.
        if (licenseVersion.compareTo(new BigDecimal("1.0")) > 0)
        {
            re = LicenseServiceHelper.checkPerformGroup("PRO_CMRPA");
        }

        return re;
    }

	private static LicenseCheckResult checkFarAppLicense(String appId)
	{
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if(StringUtils.isEmpty(appId)){
			appId = ApplicationTypeEnum.FAR.getAppnum();
		}
		String platFormVersion = getPlatFormVersion();

		if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(PLATFORM_VERSION) > 0){

			return  LicenseServiceHelper.checkByAppAndBizObj(AppMetadataCache.getAppInfo(appId).getId(),"far_analysis_list", userId);
		}
		else {

			return  new LicenseCheckResult(true,"1");
		}
	}

	public static String getPlatFormVersion()
	{
		List<Version> versions = VersionService.getVersionInfos();
		// VersionService returns at most one cosmic_bos entry, so this picks that one and ignores
		// the constellation entry beside it.
		Version versionInfo = versions.stream().filter(x -> Objects.equals(x.getProductNumber(),"cosmic_bos")).findAny().orElse(null);
		if (null != versionInfo)
		{
			return versionInfo.getVersion();
		}
		return "";
	}

	public static String checkByVersion(FormShowParameter fs)
	{
		String platFormVersion = getPlatFormVersion();

		String msg = checkFidmAndFar(fs,platFormVersion);

		return msg;

	}

	private static String checkFidmAndFar(FormShowParameter fs, String platFormVersion)
	{
		// Because the comparison is >=, a platform exactly at FIDIMANDFAR_VERSION gets no message.
		// An empty version falls through to the page checks.
		if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase(FIDIMANDFAR_VERSION) >= 0)
		{
			return null;
		}

		String f = fs.getFormId();

		String msg = checkFidmAndFar(f);

		// The bill form id of a list is checked only when the form id itself gave no message. A
		// list over a fidm or far bill is therefore blocked even if the list's own id has another
		// prefix.
		if (StringUtils.isEmpty(msg))
		{
			if (fs instanceof ListShowParameter) {

				String billFormId = ((ListShowParameter) fs).getBillFormId();
				return checkFidmAndFar(billFormId);
			}
		}
		else
		{
			return msg;
		}
		return null;
	}

	private static String checkFidmAndFar(String page)
	{
		if (StringUtils.isEmpty(page))
		{
			return null;
		}

		if (page.startsWith("fidm") || page.startsWith("far"))
		{
			// fidm_model is exempt even though it has the fidm prefix.
			if (lowVersionshowPage.contains(page))
			{
				return null;
			}

			return String.format(ResManager.loadKDString("请升级平台版本到%s及以上后，获取许可重试。",
					"BcmLicenceControl_1", "epm-far-formplugin", new Object[0]),FIDIMANDFAR_VERSION);
		}

		return null;

	}
}
