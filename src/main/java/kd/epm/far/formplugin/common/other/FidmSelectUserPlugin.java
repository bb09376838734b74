/*
 * Runs a dialog for picking users and user groups into an entry grid and handing the choice back
 * to the caller. On creation it fills the grid from the caller's UserAndGroupSelectData, and after
 * binding it selects every row. Toolbar items open F7 lookups on two hidden fields. beforeF7Select
 * tags each lookup with a close callback named after its field, and closedCallBack appends the
 * returned records as rows of the matching type, skipping ids already present, and adds them to
 * the selection. The OK button sends the selected rows back as JSON and closes the dialog.
 */
package kd.epm.far.formplugin.common.other;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.far.business.common.other.dto.UserAndGroupSelectData;
import kd.epm.far.business.common.other.dto.UserAndGroupSelectItem;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 选择人员列表类
 *
 **/
public class FidmSelectUserPlugin   extends AbstractBaseFormPlugin implements BeforeF7SelectListener {


    /**
     * Key of the entry grid that holds one row per chosen user or user group.
     */
    protected  final  static  String USERENTRY_ID = "userentry";

    /**
     * Lookup fields whose F7 dialogs add groups or users; their names double as close-callback
     * action ids.
     */
    protected  final  static String BASEUSERGROUP = "baseusergroup";
    protected  final static  String BASEUSER = "baseuser";

    /**
     * Reads the preselected users and groups passed by the caller; the result may be null, which
     * afterCreateNewData checks.
     */
    public  UserAndGroupSelectData  getFormInputParam() {
        UserAndGroupSelectData input =  DisclosureFormHelper.getFormInputParam(this.getView(), UserAndGroupSelectData.class, false);

        return input;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListener();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid  eg= (EntryGrid)this.getControl(USERENTRY_ID);
        // The end index serves as the row count. With an end index of 3, rows 0, 1 and 2 are
        // selected, so every preloaded row starts out chosen.
        int endIndex = eg.getEntryData().getEndIndex();
        if(endIndex !=0) {
            int[] selects = IntStream.range(0,endIndex).toArray();
            eg.selectRows(selects,0);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        UserAndGroupSelectData userAndGroupSelectData = getFormInputParam();
        if (userAndGroupSelectData != null) {
            // Group rows are created before user rows. Each row stores the item id in both eusers
            // and eusersnumber, and etype records which base data the id refers to.
            for (UserAndGroupSelectItem item : userAndGroupSelectData.getUserGourps()){
                int rowIndex = this.getModel().createNewEntryRow(USERENTRY_ID);
                this.getModel().setValue("etype", "bos_usergroup", rowIndex);

                this.getModel().setValue("eusers", item.getId(), rowIndex);
                this.getModel().setValue("eusersnumber", item.getId(), rowIndex);

            }


            for (UserAndGroupSelectItem item : userAndGroupSelectData.getUsers()){
                int rowIndex = this.getModel().createNewEntryRow(USERENTRY_ID);
                this.getModel().setValue("etype", "bos_user", rowIndex);

                this.getModel().setValue("eusers", item.getId(), rowIndex);
                this.getModel().setValue("eusersnumber", item.getId(), rowIndex);

            }
        }
    }

    private  void  addListener() {
        this.addClickListeners("btnok");
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit user = (BasedataEdit) this.getControl(BASEUSER);
        user.addBeforeF7SelectListener(this);
        BasedataEdit  usergroup = (BasedataEdit) this.getControl(BASEUSERGROUP);
        usergroup.addBeforeF7SelectListener(this);
        EntryGrid eg = (EntryGrid) this.getControl(USERENTRY_ID);
        eg.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
            }
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {


        // Only the two lookup fields get a close callback, tagged with the field name so
        // closedCallBack can tell which kind of base data came back.
        if(BASEUSER.equals(evt.getProperty().getName()) ||BASEUSERGROUP.equals(evt.getProperty().getName()))  {
            CloseCallBack type = new CloseCallBack(this,evt.getProperty().getName());
            evt.getFormShowParameter().setCloseCallBack(type);
            evt.getFormShowParameter().setHasRight(true);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Null return data is ignored inside setData2UserEntry.
        switch (actionId) {
            case BASEUSER:
                setData2UserEntry((ListSelectedRowCollection) evt.getReturnData(),  "bos_user");
                break;
            case BASEUSERGROUP:
                setData2UserEntry((ListSelectedRowCollection) evt.getReturnData(),  "bos_usergroup");
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button)evt.getSource()).getKey();
        // Only selected rows are returned. A row whose etype is bos_usergroup, in any letter case,
        // becomes a group and every other row becomes a user; each item carries the base data id
        // and its localized name.
        if ("btnok".equals(key)) {
            List<DynamicObject> userList = getEntrySelectedAndResultList(USERENTRY_ID);
            List<UserAndGroupSelectItem> users = new ArrayList<>(userList.size());
            List<UserAndGroupSelectItem> groups = new ArrayList<>(userList.size());
            for (DynamicObject u : userList ) {
                UserAndGroupSelectItem item = new UserAndGroupSelectItem(
                        u.getLong("eusers_id"),
                        u.getDynamicObject("eusers").getLocaleString("name").getLocaleValue());
                if (u.getString("etype").equalsIgnoreCase("bos_usergroup")) {
                    groups.add(item);
                } else {
                    users.add(item);
                }
            }

            UserAndGroupSelectData  userAndGroupSelectData = new UserAndGroupSelectData();
            userAndGroupSelectData.setUsers(users);
            userAndGroupSelectData.setUserGourps(groups);
            // The parent receives both lists as one JSON string, then the dialog closes.
            this.getView().returnDataToParent(JSON.toJSONString(userAndGroupSelectData));
            this.getView().close();
        }

    }

    /**
     * Maps grid selection indexes to entry row objects, dropping indexes that resolve to null.
     */
    private List<DynamicObject> getEntrySelectedAndResultList(String entityid) {
        int[] rows = this.getEnterySelectRows(entityid);
        List<DynamicObject> list = new ArrayList<>() ;

        for(int row :rows){
            DynamicObject dd = this.getModel().getEntryRowEntity(entityid,row);
            if(dd!=null){
                list.add(dd);
            }
        }
        return list;
    }

    /**
     * 提交选择用户和用户组
     * @param returnData
     * @param baseType
     */
    private void setData2UserEntry(ListSelectedRowCollection returnData, String baseType) {
        if (returnData == null) {
            return;
        }
        EntryGrid eg = (EntryGrid) this.getControl(USERENTRY_ID);
        // The current selection is captured before rows are added, so it can be kept alongside the
        // new rows.
        int[] rowsIndex =  eg.getSelectRows();
        Set<Integer>  listRows =  new HashSet<>();
        // Ids already referenced in the entry are skipped, so picking an existing user again adds
        // no second row. Each new row index is collected for selection.
        ArrayList<Object> oids = getOldDisIds();
        returnData.forEach(p -> {
            if(!oids.contains((p.getPrimaryKeyValue()))) {
                int rowIndex = this.getModel().createNewEntryRow(USERENTRY_ID);
                this.getModel().setValue("etype", baseType, rowIndex);
                this.getModel().setValue("eusers", p.getPrimaryKeyValue(), rowIndex);
                this.getModel().setValue("eusersnumber", p.getPrimaryKeyValue(), rowIndex);
                listRows.add(rowIndex);
            }

        });

        setDefaultSelectRows(eg, listRows,rowsIndex);
    }

    /**
     * Merges the prior selection into the set of new rows and selects the union, focusing the
     * first value the set yields; with nothing to select, the grid is left unchanged. For example,
     * prior rows 0 and 2 plus new rows 3 and 4 give a selection of 0, 2, 3 and 4.
     */
    private void setDefaultSelectRows(EntryGrid eg, Set<Integer> listRows, int[] rows) {
        for(int row : rows){
            listRows.add(row);
        }
        if(listRows.size()==0){
            return;
        }
        rows = new int[listRows.size()];
        int  index=0;
        for(Integer row :listRows){
            rows[index++] = row;
        }
        eg.selectRows(rows,rows[0]);
    }

    /**
     * Collects the primary keys of rows that already reference base data; rows with an empty
     * eusers field are left out.
     */
    private ArrayList<Object> getOldDisIds()  {
        ArrayList<Object> ids = new ArrayList<>();
        this.getModel().getEntryEntity(USERENTRY_ID).forEach(p -> {
            if (p.getDynamicObject("eusers") != null){
                ids.add(p.getDynamicObject("eusers").getPkValue()) ;
            }

        });

        return  ids;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // The add items open the hidden field's lookup by clicking it, which leads through
            // beforeF7Select and closedCallBack to new rows.
            case "addusergroup":
                MulBasedataEdit userGroup = (MulBasedataEdit) this.getControl(BASEUSERGROUP);
                userGroup.click();
                break;
            case "adduser":
                MulBasedataEdit user = (MulBasedataEdit) this.getControl(BASEUSER);
                user.click();
                break;
            case "deluser":
                deleteEntryRow(USERENTRY_ID);
                break;
        }
    }



    /**
     * Deletes all selected rows at once, or shows a tip asking for a row when none is selected.
     */
    private void deleteEntryRow(String entryId) {
        int[] rows = this.getEnterySelectRows(entryId);
        if (rows.length > 0){
            this.getModel().deleteEntryRows(entryId, rows);

        }else {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。","FidmSelectUserPlugin_0","epm-far-formplugin", new Object[0])) ;
        }
    }

    private int[] getEnterySelectRows(String entityid) {
        EntryGrid eg = (EntryGrid)this.getControl(entityid);
        int[] rows =  eg.getSelectRows();
        return rows;
    }


}
