/*
 * emrModel builds the EMR fixtures and leaves their ids in protected fields for the tests. It
 * creates the fidm_model row, an epm_model row with the same id, and user 1's remembered model. It
 * then adds a business domain, business model BM1, two dimensions with their members, and three
 * fields. newDataset and saveDataset drive the dataset list and designer through clicks. They read
 * model and unit, so emrModel must run before them.
 */
package kd.epm.far.formplugin.emr;

import kd.epm.far.business.common.enums.DisModelTypeEnum;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.HostTestBase;

/**
 * An EMR model (the user's working model) with business model BM1 of domain Sales: fields Unit
 * (members BU1, BU2) and Year (FY25) of the main table and the value field Amount.
 */
public abstract class EmrTestBase extends HostTestBase {

    protected long model;
    protected long biz;
    protected long unit;
    protected long year;
    protected long bu1;
    protected long bu2;
    protected long fy25;

    protected void emrModel() {
        model = id(save("fidm_model", "number", "EM", "name", "EMR model", "modeltype", DisModelTypeEnum.EMR.getType(), "status", "1"));
        // The epm_model row reuses the fidm_model id, so both entities refer to the model by one
        // id.
        DynamicObject epmModel = Store.newObject("epm_model");
        epmModel.set("id", model);
        epmModel.set("number", "EM");
        epmModel.set("name", "EMR model");
        Store.save(epmModel);
        // The far_usermemory row for user 1 and app sign 1 points at this model, making it the
        // working model.
        save("far_usermemory", "modifier", 1L, "appsign", "1", "modelid", model);
        long domain = id(save("emr_businessdomain", "model", model, "number", "D1", "name", "Sales"));
        biz = id(save("emr_bizmodel", "model", model, "number", "BM1", "name", "Sales facts", "domain", domain));
        long unitDim = dimension("Entity");
        long yearDim = dimension("Year");
        bu1 = member(unitDim, "BU1", "Unit 1");
        bu2 = member(unitDim, "BU2", "Unit 2");
        fy25 = member(yearDim, "FY25", "2025");
        unit = id(save("emr_field", "bizmodel", biz, "number", "unit", "name", "Unit", "dimension", unitDim, "seq", 1));
        year = id(save("emr_field", "bizmodel", biz, "number", "year", "name", "Year", "dimension", yearDim, "seq", 2));
        // Amount has dimension 0 and seq 3, which puts it after the two dimension fields.
        save("emr_field", "bizmodel", biz, "number", "amount", "name", "Amount", "dimension", 0L, "seq", 3);
    }

    /**
     * The dimension uses its number as both name and short number, and keeps its members in
     * bcm_userdefinedmembertree, where member saves them.
     */
    private long dimension(String number) {
        return id(save("epm_dimension", "model", model, "number", number, "name", number, "shortnumber", number,
                "membermodel", "bcm_userdefinedmembertree"));
    }

    private long member(long dimension, String number, String name) {
        return id(save("bcm_userdefinedmembertree", "model", model, "dimension", dimension, "number", number, "name", name));
    }

    protected static long id(DynamicObject row) {
        // Turns a saved row's primary key into a long.
        return DynamicObject.toLong(row.getPkValue());
    }

    protected static FormView child(FormView view, String formId) {
        // Only open children count, so a closed dialog of the same form is skipped; the result is
        // null when none matches.
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getEntityId()) && !c.isClosed())
                .findFirst().orElse(null);
    }

    protected static String last(FormView view) {
        // The newest message; this throws on a view with no messages.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /** Picks members (by number) of a field in an EMR picker area (emr_f7_area or another) embedded in the view. */
    protected static void pick(FormView view, String areaFormId, long field, String numbers) {
        // numbers may list several member numbers separated by commas; btnok hands the pick back
        // to the embedding view.
        FormView area = child(view, areaFormId);
        Host.setValue(area, "field", field);
        Host.setValue(area, "members", numbers);
        Host.click(area, "btnok");
    }

    /**
     * Set by newDataset to the dataset list, so tests can still reach it once the designer is
     * open.
     */
    protected FormView list;

    /** A new multi-row dataset of the EMR working model started from the dataset list: the designer, with the EMR editor embedded. */
    protected FormView newDataset() {
        save("far_datasetcategory", "number", "root", "name", "root", "model", model, "longnumber", "root", "sequence", 0);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_dataset");
        param.setAppId("epm");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        list = Host.open(param, Host.open("fidm_apphome", null));
        Host.itemClick(list, "btn_newquery");
        FormView select = child(list, "fidm_selectaddchaptertype");
        // Type 2 in the add-type dialog opens far_dataset_display_new as a child of the list.
        Host.setValue(select, "type", "2");
        Host.click(select, "btnok");
        return child(list, "far_dataset_display_new");
    }

    /** A multi-row dataset DS1 of the Unit field with its current member, saved through the designer; its id. */
    protected long saveDataset() {
        FormView designer = newDataset();
        FormView editor = child(designer, "fidm_dataset_detail_emr");
        // Checks the Unit field in the dim tree, then ticks the current-member box of the first
        // range row.
        Host.treeNodeCheck(editor, "dimtree", String.valueOf(unit));
        Host.cellClick(editor, "datarangeentryentity", 0, "rangedimcur");
        Host.setValue(editor, "rangedimcur", true, 0);
        Host.itemClick(designer, "savedataset");
        // Saving opens the info dialog under the editor; its number and name complete the save,
        // and the only dataset row is read back for its id.
        FormView info = child(editor, "fidm_dataset_info_emr");
        Host.setValue(info, "number", "DS1");
        Host.setValue(info, "name", "Units");
        Host.click(info, "btnok");
        return Store.query("fidm_dataset", new QFilter[0]).get(0).getLong("id");
    }
}
