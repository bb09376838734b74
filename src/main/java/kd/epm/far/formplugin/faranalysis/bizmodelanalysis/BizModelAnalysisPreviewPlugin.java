/*
 * Reuses the inherited analysis preview behavior and adds no members.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import kd.epm.far.formplugin.faranalysis.AnalysisPreviewPlugin;

public class BizModelAnalysisPreviewPlugin extends AnalysisPreviewPlugin {
}
