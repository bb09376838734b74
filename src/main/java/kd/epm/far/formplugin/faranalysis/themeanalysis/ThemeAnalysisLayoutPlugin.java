/*
 * Connects a theme layout form to the analysis designer base class. On creation it loads the
 * theme's page config, texts and theme data through the analysis service and sends them to the
 * front end. On the designer's save event it writes the layout back through themeSave. Both ids
 * are read from custom parameters by the two getters.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

/**
 * The layout editor of a theme analysis (far_themeanalysislayout; custom parameters
 * themeAnalysisId, dmmodelid, perm): on open the theme with its boards goes to the designer in
 * design mode; the designer's save (EVENT_THEME_SAVE) stores the layout, refused when the user
 * may only read the theme (perm "2").
 */
public class ThemeAnalysisLayoutPlugin extends AbstractAnalysisPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            // Any failure while loading or sending goes to dataError instead of aborting the
            // form's creation.
            Map<String, Object> theme = AnalysisServiceHelper.getDataEditByThemeAnalysis(getDmModelId(), getThemeAnalysisId(), isEMR());
            // The leading true selects design mode in themeInitResult.
            SendToVue(AnalysisDesignHelper.themeInitResult(true, theme.get("pageConfig"), theme.get("i18n"), theme.get("theme"), isEMR()));
        } catch (Exception ex) {
            dataError(ex);
        }
    }

    @Override
    protected void evThemeSave(String eventArgs) {
        // The permission is compared with the string "2". Any other value, or none, lets the save
        // go ahead.
        if ("2".equals(getFormCustomParam("perm"))) {
            getView().showTipNotification(ResManager.loadKDString("当前主题分析您仅有只读权限，不能保存。", "ThemeAnalysisLayoutPlugin_0", "epm-far-formplugin"));
            return;
        }
        // The success notice appears only when themeSave returns true; a false result shows
        // nothing here.
        if (AnalysisServiceHelper.themeSave(getDmModelId(), getThemeAnalysisId(), eventArgs)) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractAnalysisPlugin_4", "epm-far-formplugin"));
        }
    }

    @Override
    protected Long getDmModelId() {
        return LongUtil.toLong(getFormCustomParam("dmmodelid"));
    }

    protected Long getThemeAnalysisId() {
        return LongUtil.toLong(getFormCustomParam("themeAnalysisId"));
    }
}
