/*
 * Configures the template list for the AI catalog. The list is limited to catalog entries of the
 * FAR_AI_CATALOG type, its root is named after catalog type 3, and its design form is far_ai_dash.
 * Everything else is inherited from AnalysisDesignListPlugin.
 */
package kd.epm.far.formplugin.faranalysis.ai.intelligent;

import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignListPlugin;

public class IntelligentListPlugin extends AnalysisDesignListPlugin {

    @Override
    protected String getRootName() {
        return DiscTemplateCatalogTypeEnum.getCatalogByType("3").getName();
    }

    @Override
    protected String getDesignFormId() {
        return "far_ai_dash";
    }

    @Override
    protected String getType() {
        return DiscTemplateCatalogTypeEnum.FAR_AI_CATALOG.getType();
    }

    @Override
    protected QFilter getCatalogtypeQFilter() {
        // The filter uses the same type value that getType returns, so the listed entries match
        // the catalog type this list reports.
        return new QFilter("catalogtype", "=", DiscTemplateCatalogTypeEnum.FAR_AI_CATALOG.getType());
    }

    @Override
    protected DiscTemplateCatalogTypeEnum getRootCatalogEnum() {
        return DiscTemplateCatalogTypeEnum.FAR_AI_CATALOG;
    }
}
