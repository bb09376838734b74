/*
 * Backs the add and edit form for far_csv_category records, which belong to a model, sit under a
 * parent and are ordered by a sequence. When a new record opens, the caller's custom parameters
 * fill in the parent, the model and the next free sequence; on an existing record, number and
 * parent are locked. Before a save it checks that the number is unique within the model (adds
 * only) and matches the allowed pattern, and cancels the save otherwise. After the save it writes
 * an operation log, and on success stores the permission class, hands the saved ids back to the
 * caller and closes. The custom parameters dmmodel and operate steer these steps, so the caller
 * must supply them.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractCategoryPlugin;

public class DatasetCSVCategoryPlugin  extends AbstractCategoryPlugin {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DatasetCategoryEditPlugin.class);

    /**
     * Custom-parameter key that carries the model id passed in by the caller.
     */
    private static final String DMMODEL = "dmmodel";
    /**
     * Model field name handed to the permission-class helpers; the picker filter uses "model"
     * instead for CM applications.
     */
    private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam(DMMODEL);
        // Limits the permclass picker to the caller's model, and the model field name it filters
        // on depends on the app type from getAppType.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), LongUtil.toLong(modelId), ApplicationTypeEnum.CM == this.getAppType()?"model":FIDMMODEL, this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterLoadData(EventObject e) {
        // An existing record keeps its number and parent, so neither can change through this form.
        this.getView().setEnable(false,"number","parent");
        //防止弹出数据改变的提示框
        this.getModel().setDataChanged(false);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> listParam = getView().getFormShowParameter().getCustomParams();
        // Defaults are filled only for a new record opened with custom parameters; otherwise the
        // form starts with no parent, model or sequence.
        if (OperationStatus.ADDNEW.equals(operationStatus)){
            if(Objects.nonNull(listParam) && listParam.size() > 0){
                Object parentId = listParam.get("parentid");
                this.getModel().setValue("parent", parentId);
                this.getView().setEnable(Boolean.FALSE, new String[]{"parent"});

                Object dmModel = listParam.get(DMMODEL);
                if(Objects.nonNull(dmModel)){
                    this.getModel().setValue("model", dmModel);
                }
                // The casts need dmmodel and parentid to be Long; the sequence puts the new node
                // after its existing siblings.
                int seq = this.getCurNodeSequence((Long)dmModel,(Long)parentId);
                this.getModel().setValue("sequence", seq);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof Save) {
            Object number = this.getModel().getValue("number");

            String ope = (String) this.getView().getFormShowParameter().getCustomParam("operate");
            // Uniqueness is checked only when adding, and only within the same model, so an edit
            // never runs this query.
            if ("add".equals(ope)) {
                Long modelId = (Long) getView().getFormShowParameter().getCustomParam("dmmodel");
                boolean existNumber = QueryServiceHelper.exists("far_csv_category", new QFilter[]{new QFilter("number", "=", (String) number).and("model", "=", modelId)});
                if (existNumber) {
                    this.getView().showTipNotification(ResManager.loadKDString("编码已存在。", "MyAnalysisListPlugin_18", "epm-far-formplugin", new Object[0]));
                    // Cancelling stops the save and returns before the format check runs.
                    args.setCancel(true);
                    return;
                }
            }
            //校验编码的格式(不可以以小数点、横线、下划线开头)
            if (!isValidNumber((String)number)){
                this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不可以小数点、半角横线和下划线开头，小数点不可连续。", "MyAnalysisListPlugin_16", "epm-far-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 判断编码是否合法只包含字母、数字、小数点、下划线、横线。但不可以小数点、下划线、横线开头，小数点不可连续。
     */
    private boolean isValidNumber(String number) {
        // The regex allows only ASCII letters, digits, '.', '-' and '_', and its lookahead rejects
        // a leading '_'; the extra checks reject '..', a leading '.' and a leading '-'. For
        // example 'a.b-1' passes, while 'a..b', '.a' and '_a' fail.
        Matcher matcherNumber = Pattern.compile("^(?!_)[-a-zA-Z0-9._]+$").matcher(number);
        return matcherNumber.matches() && !number.contains("..") && !number.startsWith(".") && !number.startsWith("-");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Success comes from the validation result, and ids holds the primary keys of the saved
        // rows.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if( e.getSource() instanceof Save ) {
            //记录操作日志
            AnalysisOpLogParam logParam = getSingleLogParam();
            String ope = (String) this.getView().getFormShowParameter().getCustomParam("operate");
            // The operate parameter picks the logged action name; any other value leaves the name
            // unset.
            if ("add".equals(ope)) {
                logParam.buildOpName(OperationName.ADD_CSV_CATALOG);
            } else if ("modify".equals(ope)) {
                logParam.buildOpName(OperationName.MODIFY_CSV_CATALOG);
            }
            if (isSuccess) {
                String appId = getView().getFormShowParameter().getAppId();
                Long modelId = (Long) getView().getFormShowParameter().getCustomParam("dmmodel");
                // Only the first saved id gets the permission class.
                PermClassEntityHelper.saveDiscPermClass(this.getModel(), "far_csv_category", LongUtil.toLong(ids.get(0)), modelId, status,FIDMMODEL, appId);
                logParam.buildOpResult(OperationResult.SUCCESS);
                AnalysisOpLogHelper.writeOperationLog(logParam);
                // Returns the saved ids to the caller and then closes; on failure the form stays
                // open.
                this.getView().returnDataToParent(ids);
                this.getView().close();
            }else{
                logParam.buildOpResult(OperationResult.FAILURE);
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
        }
    }

    /**
     * Returns one more than the highest sequence among siblings with the same model and parent.
     * Rows come sorted in descending order, so the first one holds the maximum: 4 gives 5, an
     * empty sequence counts as 0, and no siblings gives 1.
     */
    private int  getCurNodeSequence(Long modelId, Long parentId) {
        QFilter model = new QFilter("model", "=", modelId);
        QFilter parent = new QFilter("parent", "=", parentId);
        QFilter[] filters = new QFilter[]{model, parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(),"far_csv_category", "sequence", filters, "sequence desc");
        if(dcs != null && dcs.size()>0){
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString("sequence");
            return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
        };
        return 1;
    }

    private AnalysisOpLogParam getSingleLogParam() {
        String categoryNumber = (String) this.getModel().getValue("number");
        String categoryName = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();



        // The category number and its current-locale name become the format parameters of the log
        // message.
        return (new AnalysisOpLogParam()).buildOpCategory(OperationCategory.CSVCATEGORY).buildFormNumber("far_csv_category").buildAppId(this.getView()).buildFormatParams(new Object[]{categoryNumber, categoryName});
    }

    /**
     * An empty app id counts as FAR; otherwise the enum is looked up by the app id.
     */
    public ApplicationTypeEnum getAppType() {
        String bizAppId = this.getView().getFormShowParameter().getAppId();
        return StringUtils.isEmpty(bizAppId) ? ApplicationTypeEnum.FAR : ApplicationTypeEnum.getEnumByNumber(bizAppId);
    }
}
