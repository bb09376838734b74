/*
 * Base for batch import plugins that validates imported rows through a subclass, assigns record
 * ids and saves the rows that pass in per-kind transactions. For each batch, save first fixes ids
 * according to the import type (new ids, ids of matching database records, or both). It then
 * validates, logs and drops failing rows, and hands the rest to saveBatch, which routes them to
 * insert, update or both. Subclasses supply getDbOld, validateBillData and the two DynamicObject
 * builders. importData calls afterImport once the parent import finishes, and afterImport reads
 * the success flag set during saving to write the operation log.
 */
package kd.epm.far.formplugin.common.imp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.webapi.DefaultOperate;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.helper.ImportHelper;
import kd.epm.far.formplugin.common.util.ImportMsgUtils;

/**
 * 批量导入抽象基础类。简化导入操作。子类继承该类，需要实现:
 * <p>
 * 1.getDbOld 获取现存数据对象。 <br>
 * 2.validateBillData 实现自己的导入检验逻辑。 <br>
 * 3.buildInsertDynamicObject / buildUpdateDynamicObject 构造待保存的动态对象
 */
public abstract class AbsCommonImport extends BatchImportPlugin implements IImportPlugin {

    private static final Log log = LogFactory.getLog(AbsCommonImport.class);

    /**
     * Bill form id taken from the import context in setContext; it is used to generate ids, prefix
     * log lines and name the form in the operation log.
     */
    protected String entityName;

    /**
     * Data key holding each row's record id; beforeValidation fills it, and save uses it to match
     * save errors back to rows.
     */
    protected static final String EXT_ID = "id";

    /**
     * Data key where updateWithExistId stores the matched database record; saveOverride and
     * saveOverrideNew treat rows carrying it as updates.
     */
    protected static final String EXT_EXISTING_RECORD = "existingRecordDy";

    /**
     * Becomes true as soon as any save batch has at least one row that did not fail, and nothing
     * here resets it, so afterImport logs success if any batch partly succeeded.
     */
    private boolean success = false;

    /**
     * 批量
     */
    public final static int BATCH_SINGLE = 100;

    /**
     * 200 rows; passed together with BATCH_SINGLE to BatchProcessHelper.batchHandle when
     * validating a batch.
     */
    public final static int BATCH_THRESHOLD = 2*BATCH_SINGLE;

    public String getDefaultKeyFields() {
        return EXT_ID;
    }

    /**
     * 重写导入覆盖更新时的字段选择，控制为只显示id。
     * @return
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Keeps only the parent's override-field choices whose value is the id key, so overwriting
        // imports match records by id alone; an empty list comes back if the parent offers no such
        // item.
        List<ComboItem> onlyNumberShow = new ArrayList<>(10);
        for (ComboItem item : super.getOverrideFieldsConfig()) {
            if (EXT_ID.equals(item.getValue())) {
                onlyNumberShow.add(item);
            }
        }
        return onlyNumberShow;
    }

    /**
     * 导入批大小。增大可提高效率，减少事务等待。减小可避免超时。
     * @return
     */
    protected int getBatchImportSize() {
        return 1000;
    }

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        // Must run before save, since entityName is read for id generation, logging and the
        // operation log.
        super.setContext(rc, ctx, startArgs);
        this.entityName = ctx.getBillFormId();
        return this;
    }

    public AbstractOperateWebApi getSaveWebApi() {
        return new DefaultOperate();
    }

    /**
     * 基于bill业务对象验证和数据库数据一致性
     *
     * @param bills 业务对象
     * @return 错误信息
     */
    private List<Optional<String>> validateBatchBills(List<ImportBillData> bills) {
        // Validates each bill in order and returns one result per bill at the same position. An
        // exception from validateBillData becomes that bill's error message instead of aborting
        // the rest. An exception with a null message gives an empty Optional, which save treats as
        // a pass.
        List<Optional<String>> billValidateResults = new ArrayList<>(bills.size());
        for (ImportBillData bill : bills) {
            try {
                billValidateResults.add(this.validateBillData(bill));
            } catch (Exception e) {
                log.error("Failed to validate bill: " + bill.getData() + " for " + e.getMessage(), e);
                billValidateResults.add(Optional.ofNullable(e.getMessage()));
            }
        }
        return billValidateResults;
    }

    /**
     * 验证主对象
     *
     * @param bill 待验证数据
     * @return 验证错误结果
     */
    protected abstract Optional<String> validateBillData(final ImportBillData bill);


    @Override
    protected void importData() {
        // Any Throwable from the parent import is logged and swallowed so that afterImport still
        // runs and records the outcome.
        try {
            super.importData();
        } catch (Throwable e) {
            log.error("absCommonImport error", e);
        }
        try{
            // Failures here, such as a missing model for the modelid option, are only logged by
            // importData.
            afterImport();
        }catch (Throwable e){
            log.error("absCommonImport after import error", e);
        }
    }

    /**
     * 导入后操作记录
     */
    protected void afterImport(){
        // Loads the model by the modelid import option and uses its number as the log's format
        // parameter; the logged result follows the success flag gathered over all save calls.
        DynamicObject model = DatasetDataReader.getModel(LongUtil.toLong(ctx.getOption().get("modelid")));
        AnalysisOpLogParam logParam = new AnalysisOpLogParam().buildOpCategory(OperationCategory.COMMON)
                .buildOpName(OperationName.IMPORT)
                .buildFormNumber(this.entityName)
                .buildAppId(ctx.getAppId())
                .buildFormatParams(new Object[]{model.get("number")});
        logParam.buildOpResult(success ? OperationResult.SUCCESS : OperationResult.FAILURE);
        AnalysisOpLogHelper.writeOperationLog(logParam);
    }

    /**
     * 重写保存流程 ，从设计理念上，导入的 集合会分批次进行。<br>
     * 每次导入的集合又能按照子规则{@link #BATCH_THRESHOLD}进行再切分为 BATCH_SINGLE 数量的子集合。<br>
     * 步骤为：
     * 1. 优先验证子集合是否正确 <br>
     * 2. 保存验证通过的数据并汇总结果
     *
     * @param rowdatas
     * @param logger
     * @return
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Rows failing validation are removed from rowdatas itself, so the caller's list must be
        // modifiable and afterwards holds only rows that reached saving.
        int batchSize = rowdatas.size();
        long sTick = System.currentTimeMillis();
        try {
            // Ids are assigned before validation so that validators and the result mapping below
            // can read each row's id key and, in overwrite modes, its existing record.
            this.beforeValidation(rowdatas);

            // 并行/串行验证 。由于处理CPU密集型，这里最好也设置并行
            List<Optional<String>> allValidateResults = BatchProcessHelper.batchHandle(rowdatas, BATCH_THRESHOLD, BATCH_SINGLE,
                    this::validateBatchBills, null, BatchProcessHelper.Scene.CPU);

            /**
             * 由于需要保留 批量保存时 返回的错误信息，这里只能保留全部的验证通过的数据。<br>
             * 批量保存之后获取错误信息，对应到 每个导入数据的 id 即可。<br>
             *
             */
            List<BillResult> savedBillResults = new ArrayList<>(16);
            List<ImportBillData> validatedBillData = new ArrayList<>(16);
            Iterator<ImportBillData> rowDataIter = rowdatas.iterator();
            // index walks the original rows and must line up with allValidateResults. validIndex
            // counts only passing rows, so with rows A, B and C where B fails, A gets result index
            // 0 and C gets index 1.
            int index = 0;
            int validIndex = 0;
            while (rowDataIter.hasNext()) {
                ImportBillData data = rowDataIter.next();
                Optional<String> validMsg = allValidateResults.get(index);
                if (validMsg.isPresent()) {
                    // 表示存在错误
                    logger.log(data.getStartIndex(), validMsg.get()).fail();
                    // Removal goes through the iterator so the loop stays valid while the list
                    // shrinks.
                    rowDataIter.remove();
                } else {
                    validatedBillData.add(data);
                    BillResult result = new BillResult();
                    result.setIndex(validIndex++);
                    result.setNumber(data.getData().getString("number"));
                    result.setSucess(true);
                    result.setData(data.getData());
                    // The id set in beforeValidation is the key used later to attach save errors
                    // to this result.
                    result.setId(data.getData().get("id"));
                    savedBillResults.add(result);
                }
                index++;
            }

            log.info(this.genLogPrefix("validation") + String.format("batchSize: %s, cost time: %s", batchSize,
                    (System.currentTimeMillis() - sTick)));
            long duTick = System.currentTimeMillis();
            // 保存单据
            ApiResult apiResult = new ApiResult();
            if (!validatedBillData.isEmpty()) {
                // saveBatch returns error messages keyed by row id; an empty map means every
                // passed row was saved.
                Map<Object, String> errResult = this.saveBatch(validatedBillData);
                // 并非全部失败时，视为导入成功。
                if (!Objects.equals(errResult.size(),validatedBillData.size())) {
                    // Example: 5 rows saved with 3 errors sets success; 5 rows with 5 errors
                    // leaves it unchanged.
                    success = true;
                }
                // Any error marks the whole ApiResult unsuccessful, and each row's message is
                // copied onto its result by looking up its id.
                if (!CollectionUtils.isEmpty(errResult)) {
                    savedBillResults.forEach(t -> {
                        if (Objects.nonNull(errResult.get(t.getId()))) {
                            t.setSucess(false);
                            t.setMessage(errResult.get(t.getId()));
                        }
                    });
                    apiResult.setSuccess(false);
                }
            }

            log.info(this.genLogPrefix("dataUpdated") + String.format("size: %s, cost time: %s",
                    validatedBillData.size(), (System.currentTimeMillis() - duTick)));
            long puTick = System.currentTimeMillis();

            // Every row that passed validation is returned, including those whose save failed,
            // each as a map carrying its success flag and message.
            List<Map<String, Object>> apiResultData = new ArrayList<>(10);
            savedBillResults.forEach(t -> {
                apiResultData.add(t.toMap());
            });
            apiResult.setData(apiResultData);

            log.info(this.genLogPrefix("postUpdated") + String.format("size: %s, cost time: %s", validatedBillData.size(),
                    (System.currentTimeMillis() - puTick)));
            return apiResult;
        } finally {
            // Runs even when validation or saving throws, so the total time is logged in every
            // case.
            log.info(genLogPrefix("finished") + String.format("cost: %s",(System.currentTimeMillis()-sTick)));
        }
    }

    // region 保存业务逻辑

    /**
     * 根据导入类型再分批次进行更新 <br>
     *
     * @param billDataList 当前批次数
     * @return 返回导入错误数据
     */
    protected Map<Object, String> saveBatch(List<ImportBillData> billDataList) {
        // The import type is read from the context again, so it matches the one beforeValidation
        // used to assign ids; each branch returns an error map keyed by row id.
        final ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        switch (importType) {
            case NEW:
                return this.saveNew(billDataList);
            case OVERRIDE:
                return this.saveOverride(billDataList);
            case OVERRIDENEW:
                return this.saveOverrideNew(billDataList);
            default:
                throw new KDBizException(ResManager.loadKDString("导入类型有误。",
                        "AbsCommonImport_1",    "fi-bcm-formplugin"));
        }
    }

    protected String genLogPrefix(String operationName){
        return String.format("common_import:: entity: %s, operate: %s, ", this.entityName, operationName);
    }

    /**
     * 验证之前的预处理。根据列表数据和导入类型进行。
     *
     * @param rowdatas
     */
    private void beforeValidation(List<ImportBillData> rowdatas) {
        // NEW gives every row a fresh id; OVERRIDE takes ids from matching database records;
        // OVERRIDENEW does the same and gives fresh ids to rows without a match.
        final ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        switch (importType) {
            case NEW:
                this.updateWithNewId(rowdatas);
                break;
            case OVERRIDE:
                this.updateWithExistId(rowdatas, false);
                break;
            case OVERRIDENEW:
                this.updateWithExistId(rowdatas, true);
                break;
            default:
                break;
        }
    }

    /**
     * 根据条目去数据库匹配找到已有的id，更新为目标值；
     *
     * @param rowdatas
     * @param addNew   当id不存在时，采用新增的方式
     */
    protected void updateWithExistId(List<ImportBillData> rowdatas, boolean addNew) {
        // Rows with a match get the stored id and the matched record. Unmatched rows are collected
        // only when addNew is set and then get generated ids in one call; in OVERRIDE mode they
        // keep whatever id they already carried.
        List<ImportBillData> newDataList = Lists.newArrayListWithCapacity(16);
        for (ImportBillData rowData : rowdatas) {
            Optional<DynamicObject> dbOld = this.getDbOld(rowData);
            if (dbOld.isPresent()) {
                rowData.getData().put(EXT_ID, dbOld.get().get(EXT_ID));
                // 存储先前记录，避免重复查询
                rowData.getData().put(EXT_EXISTING_RECORD, dbOld.get());
            } else if (addNew) {
                newDataList.add(rowData);
            }
        }
        if (!CollectionUtils.isEmpty(newDataList)) {
            this.updateWithNewId(newDataList);
        }
    }

    /**
     * 获取导入数据对应的数据库数据
     *
     * @param bill
     * @return
     */
    protected abstract Optional<DynamicObject> getDbOld(ImportBillData bill);

    /**
     * 直接生成新id
     *
     * @param rowdatas 数据
     */
    protected void updateWithNewId(List<ImportBillData> rowdatas) {
        // Returning early on an empty list avoids asking for zero ids.
        if (CollectionUtils.isEmpty(rowdatas)) {
            return;
        }
        // 一次性取多个id
        long[] ids = DBServiceHelper.genLongIds(this.entityName, rowdatas.size());
        // Ids are drawn in one call for the entity and handed out in list order, so ids[j] belongs
        // to row j.
        for (int j = 0; j < rowdatas.size(); j++) {
            rowdatas.get(j).getData().put(EXT_ID, ids[j]);
        }
    }

    /**
     * 生成异常信息
     *
     * @param e
     * @return
     */
    public static String buildExceptionMsg(Exception e, int stackLimit, boolean isSimple) {
        // Keeps only stack frames whose class name starts with the given package prefix, written
        // as file:line when isSimple is set and in full otherwise.
        List<String> stackMsgs = Arrays.stream(e.getStackTrace()).filter(ele -> ele.getClassName().startsWith("kd.fi.bcm"))
                .map(ele -> isSimple ? String.format("%s:%s", ele.getFileName(), ele.getLineNumber()) : ele.toString()).collect(Collectors.toList());
        // A positive stackLimit keeps only the first frames, for example 2 of 5 matches; zero or
        // less keeps them all.
        if (stackLimit > 0) {
            stackMsgs = stackMsgs.subList(0, Math.min(stackMsgs.size(), stackLimit));
        }
        // The result joins the generic unexpected-error text, the exception message, the request
        // trace id in brackets and the comma-separated frames.
        return String.format("%s %s[%s] %s", ImportMsgUtils.unexpectedError(), e.getMessage(), RequestContext.get().getTraceId(), String.join(",", stackMsgs));
    }

    /**
     * 生成操作异常
     *
     * @param e
     * @param errorMap
     * @return
     */
    protected Map<Object, String> buildErrorMap(List<ImportBillData> billDataList, Exception e,
                                                Map<Object, String> errorMap) {
        for (ImportBillData t : billDataList) {
            // Every row of the failed sub-batch gets the same short message (at most two frames)
            // under its id, because the whole transaction was rolled back.
            errorMap.put(t.getData().get(EXT_ID), buildExceptionMsg(e, 2, true));
        }
        return errorMap;
    }

    /**
     * 构造插入主对象
     *
     * @param billDataList 主对象数据
     * @return
     */
    protected abstract DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList);

    /**
     * 构造更新主对象
     *
     * @param billDataList 主对象数据
     * @return
     */
    protected abstract DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList);

    /**
     * 新增保存
     *
     * @param billDataList 主对象数据
     * @return 错误信息
     */
    protected Map<Object, String> saveNew(List<ImportBillData> billDataList) {
        // 直接新增
        return this.batchInsert(billDataList, Maps.newHashMapWithExpectedSize(16));
    }

    /**
     * 覆盖更新，根据 数据库数据进行区分更新或新增事务进行。
     *
     * @param billDataList 待更新数据
     * @return 异常处理
     */
    protected Map<Object, String> saveOverrideNew(List<ImportBillData> billDataList) {
        // Rows are split by whether updateWithExistId attached an existing record, which requires
        // beforeValidation to have run in OVERRIDENEW mode.
        List<ImportBillData> needInsert = Lists.newArrayListWithCapacity(16);
        List<ImportBillData> needUpdate = Lists.newArrayListWithCapacity(16);
        for (ImportBillData billData : billDataList) {
            if (Objects.nonNull(billData.getData().get(EXT_EXISTING_RECORD))) {
                needUpdate.add(billData);
            } else {
                needInsert.add(billData);
            }
        }
        Map<Object, String> errorMap = Maps.newHashMapWithExpectedSize(16);
        // Updates and inserts run in separate new transactions and share one error map, so a
        // failed update rolls back only the updates and the inserts are still tried.
        this.batchUpdate(needUpdate, errorMap);
        this.batchInsert(needInsert, errorMap);
        return errorMap;
    }


    /**
     * 覆盖更新 存在覆盖，不存在报错即可
     *
     * @param billDataList 待导入内容
     * @return 返回错误信息
     */
    protected Map<Object, String> saveOverride(List<ImportBillData> billDataList) {
        List<ImportBillData> needUpdate = Lists.newArrayListWithCapacity(16);
        Map<Object, String> errorMap = Maps.newHashMapWithExpectedSize(16);
        for (ImportBillData billData : billDataList) {
            if (Objects.nonNull(billData.getData().get(EXT_EXISTING_RECORD))) {
                needUpdate.add(billData);
            } else {
                // Rows with no matching record are not saved and are reported under their id read
                // as a long.
                errorMap.put(billData.getData().getLong(EXT_ID), ResManager.loadKDString("未找到匹配记录不更新。",
                        "AbsCommonImport_2", "epm-far-formplugin"));
            }
        }
        this.batchUpdate(needUpdate, errorMap);
        return errorMap;
    }

    /**
     * 自定义更新模式 更新数据 基于事务进行。
     *
     * @param billDataList 待更新数据
     * @param errorMap     错误信息
     * @return 错误信息
     */
    protected Map<Object, String> batchUpdate(List<ImportBillData> billDataList, final Map<Object, String> errorMap) {
        // An empty list returns the map untouched and opens no transaction.
        if (CollectionUtils.isEmpty(billDataList)) {
            return errorMap;
        }
        // 基于事务操作
        try (TXHandle tx = TX.requiresNew("updateBatch")) {
            // requiresNew gives this sub-batch its own transaction. On an exception the
            // transaction is marked for rollback, so none of the rows are updated, and all of them
            // are reported with one message.
            try {
                this.batchUpdateDBOpt(billDataList);
            } catch (Exception e) {
                log.error("update_import_submit rollback, error:" + e.getMessage(), e);
                tx.markRollback();
                return this.buildErrorMap(billDataList, e,errorMap);
            }
        }
        return errorMap;
    }

    /**
     * 执行新增
     *
     * @param billDataList 待新增数据
     * @param errorMap     错误信息
     * @return 错误信息
     */
    protected Map<Object, String> batchInsert(List<ImportBillData> billDataList, final Map<Object, String> errorMap) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return errorMap;
        }
        // 基于事务操作
        try (TXHandle tx = TX.requiresNew("insertBatch")) {
            // Same pattern as batchUpdate: the batch gets its own transaction, is rolled back as a
            // whole on an exception, and every row is reported in errorMap.
            try {
                this.batchInsertDBOpt(billDataList);
            } catch (Exception e) {
                log.error("insert_import_submit rollback, error:" + e.getMessage(), e);
                tx.markRollback();
                return this.buildErrorMap(billDataList, e, errorMap);
            }
        }

        return errorMap;
    }

    /**
     * 批量新增操作。子类可继承写更合适的逻辑
     *
     * @param billDataList
     */
    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
        // An overriding hook must throw on failure, because batchInsert only detects errors as
        // exceptions and only then rolls back.
        DynamicObject[] dys = this.buildInsertDynamicObject(billDataList);
        SaveServiceHelper.save(dys);
    }

    /**
     * 批量更新操作。子类可继承写更合适的逻辑
     *
     * @param billDataList
     */
    protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
        DynamicObject[] dys = this.buildUpdateDynamicObject(billDataList);
        SaveServiceHelper.save(dys);
    }

    public static void invokeOperation(String entityName,String pluginPath,final CloseCallBack closeCallBack,Object modelId,ApplicationTypeEnum type,IFormView view,String listName){
        // Opens the modal import-start form with pluginPath registered as its only enabled plugin.
        // It passes the entity as bill form and permission entity, the calling view's app id for
        // service and permission checks, the report type index, the model id under the modelid key
        // that afterImport reads from the import options, and the list name; closeCallBack runs
        // when the form closes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fidm_importstart");
        Map<String,Object> parameter = new HashMap<>();
        List<Object> plugins = new ArrayList<>();
        Map<String,Object> plugin = new LinkedHashMap<>();
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", pluginPath);
        boolean enabled = true;
        plugin.put("Enabled", enabled);
        plugin.put("rowKey",null);
        plugins.add(plugin);
        parameter.put("plugins",plugins);
        showParameter.setCustomParams(parameter);
        showParameter.setCustomParam("BillFormId", entityName);
        showParameter.setCustomParam("RealPermissionEntityId", entityName);
        showParameter.setCustomParam("ServiceAppId", view.getFormShowParameter().getAppId());
        showParameter.setCustomParam("CheckRightAppId", view.getFormShowParameter().getAppId());
        showParameter.setCustomParam("reporttype", type.getOIndex());
        showParameter.setCustomParam("modelid", modelId);
        showParameter.setCustomParam("ListName", listName);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
