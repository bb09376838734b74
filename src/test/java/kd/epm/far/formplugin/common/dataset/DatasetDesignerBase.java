/*
 * Serves as the base for the dataset tests. model() builds the working model M1 as a consolidation
 * model, or as a report model when srcType is RPT, with a root category, the six dimensions from
 * DIMS, their members and two facts. The other helpers store datasets on it and open its forms.
 * model must run first, because single, multiRow, fact, formula and dims read modelId or dimIds.
 * The open helpers go from list to designer to dialogs, and child and last read back the newest
 * open child form and the latest message.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.business.common.enums.DataSrcTypeEnum;

import kd.epm.far.common.common.enums.ApplicationTypeEnum;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.far.formplugin.HostTestBase;

/**
 * A consolidation model M1 (the user's working model) with six dimensions, their members and two
 * facts (E01 100, E02 50 on A01 FY2024 M12); the dataset list and the query designer it opens.
 */
public abstract class DatasetDesignerBase extends HostTestBase {

    /**
     * Each row holds the short number, the dimension name and the member entity, with the members
     * from index 3 on; model relies on this layout, and dims takes DIMS[i][3] as each dimension's
     * member.
     */
    protected static final String[][] DIMS = {{"E", "Entity", "bcm_entitymembertree", "E01", "E02"},
            {"A", "Account", "bcm_accountmembertree", "A01"}, {"FY", "Year", "bcm_fymembertree", "FY2024"},
            {"P", "Period", "bcm_periodmembertree", "M12"}, {"AT", "AuditTrail", "bcm_audittrialmembertree", "ATTotal"},
            {"BP", "Process", "bcm_processmembertree", "Rpt"}};

    protected long modelId;

    /**
     * The dimension ids saved by model, in DIMS order; dims writes them as each entry's parentid.
     */
    protected long[] dimIds = new long[DIMS.length];

    /** The source type of the model's datasets: CM, or RPT for a report model. */
    protected String srcType = DataSrcTypeEnum.MERGE_MODEL.getType();

    protected void model() {
        // srcType is read here, so a test sets it before calling; the bcm_model row reuses modelId
        // as its id and takes the RPT or CM report type from it.
        modelId = id(save("fidm_model", "number", "M1", "name", "Model 1", "modeltype", srcType, "status", "1"));
        save("bcm_model", "id", modelId, "number", "M1", "name", "Model 1", "shownumber", "M1", "reporttype", ("RPT".equals(srcType) ? ApplicationTypeEnum.RPT : ApplicationTypeEnum.CM).getOIndex());
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", modelId);
        save("far_datasetcategory", "number", "root", "name", "root", "model", modelId, "longnumber", "root", "sequence", 0);
        // Each member is saved in the entity named by DIMS[i][2], pointing at that dimension's id,
        // and dseq keeps the DIMS order.
        for (int i = 0; i < DIMS.length; i++) {
            dimIds[i] = id(save("bcm_dimension", "model", modelId, "number", DIMS[i][1], "name", DIMS[i][1], "shortnumber", DIMS[i][0],
                    "membermodel", DIMS[i][2], "dseq", i));
            for (int m = 3; m < DIMS[i].length; m++) {
                save(DIMS[i][2], "dimension", dimIds[i], "model", modelId, "number", DIMS[i][m], "name", DIMS[i][m]);
            }
        }
        // These are the only facts, so previews show 100 or 50, and a half column shows 50 or 25.
        fact("E01", 100);
        fact("E02", 50);
    }

    protected void fact(String entity, int amount) {
        // Every fact shares A01, FY2024, M12, ATTotal and Rpt and differs only in entity.
        save("bcm_fact", "model", modelId, "entity", entity, "account", "A01", "year", "FY2024", "period", "M12",
                "audittrail", "ATTotal", "process", "Rpt", "fmoney", new java.math.BigDecimal(amount));
    }

    /** A stored single-valued dataset DS1 of an expression; its id. */
    protected long single(String expression) {
        // Both rows always use the merge source type whatever srcType is; the dataset is type 1,
        // number DS1.
        long ds = id(save("fidm_dataset", "number", "DS1", "name", "Cash", "discmodel", modelId, "type", "1", "scope", "1", "status", "1",
                "category", 0L, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "chapterid", 0L));
        save("fidm_dataset_single", "dataset", ds, "datasrctype", DataSrcTypeEnum.MERGE_MODEL.getType(), "datasrcid", modelId, "value", "FMONEY", "asc", "1", "top", 0,
                "expression", expression, "data", "{\"columns\":[]}");
        return ds;
    }

    /** A stored multi-row dataset DS3 on E01 and E02 grouped by E; its id. */
    protected long multiRow() {
        // Type 2 with srcType as its source; the expression lists E01 and E02 and groups by E, so
        // a preview row is expected for each entity.
        long ds = id(save("fidm_dataset", "number", "DS3", "name", "Rows", "discmodel", modelId, "type", "2", "scope", "1", "status", "1",
                "category", 0L, "datasrctype", srcType, "chapterid", 0L));
        save("fidm_dataset_single", "dataset", ds, "datasrctype", srcType, "datasrcid", modelId, "value", "FMONEY", "asc", "1", "top", 0,
                "expression", "E.{E01;E02},A.A01,FY.FY2024,P.M12,AT.ATTotal,BP.Rpt", "groupby", "E", "data", "{\"columns\":[]}");
        return ds;
    }

    /** The query designer of a stored dataset, opened from the list's "query" (its first row). */
    protected FormView openQuery(FormView list) {
        // Selects the first list row, so the dataset wanted must be the first one listed.
        Host.selectRows(list, 0);
        Host.itemClick(list, "btn_query");
        return child(list, "far_dataset_display_new");
    }

    /** The general-formula dialog the designer opens for the filter the control sends. */
    protected FormView formula(FormView designer) {
        Host.click(designer, "btn_cat_formula");
        // The cascader event sends dims("E01") as the filter from which the formula dialog is
        // built.
        Host.customEvent(designer, "customcontrolap", "EVENT_CASCADER_CAT_FORMULA", dims("E01"));
        return child(designer, "far_dataset_formula");
    }

    protected static long id(DynamicObject row) {
        return DynamicObject.toLong(row.getPkValue());
    }

    protected FormView openList() {
        // The list opens in the sub main tab under a new app home.
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_dataset");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        return Host.open(param, Host.open("fidm_apphome", null));
    }

    /** A new query dataset of a type ("1" single-valued) from the list, as the user starts one. */
    protected FormView newQuery(FormView list, String type) {
        Host.itemClick(list, "btn_newquery");
        FormView select = child(list, "fidm_selectaddchaptertype");
        Host.setValue(select, "type", type);
        Host.click(select, "btnok");
        return child(list, "far_dataset_display_new");
    }

    /** The filter the cascader control sends: each dimension's member (E: the given one, none when null). */
    protected String dims(String entity) {
        StringBuilder sb = new StringBuilder("{\"dim\":[");
        // When entity is null the loop starts at 1 and leaves out E; the comma is skipped only
        // before the first entry, while the builder still holds just {"dim":[, which is 8 chars,
        // so dims("E01") gives E with E01, then A with A01 and so on.
        for (int i = entity == null ? 1 : 0; i < DIMS.length; i++) {
            sb.append(i <= 1 && sb.length() == 8 ? "" : ",").append("{\"shortNumber\":\"").append(DIMS[i][0]).append("\",\"dimNumber\":\"").append(DIMS[i][1])
                    .append("\",\"dimName\":\"").append(DIMS[i][1]).append("\",\"parentid\":\"").append(dimIds[i])
                    .append("\",\"number\":\"").append(i == 0 ? entity : DIMS[i][3]).append("\"}");
        }
        return sb.append("],\"custom\":[]}").toString();
    }

    protected static FormView child(FormView view, String formId) {
        // Keeps the open children with that form id and, through reduce, returns the last one in
        // the order the children map yields, or null when there are none.
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId()) && !c.isClosed())
                .reduce((a, b) -> b).orElse(null);
    }

    protected static String last(FormView view) {
        // Reads index size - 1, so a view with no messages throws instead of returning null.
        return view.getMessages().get(view.getMessages().size() - 1);
    }
}
