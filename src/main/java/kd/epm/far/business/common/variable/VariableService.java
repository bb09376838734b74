/*
 * Opens the variable editor and the delete confirmation for the designers, and the calling plug-in
 * is told of the outcome under fixed callback ids. Variables of a model are read either as string
 * maps for the designer's list or as Variable objects. Every read queries fidm_disc_variable
 * filtered by model and sorted by number.
 */
package kd.epm.far.business.common.variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.variable.dto.Variable;

/**
 * The variables of disclosure models (fidm_disc_variable: model, number, name, scope "1" global).
 */
public class VariableService {

    /** The close callback of the variable editor opened by a designer. */
    public static final String CLOSEDCALLBACK_ADD_VARIABLE = "dm_disc_variable_close";

    /** The confirm callback of a variable deletion asked by a designer. */
    public static final String CALLBACKID_DEL_CONFIRM = "callbackid_delVar_confirm";

    /**
     * Opens the variable editor (modal): the variable of the id, or a new one (id null) of the
     * model and chapter; the plug-in hears CLOSEDCALLBACK_ADD_VARIABLE.
     */
    public static void openVariableEditView(IFormView view, IFormPlugin plugin, String id, String modelId, Long chapterId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fidm_disc_variable");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // A null id opens the editor to add a variable; any other id, even an empty one, opens it
        // to edit.
        param.setStatus(id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        // The id, model and chapter go to the editor as custom parameters; the model id is passed
        // as a string.
        param.setCustomParam("id", id);
        param.setCustomParam("dmmodelid", modelId);
        param.setCustomParam("chapterId", chapterId);
        // The editor's closing comes back to the plug-in under CLOSEDCALLBACK_ADD_VARIABLE.
        param.setCloseCallBack(new CloseCallBack(plugin, CLOSEDCALLBACK_ADD_VARIABLE));
        view.showForm(param);
    }

    /** Asks whether to delete a variable; the plug-in hears CALLBACKID_DEL_CONFIRM. */
    public static void showDelVarConfirmView(IFormView view, IFormPlugin plugin, String id) {
        view.showConfirm(ResManager.loadKDString("请确认是否删除变量？", "VariableService_0", "epm-far-business"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, plugin));
    }

    /**
     * The variables a chapter of the model may use, as the designers' list shows them: the global
     * ones (scope "1") and the chapter's own (id, number, name, valuetype, scope), by number.
     */
    public static List<Map<String, String>> getChapterTreeList(Long modelId, Long chapterId) {
        // Without a chapter (null or 0) only global variables are listed.
        QFilter scope = new QFilter("scope", "=", "1");
        if (chapterId != null && chapterId != 0L) {
            // With a chapter the clause becomes scope "1" OR chapterid, and it is then ANDed with
            // the model filter. For example, chapter 5 lists the model's variables that are global
            // or belong to chapter 5.
            scope.or(new QFilter("chapterid", "=", chapterId));
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fidm_disc_variable", "id,number,name,valuetype,scope", new QFilter[]{
                new QFilter("model", "=", modelId), scope}, "number")) {
            // Every value is stored as a string, the id included.
            Map<String, String> node = new HashMap<>(8);
            node.put("id", row.getString("id"));
            node.put("number", row.getString("number"));
            node.put("name", row.getString("name"));
            node.put("valuetype", row.getString("valuetype"));
            node.put("scope", row.getString("scope"));
            list.add(node);
        }
        return list;
    }

    /** The variables of the model with these numbers in a scope, by number. */
    public static List<Variable> getVariables(Long modelId, Collection<String> numbers, String scope) {
        // All three filters must hold. For example, numbers ["A","B"] with scope "1" return the
        // model's global variables A and B; numbers with no match are simply absent, so the list
        // can be shorter than numbers.
        return query(new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", numbers),
                new QFilter("scope", "=", scope)});
    }

    /** The variables of the model with these ids, by number. */
    public static List<Variable> getVariables(Long modelId, List<Long> ids) {
        // Ids not found in the model are absent from the result.
        return query(new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", ids)});
    }

    private static List<Variable> query(QFilter[] filters) {
        List<Variable> list = new ArrayList<>();
        // Only id, number and name are read, because Variable holds nothing else.
        for (DynamicObject row : QueryServiceHelper.query("fidm_disc_variable", "id,number,name", filters, "number")) {
            Variable variable = new Variable();
            variable.setId(row.getLong("id"));
            variable.setNumber(row.getString("number"));
            variable.setName(row.getString("name"));
            list.add(variable);
        }
        return list;
    }
}
