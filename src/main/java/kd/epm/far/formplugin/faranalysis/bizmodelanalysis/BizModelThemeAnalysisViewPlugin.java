package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import kd.epm.far.formplugin.faranalysis.themeanalysis.ThemeAnalysisViewPlugin;

/**
 * 业务模型的主题取数视图
 */
public class BizModelThemeAnalysisViewPlugin extends ThemeAnalysisViewPlugin {

}
