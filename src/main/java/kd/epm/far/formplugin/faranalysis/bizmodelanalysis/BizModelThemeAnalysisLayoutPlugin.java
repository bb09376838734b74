/*
 * Layout plugin that reuses ThemeAnalysisLayoutPlugin and adds no members.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import kd.epm.far.formplugin.faranalysis.themeanalysis.ThemeAnalysisLayoutPlugin;

public class BizModelThemeAnalysisLayoutPlugin extends ThemeAnalysisLayoutPlugin {

}
