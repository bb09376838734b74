/*
 * Base list plugin for role management. It prepares the parameters of the form it opens, hides two
 * toolbar buttons, and writes one operation-log entry per role for view, copy, delete, enable,
 * disable and export, plus a single entry for import. Role numbers for the log come from
 * getlogMessageMap, which reads the selected rows of the list and queries the entity named by
 * getPageNumber. Delete is the only action split across two events: beforeDoOperation stores the
 * map in logMessageMap, and afterDoOperation reads it back. This ordering lets the roles be read
 * while they still exist. Subclasses supply the admin check, extra form parameters and the entity
 * number.
 */
package kd.epm.far.formplugin.common.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;

public abstract class CommonRoleManagementListPlugin extends AbstractListPlugin {
    /**
     * Keys of custom parameters that name the left and right role-assignment forms. They are left
     * for subclasses to set.
     */
    protected static final String PERLEFTFORMID = "formShowParm_RoleAssignFormName_left";
    protected static final String PERRIGHTORMID = "formShowParm_RoleAssignFormName_right";

    /**
     * Keys of custom parameters that preOpenForm passes to the opened form. Every hide flag and
     * the mustInput flag are set to "true" there.
     */
    private static final String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";
    private static final String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";
    private static final String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    private static final String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";
    private static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    private static final String FSP_HIDE_MUSTINPUT = "FormShowParam_roleType_mustInput";

    /**
     * Toolbar item keys that afterBindData hides.
     */
    private static final String BUTTON_ORG_USRGRP = "bar_org_usrgrp";
    private static final String BUTTON_BATCH_ASSIGN_PERM = "bar_batchassignperm";
    private static final String ID = "id";
    /**
     * Snapshot of the selected roles, keyed by id string, taken before a delete and read after it.
     * It belongs to this plugin instance and is replaced only by the next delete, never cleared.
     */
    private Map<String, ArrayList<Object>> logMessageMap = null;
    /**
     * Receives the exceptions caught while the view, copy and delete-snapshot log data are
     * gathered.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CommonRoleManagementListPlugin.class);

    /**
     * The two captions are loaded through ResManager, so they follow the current language.
     * preOpenForm uses them as the dim2user and user2dim item names.
     */
    private static String getFSP_DIMBUTTON_CAPTION() {
        return ResManager.loadKDString("分配体系用户", "RoleManagementListPlugin_0",
            "epm-far-formplugin");
    }

    private static String getFSP_USERBUTTON_CAPTION() {
        return ResManager.loadKDString("分配用户体系", "RoleManagementListPlugin_1",
            "epm-far-formplugin");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both buttons are hidden each time data is bound, not only once when the list loads.
        this.getView().setVisible(false, BUTTON_ORG_USRGRP, BUTTON_BATCH_ASSIGN_PERM);
    }

    /**
     * The admin check takes the application id of the form being opened. preOpenForm turns its
     * answer into the flag string and the tip.
     */
    protected abstract boolean isAdmin(String appId);

    protected abstract void buildFormShowParameter(FormShowParameter formShowParameter);

    /**
     * All custom parameters are filled before super.preOpenForm runs. A non-admin gets sSYS
     * "false" and the localized no-permission tip. An admin gets "true" and a null tip.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        boolean bSYS = isAdmin(e.getFormShowParameter().getAppId());
        String tip = bSYS ? null : ResManager.loadKDString("该用户不是体系管理员，无权限操作。",
            "RoleManagementListPlugin_2", "epm-far-formplugin");
        String sSYS = bSYS ? "true" : "false";
        e.getFormShowParameter().setCustomParam("FormShowParam_ShowForSpecialUser", sSYS);
        e.getFormShowParameter().setCustomParam("formShowParm_show_unableInfo", tip);
        e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB, "true");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB, "true");
        e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_DIM2USER, getFSP_DIMBUTTON_CAPTION());
        e.getFormShowParameter().setCustomParam(FSP_ITEMNAME_USER2DIM, getFSP_USERBUTTON_CAPTION());
        e.getFormShowParameter().setCustomParam(FSP_HIDE_CHKINCLUDEALL, "true");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_MUSTINPUT, "true");
        String entity = e.getFormShowParameter().getFormId();
        String sb = ModelPermCommon.getModelScop(e.getFormShowParameter().getAppId(), entity);
        // The subclass hook runs after the common parameters are set and before the model scope is
        // stored under FormShowParam_dimensionObjIds.
        buildFormShowParameter(e.getFormShowParameter());
        e.getFormShowParameter().setCustomParam("FormShowParam_dimensionObjIds", sb);

        super.preOpenForm(e);
    }


    /**
     * Writes one LOOK log entry per role currently selected in the list, with the role number plus
     * a trailing comma as the message. Any failure while querying or logging is caught and sent to
     * the logger, so the hyperlink click still completes.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        HashMap<String, ArrayList<Object>> map = null;
        try {
            map = getlogMessageMap();
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                ArrayList<Object> value = (ArrayList) ((Entry) it.next()).getValue();
                String number = (String) value.get(0);
                AnalysisOpLogHelper.writeOpLog(OperationCategory.ROLE, OperationName.LOOK,
                    OperationResult.SUCCESS,
                    "fidm_perm_role",
                    this.getView(),
                    number + ",");
            }

        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Maps each selected row's id string to the list [number, name]. For example, with rows 101
     * and 102 selected, it queries getPageNumber's entity with id in (101, 102) and returns
     * entries keyed "101" and "102". Only ids the query finds get an entry, so an empty selection
     * gives an empty id list.
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap() {
        ArrayList selectIdList = new ArrayList();
        BillList billlistap = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            // The primary keys are collected as plain objects, in selection order.
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }

        DynamicObjectCollection dys = QueryServiceHelper.query(this.getPageNumber(),
                "id,name,number",
                new QFilter[] {new QFilter("id", "in", selectIdList)});

        HashMap<String, ArrayList<Object>> map = new HashMap<>();
        Iterator rowIterator = dys.iterator();

        while (rowIterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject) rowIterator.next();
            // Index 0 holds the number, which every log writer reads. Index 1 holds the name.
            ArrayList<Object> list = new ArrayList(10);
            list.add(dynamicObject.getString("number"));
            list.add(dynamicObject.getString("name"));
            // Entries are keyed by the id as a string. This is why the delete, enable and disable
            // branches turn error ids into strings before comparing.
            map.put(dynamicObject.getString("id"), list);
        }
        return map;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only a Delete source takes the snapshot, and it is read before the delete runs so the
        // role numbers are still there for afterDoOperation. If the query throws, the assignment
        // is skipped and the previous snapshot, if any, stays in the field.
        if (args.getSource() instanceof Delete) {
            try {
                logMessageMap = this.getlogMessageMap();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        Set<Object> successIds = Sets.newHashSetWithExpectedSize(16);

        // Copy logs against the selection as it stands after the operation. Query and logging
        // errors are caught and logged, as in the hyperlink click.
        if ("copy".equals(afterDoOperationEventArgs.getOperateKey())) {
            HashMap<String, ArrayList<Object>> map = null;
            try {
                map = getlogMessageMap();
                Iterator it = map.entrySet().iterator();
                // 写日志
                while (it.hasNext()) {
                    ArrayList<Object> value = (ArrayList) ((Entry) it.next()).getValue();
                    String number = (String) value.get(0);
                    AnalysisOpLogHelper.writeOpLog(OperationCategory.ROLE, OperationName.COPY,
                        OperationResult.SUCCESS,
                        "fidm_perm_role",
                        this.getView(),
                        number + ",");
                }

            } catch (Exception e) {
                logger.error(e);
            }
        }

        // Delete checks the snapshot against the operation's validation error keys. For example,
        // with snapshot ids 101 and 102 and error keys {102}, role 101 is logged SUCCESS and role
        // 102 is logged FAILURE.
        if ("delete".equals(afterDoOperationEventArgs.getOperateKey())) {
            List errIds = new ArrayList();
            List selectIds = new ArrayList();

            HashSet<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult()
                .getValidateResult()
                .getErrorPkIds();

            // Error keys are turned into strings so that contains can match the string keys of the
            // snapshot map.
            Iterator errIterator = errorPkIds.iterator();
            while (errIterator.hasNext()) {
                Object next = errIterator.next();
                errIds.add(next.toString());
            }
            // The field is null until a delete has stored a snapshot in this instance. In that
            // case no delete entries are written.
            if (logMessageMap != null) {
                Iterator it = logMessageMap.entrySet().iterator();
                while (it.hasNext()) {
                    selectIds.add(((Entry) it.next()).getKey());
                }
                for (Object selectId : selectIds
                ) {
                    // The key was taken from this same map, so the lookup always finds an entry.
                    Object number = logMessageMap.get(selectId.toString()).get(0);
                    if (!errIds.contains(selectId.toString())) {
                        AnalysisOpLogHelper.writeOpLog(OperationCategory.ROLE, OperationName.DELETE,
                            OperationResult.SUCCESS,
                            "fidm_perm_role",
                            this.getView(),
                            number + ",");
                    }else {
                        AnalysisOpLogHelper.writeOpLog(OperationCategory.ROLE, OperationName.DELETE,
                                OperationResult.FAILURE,
                                "fidm_perm_role",
                                this.getView(),
                                number + ",");
                    }
                }

            }
        }

        // Enable queries the selection again after the operation instead of using a snapshot. Each
        // id counts as a success unless it is among the error keys. Unlike copy, exceptions from
        // this branch's query are not caught here.
        if ("enable".equals(afterDoOperationEventArgs.getOperateKey())) {
            List errIds = new ArrayList(16);
            List selectIds = new ArrayList(16);

            HashSet<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult()
                .getValidateResult()
                .getErrorPkIds();
            Iterator errIterator = errorPkIds.iterator();

            while (errIterator.hasNext()) {
                Object next = errIterator.next();
                errIds.add(next.toString());
            }

            HashMap<String, ArrayList<Object>> map = getlogMessageMap();
            Iterator it = map.entrySet().iterator();

            while (it.hasNext()) {
                selectIds.add(((Entry) it.next()).getKey());
            }

            Iterator selectIterator = selectIds.iterator();

            while (selectIterator.hasNext()) {
                Object selectId = selectIterator.next();
                Object number = ((ArrayList) map.get(selectId.toString())).get(0);
                if (!errIds.contains(selectId.toString())) {
                    successIds.add(selectId);
                    AnalysisOpLogHelper.writeOpLog(OperationCategory.ROLE, OperationName.ENABLE,
                        OperationResult.SUCCESS,
                        "fidm_perm_role",
                        this.getView(),
                        number + ",");
                }else {
                    AnalysisOpLogHelper.writeOpLog(OperationCategory.ROLE, OperationName.ENABLE,
                            OperationResult.FAILURE,
                            "fidm_perm_role",
                            this.getView(),
                            number + ",");
                }
            }
        }

        // Disable follows the same steps as enable, and writes DISABLE entries with SUCCESS or
        // FAILURE for each selected role.
        if ("disable".equals(afterDoOperationEventArgs.getOperateKey())) {
            List errIds = new ArrayList(16);
            List selectIds = new ArrayList(16);
            HashSet<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult()
                .getValidateResult()
                .getErrorPkIds();
            Iterator errIterator = errorPkIds.iterator();

            while (errIterator.hasNext()) {
                Object next = errIterator.next();
                errIds.add(next.toString());
            }

            HashMap<String, ArrayList<Object>> map = getlogMessageMap();

            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                selectIds.add(((Entry) it.next()).getKey());
            }

            Iterator selectIterator = selectIds.iterator();
            while (selectIterator.hasNext()) {
                Object selectId = selectIterator.next();
                Object number = ((ArrayList) map.get(selectId.toString())).get(0);
                if (!errIds.contains(selectId.toString())) {
                    successIds.add(selectId);
                    AnalysisOpLogHelper.writeOpLog(OperationCategory.ROLE, OperationName.DISABLE,
                        OperationResult.SUCCESS,
                        "fidm_perm_role",
                        this.getView(),
                        number + ",");
                }else {
                    AnalysisOpLogHelper.writeOpLog(OperationCategory.ROLE, OperationName.DISABLE,
                            OperationResult.FAILURE,
                            "fidm_perm_role",
                            this.getView(),
                            number + ",");
                }
            }
        }

        // Export writes a SUCCESS entry for each selected role and does not look at validation
        // errors.
        if ("exportlist".equals(afterDoOperationEventArgs.getOperateKey())) {
            HashMap<String, ArrayList<Object>> map = getlogMessageMap();
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                ArrayList<Object> value = (ArrayList) ((Entry) it.next()).getValue();
                String number = (String) value.get(0);
                AnalysisOpLogHelper.writeOpLog(OperationCategory.ROLE, OperationName.EXPORT_DATA,
                    OperationResult.SUCCESS,
                    "fidm_perm_role",
                    this.getView(),
                    number + ",");
            }
        }

        // Import is logged once, with no role numbers, through the writeOpLog overload that takes
        // no message.
        if ("importdata".equals(afterDoOperationEventArgs.getOperateKey())) {
            AnalysisOpLogHelper.writeOpLog(OperationCategory.ROLE, OperationName.CLICK_IMPORT,
                OperationResult.SUCCESS,
                "fidm_perm_role",
                this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * Entity number that getlogMessageMap queries for id, name and number.
     */
    protected abstract String getPageNumber();
}
