/*
 * Shows a board's calculated preview when the form opens: the previewResultStr custom parameter is
 * converted with ObjectSerialUtil.toByteSerialized and handed to the inherited previewCallBack
 * with false.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.EventObject;

import kd.epm.far.common.common.util.ObjectSerialUtil;

/**
 * The preview of an analysis board (far_analysispreviewresult; custom parameters dmmodelid,
 * templateId, appId and previewResultStr, the board's calculated components): on open the preview
 * is shown in the designer's control, not in design mode; the control's events (refresh, drill,
 * linkage, parameters) are those of AbstractAnalysisPlugin.
 */
public class AnalysisPreviewPlugin extends AbstractAnalysisPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String previewResult = (String) getFormCustomParam("previewResultStr");
        // Without that parameter the form opens with no preview sent.
        if (previewResult != null) {
            previewCallBack(ObjectSerialUtil.toByteSerialized(previewResult), false);
        }
    }
}
