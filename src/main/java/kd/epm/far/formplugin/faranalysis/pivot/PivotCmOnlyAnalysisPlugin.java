/*
 * Binds the analysis-only pivot view to the CM application. It acts only when both isCM and
 * onlyAnalysis hold, builds its dataset from the cached custom parameters, and reports results to
 * the parent as a saveResult command.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.formplugin.pageinteraction.CommandParam;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotServiceHelper;

public class PivotCmOnlyAnalysisPlugin extends AbsPivotOnlyAnalysisPlugin {

    @Override
    protected boolean isCurPlugin() {
        return isCM() && onlyAnalysis();
    }

    @Override
    protected DataFormula buildDataFormula(Map<String, List<Map<String, String>>> params) {
        Map<String, Object> customParams = (Map<String, Object>) getShowCustomParams();
        // The dto is made from the full cached map, and its dimMap entry becomes the formula's
        // dimensions. The params argument is not used, so the null that callers pass has no
        // effect.
        DatasetDto dto = PivotServiceHelper.createCMDataSetDto(customParams, onlyAnalysis());
        DataFormula dataFormula = new DataFormula((Map<String, List<Map<String, String>>>) customParams.get("dimMap"), dto);
        return dataFormula;
    }

    @Override
    protected void sendToParent(Map<String, Object> param) {
        // The result map becomes the only parameter of a saveResult command built with far_pivot
        // and bcm_dataqueryanalytics, and is delivered through sendMsgToParent.
        CommandParam commandParam = new CommandParam("far_pivot", "bcm_dataqueryanalytics", "saveResult", new Object[0]);
        List<Object> list = Lists.newArrayListWithCapacity(1);
        list.add(param);
        commandParam.setParam(list);
        sendMsgToParent(getView(), commandParam);
    }


}
