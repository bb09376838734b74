/*
 * Imports rows describing single-source datasets into one disclosure model. The constructor keeps
 * the caller's row list and category. init(modelId) must run before startImport: it loads the
 * model, resolves source numbers to ids in the public lookup maps, removes rows that already exist
 * or cannot be queried, and builds the validator from the filled maps. startImport validates each
 * remaining row, registers its variables, and builds a fidm_dataset object and a detail object for
 * it; it then saves both lists in one new transaction. Results are read from successCount,
 * totalCount and failedMaps, which maps each failed dataset number to its message.
 */
package kd.epm.far.formplugin.common.dataset;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetDimService;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

import org.apache.commons.lang.StringUtils;

public class DatasetSingleImportService {

    /**
     * Disclosure model loaded by init. Its id filters the CSV and existing-record queries and is
     * written to each dataset's discmodel.
     */
    public DynamicObject model;

    //bcm模型信息 number-id-type
    public Map<String,Pair<Long,String>> bcmModelMap = Maps.newHashMapWithExpectedSize(16);
    //bcm迭代器信息 模型id&number-id
    public Map<Long,Map<String,Long>> bcmIscMap = Maps.newHashMapWithExpectedSize(16);
    //bcm模板信息 模型id&number-id
    public Map<Long,Map<String,Long>> bcmTmpMap = Maps.newHashMapWithExpectedSize(16);
    //eb模型数据信息
    public Map<String,Long> ebModelMap = Maps.newHashMapWithExpectedSize(16);
    //迭代器元数据信息
    public Map<String,Long> iscMap = Maps.newHashMapWithExpectedSize(16);
    //CSV数据信息
    public Map<String,Long> csvMap = Maps.newHashMapWithExpectedSize(16);
    //EPM数据信息
    public Map<String,Long> epmMap = Maps.newHashMapWithExpectedSize(16);
    //已创建数据信息
    public Map<String,DynamicObject> recordMap;

    /**
     * Detail entity. It is used both to find datasets that already exist and to build the detail
     * object saved with each new dataset.
     */
    public static final String entityName = "fidm_dataset_single";
    // 当前用户有管理权限的模型
    public Set<Long> bcmAdminModels = Sets.newHashSetWithExpectedSize(16);
    // key：父模型id，value：子一级1,上级；子二级，上级....
    public Map<Long,List<Tuple<String,String,String>>> extendsModel = Maps.newHashMapWithExpectedSize(16);


    public DatasetDimService fidmDimService = new DatasetDimService();
    /**
     * Read from the request context when the object is created, then written as creator and
     * modifier of every dataset.
     */
    public Long userId = RequestContext.get().getCurrUserId();
    /**
     * Same list object the constructor receives, so rows that init removes also disappear from the
     * caller's list.
     */
    protected List<DatasetSingleTmpModel> billData = new ArrayList<>(12);
    /**
     * Keyed by dataset number, so a later failure for the same number replaces the earlier
     * message.
     */
    public Map<String, String> failedMaps = new HashMap<>(12);
    protected boolean isAddNew = true;
    //分类id，目录
    private Long categoryId = 0L;

    /**
     * Built last in init because it is handed this service and needs the lookup maps already
     * filled.
     */
    private ImportValid importValid;


    /**
     * Reset at the start of startImport, and set back to 0 when the save fails.
     */
    public int successCount = 0;
    /**
     * Size of the list at construction, before init removes any rows, so it still counts rows that
     * were dropped.
     */
    public int totalCount = 0;


    public DatasetSingleImportService(List<DatasetSingleTmpModel> billData, Long categoryId){
        this.billData = billData;
        this.categoryId = categoryId;
        this.totalCount = billData.size();
    }

    /**
     * The order matters. initModelData reads model, and initBaseData filters on the bcmModelMap
     * and bcmAdminModels entries and on the rows left by initModelData.
     */
    public void init(Long modelId) {
        model =  DatasetDataReader.getModel(modelId);
        initModelData();
        initBaseData();
        importValid = new ImportValid(this);
    }

    /**
     * Each block collects the rows of one source type, loads the matching records with one cached
     * query, and fills one lookup map. A block is skipped when it has no rows, so no query runs
     * with an empty in-list.
     */
    public void initBaseData() {
        //查询bcm模板
        List<DatasetSingleTmpModel> bcmTmpFilter = this.billData.stream().filter(v -> DataSrcTypeEnum.CM_TEMPLATE.getType().equals(v.getDataSrcType()) && this.bcmModelMap.get(v.getDataSrcNumber()) != null && this.bcmAdminModels.contains(this.bcmModelMap.get(v.getDataSrcNumber()).p1)).collect(Collectors.toList());
        if (!bcmTmpFilter.isEmpty()) {
            Set<Long> modelIds = bcmTmpFilter.stream().map(v -> this.bcmModelMap.get(v.getDataSrcNumber()).p1).collect(Collectors.toSet());
            // Only templates whose status is "1" are loaded.
            QFilter[] qFilters = new QFilter[]{new QFilter("model","in",modelIds).and(new QFilter("status", "=", "1"))};
            Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache(
                    "bcm_templateentity",
                    "id,number,model",
                    qFilters);
            // Records without a model are skipped. Each model id gets its own number-to-id map,
            // created the first time that model is seen.
            dys.values().stream()
                    .filter(obj -> obj.get("model") != null).forEach(v ->{
                        Long mId =  v.getLong("model.id");
                        Long id =  v.getLong("id");
                        String number = v.getString("number");
                        Map<String, Long> map = this.bcmTmpMap.get(mId);
                        if(map == null){
                            map = new HashMap<>(12);
                        }
                        // Blank numbers are not added, but the map is still stored, so a model can
                        // end up with an empty map.
                        if (!StringUtils.isEmpty(number)) {
                            map.put(number,id);
                        }
                        this.bcmTmpMap.put(mId,map);
            });

        }
        //查询bcm迭代器
        List<DatasetSingleTmpModel> bcmIscFilter = this.billData.stream().filter(v -> DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(v.getDataSrcType()) && this.bcmModelMap.get(v.getDataSrcNumber()) != null && this.bcmAdminModels.contains(this.bcmModelMap.get(v.getDataSrcNumber()).p1)).collect(Collectors.toList());
        if (!bcmIscFilter.isEmpty()) {
            Set<Long> iscModelIds = bcmIscFilter.stream().map(v -> this.bcmModelMap.get(v.getDataSrcNumber())
                    .p1).collect(Collectors.toSet());
            QFilter[] iscqFilters = new QFilter[]{new QFilter("model","in",iscModelIds)
                    .and(new QFilter("enable", "=", "1"))};
            Map<Object, DynamicObject> iscdys = BusinessDataServiceHelper.loadFromCache(
                    "bcm_isdatasource",
                    "id,number,model",
                    iscqFilters);
            iscdys.values().stream()
                    .filter(obj -> obj.get("model") != null).forEach(v ->{
                Long mId =  v.getLong("model.id");
                Long id =  v.getLong("id");
                String number = v.getString("number");
                Map<String, Long> map = this.bcmIscMap.get(mId);
                if(map == null){
                    map = new HashMap<>(12);
                }
                if (!StringUtils.isEmpty(number)) {
                    map.put(number,id);
                }
                this.bcmIscMap.put(mId,map);
            });
        }

        //查询OB迭代器
        Set<String> iscNumbers = this.billData.stream().filter(v -> DataSrcTypeEnum.ISC_METADATA.getType()
                .equals(v.getDataSrcType()) && StringUtils.isNotEmpty(v.getMetaNumber())).map(v -> v.getMetaNumber()).collect(Collectors.toSet());
        if(!iscNumbers.isEmpty()){
            QFilter qFilter = new QFilter("number","in",iscNumbers);
            // Only ENTITY and TABLE schemas are loaded.
            qFilter.and("type","in", Arrays.asList("ENTITY","TABLE"));
            Map<Object, DynamicObject> iscMaps = BusinessDataServiceHelper.loadFromCache(
                    "isc_metadata_schema",
                    "id,number,type",
                    new QFilter[]{qFilter});
            iscMaps.values().stream().forEach(v -> {
                String number = v.getString("number");
                Long id =  v.getLong("id");
                String type = v.getString("type");
                // The key joins type and number, for example "TABLE|t01", so the same number under
                // ENTITY and under TABLE stays apart.
                this.iscMap.put(getUnionKey(type,number),id);
            });

        }

        //查询CSV数据
        Set<String> csvNumbers = this.billData.stream().filter(v -> DataSrcTypeEnum.CSV.getType()
                .equals(v.getDataSrcType()) && StringUtils.isNotEmpty(v.getMetaNumber())).map(v -> v.getMetaNumber()).collect(Collectors.toSet());
        if(!csvNumbers.isEmpty()){
            // CSV sources are matched only within the current disclosure model.
            QFilter csvFilter = new QFilter("model","=",model.getLong("id"));
            csvFilter.and("number","in",csvNumbers);
            Map<Object, DynamicObject> csvMaps = BusinessDataServiceHelper.loadFromCache(
                    "far_csv_baseinfo",
                    "id,number",
                    new QFilter[]{csvFilter});
            csvMaps.values().stream().forEach(v -> {
                String number = v.getString("number");
                Long id =  v.getLong("id");
                this.csvMap.put(number,id);
            });
        }

        //查询epm数据
        Set<String> epmNumbers = this.billData.stream().filter(v -> DataSrcTypeEnum.EPM_VOUCHER.getType()
                .equals(v.getDataSrcType()) && StringUtils.isNotEmpty(v.getMetaNumber()) ).map(v -> v.getMetaNumber()).collect(Collectors.toSet());
        // Any exception from this query is treated as the feature being unavailable. Every
        // EPM_VOUCHER row with a meta number then gets a failure message and is removed from
        // billData.
        try {
            if (!epmNumbers.isEmpty()) {
                QFilter epmFilter = new QFilter("number", "in", epmNumbers);
                Map<Object, DynamicObject> epmMaps = BusinessDataServiceHelper.loadFromCache(
                        "epdm_dm",
                        "id,number",
                        new QFilter[]{epmFilter});
                epmMaps.values().stream().forEach(v -> {
                    String number = v.getString("number");
                    Long id = v.getLong("id");
                    this.epmMap.put(number, id);
                });
            }
        } catch (Exception e) { //当前版本不支持的情况
            List<DatasetSingleTmpModel> collect = this.billData.stream().filter(v -> DataSrcTypeEnum.EPM_VOUCHER.getType()
                    .equals(v.getDataSrcType()) && org.apache.commons.lang.StringUtils.isNotEmpty(v.getMetaNumber()) ).collect(Collectors.toList());
            collect.stream().forEach(v -> {
                        this.failedMaps.put(v.getDatasetNumber(), ResManager.loadKDString("当前版本暂不支持EPM数据查询。", "ImportValid_9", "epm-far-formplugin",
                                new Object[0]));
                    });
            this.billData.removeAll(collect);
        }
    }

    /**
     * Joins with "|". For example, "ENTITY" and "x" give "ENTITY|x".
     */
    private String getUnionKey(String str1,String str2){
        return str1+"|"+str2;
    }

    /**
     * Loads the user's administered models, registers bcm models, drops datasets that already
     * exist, and resolves the numbers of bcm and eb source models to ids.
     */
    private void initModelData() {
        //当前登录用户管理权限的所有模型
        this.bcmAdminModels = MemberPermHelper.getUserModelListByUser("");

        //查询财务云模型信息
        if (Objects.equals("bcm_model", model.getString("modelsourcetype"))) {
            String type = DataSrcTypeEnum.MERGE_MODEL.getType();
            if (Objects.equals(model.getString("modeltype"),DisModelTypeEnum.RPT.getType())){
                type =  DataSrcTypeEnum.RPT_MODEL.getType();
            }
            this.bcmModelMap.put(model.getString("number"),new Pair(model.getLong("id"),type));
        }
        //查询已创建的数据集，排除掉
        Set<String> numbers = this.billData.stream().map(v -> v.getDatasetNumber()).collect(Collectors.toSet());
        // Both filters apply together: the detail record's dataset must belong to this model and
        // carry one of the imported numbers.
        QFilter modelFilter = new QFilter("dataset.discmodel", "=", model.getLong("id"));
        QFilter numberFilter = new QFilter("dataset.number","in", numbers);
        // Loads every field of the detail entity, because these records are returned later through
        // getDbOld.
        DynamicObject[] load = BusinessDataServiceHelper.load(entityName, String.join(",", EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet()), new QFilter[]{modelFilter,numberFilter});
        // If two records share a dataset number, the first one is kept.
        this.recordMap = Arrays.stream(load).collect(Collectors.toMap(dy -> dy.getString("dataset.number"), Function.identity(), (k1, k2) -> k1));
        //存在的数据删除，不需要了
        List<DatasetSingleTmpModel> collect = this.billData.stream().filter(v -> this.recordMap.get(v.getDatasetNumber()) != null).collect(Collectors.toList());
        // Rows whose dataset already exists are removed before any source lookup and reported as
        // already existing.
        this.billData.removeAll(collect);
        collect.stream().forEach(v -> {
            this.failedMaps.put(v.getDatasetNumber(),
                    ResManager.loadKDString("本条数据已存在，无法新增。", "DataAuthMainImport_13", "epm-far-formplugin", new Object[0]));
        });
        //查询数据源对应的bcm模型信息
        for(DatasetSingleTmpModel billDatum : this.billData){
            String dataSrcType = billDatum.getDataSrcType();
            String dataSrcNumber = billDatum.getDataSrcNumber();
            // Each bcm-related row whose number is not yet known triggers one query by shownumber.
            // A number with no match stays out of bcmModelMap.
            if((Objects.equals(DataSrcTypeEnum.MERGE_MODEL.getType(),dataSrcType)
                    || Objects.equals(DataSrcTypeEnum.RPT_MODEL.getType(),dataSrcType)
                    || Objects.equals(DataSrcTypeEnum.RPT_TEMPLATE.getType(),dataSrcType)
                    || Objects.equals(DataSrcTypeEnum.RPT_DIMENSION.getType(),dataSrcType)
                    || Objects.equals(DataSrcTypeEnum.CM_TEMPLATE.getType(),dataSrcType)
            || Objects.equals(DataSrcTypeEnum.BCM_ISC_METADATA.getType(),dataSrcType)
            || Objects.equals(DataSrcTypeEnum.BCM_DIMENSION.getType(),dataSrcType)
            || Objects.equals(DataSrcTypeEnum.BCM_EXTEND.getType(),dataSrcType))
                    && !bcmModelMap.containsKey(dataSrcNumber)){
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_model",
                        "id,reporttype",
                        new QFilter[]{new QFilter("shownumber", "=", dataSrcNumber)});
                if (Objects.nonNull(dy)){
                    String reporttype = dy.getString("reporttype");
                    //合并报表
                    String type = ApplicationTypeEnum.CM.getOIndex().equals(reporttype) ? DataSrcTypeEnum.MERGE_MODEL.getType() : DataSrcTypeEnum.RPT_MODEL.getType();
                    bcmModelMap.put(dataSrcNumber, new Pair(dy.getLong("id"), type));
                }
            }
        }
        //查询eb模型信息
        Set<String> ebModelNumbers = this.billData.stream().filter(v -> DataSrcTypeEnum.EB_MODEL.getType()
                .equals(v.getDataSrcType())).map(v -> v.getDataSrcNumber()).collect(Collectors.toSet());
        if(!ebModelNumbers.isEmpty()){
            Map<Object, DynamicObject> ebModels = BusinessDataServiceHelper.loadFromCache(
                    "epm_model",
                    "id,shownumber",
                    new QFilter[]{new QFilter("shownumber","in",ebModelNumbers)});

            // Keyed by shownumber so rows can look up an eb model id by the number they carry.
            Map<String, Long> ebC = ebModels.values().stream().collect(Collectors.toMap(k -> k.getString("shownumber"), v -> v.getLong("id")));
            this.ebModelMap.putAll(ebC);
        }
    }



    /**
     * 参数有效性校验
     */
    private boolean checkValida(DatasetSingleTmpModel singleTmpModel){
        // Returns false after writing a message to failedMaps. A KDBizException keeps its own
        // message; any other exception gets a generic "unknown or damaged" message.
        try {
            //已存在的数据集不能重复新增
            Optional<DynamicObject> dbOld = getDbOld(singleTmpModel.getDatasetNumber());
            // Checks only the records loaded by init. Such rows were already removed there, so
            // this catches only numbers that init's query did not exclude.
            if(dbOld.isPresent()){
                this.failedMaps.put(singleTmpModel.getDatasetNumber(),
                        ResManager.loadKDString("本条数据已存在，无法新增。", "DataAuthMainImport_13", "epm-far-formplugin", new Object[0]));
                return false;
            }
            // invalidData reports a problem by throwing, so reaching the next line means the row
            // passed.
            importValid.invalidData(singleTmpModel);
            return true;
        } catch (KDBizException e){
            this.failedMaps.put(singleTmpModel.getDatasetNumber(),e.getMessage());
            return false;
        } catch (Exception s){
            this.failedMaps.put(singleTmpModel.getDatasetNumber(),ResManager.loadKDString("该数据集未知异常或已损坏，修改后重试。", "ImportValid_8", "epm-far-formplugin",
                    new Object[0]));
            return false;
        }
    }

    /**
     * 校验变量是否符合规范
     * @param singleTmpModel
     * @param dataSetId
     * @return
     */
    private boolean checkAddVar(DatasetSingleTmpModel singleTmpModel,Long dataSetId){
        // Registers the dataset's variables under the pre-generated id before the dataset itself
        // is saved. This call is outside the transaction opened in startImport.
        try {
            //表达式变种流程，需要新增变量 （涉及到数据集变量的，需要校验一下）
            DatasetServiceHelper.addDatasetVar(importValid.getDatasetDto(singleTmpModel), dataSetId, null);
            return true;
        }  catch (KDBizException e){
            this.failedMaps.put(singleTmpModel.getDatasetNumber(),e.getMessage());
            return false;
        }  catch (Exception s){
            this.failedMaps.put(singleTmpModel.getDatasetNumber(),ResManager.loadKDString("该数据集未知异常或已损坏，修改后重试。", "ImportValid_8", "epm-far-formplugin",
                    new Object[0]));
            return false;
        }
    }


    /**
     * Reads only the map loaded in init and runs no new query.
     */
    protected Optional<DynamicObject> getDbOld(String datasetNumber) {
        DynamicObject dynamicObject = this.recordMap.get(datasetNumber);
        return Optional.ofNullable(dynamicObject);
    }

    /**
     * 创建数据集及其明细并保存
     */
    public void startImport(){
        // Ids are generated one per row and used by index, so a row that fails still uses up its
        // id.
        long[] longs = DBServiceHelper.genLongIds("fidm_dataset",billData.size());

        List<DynamicObject> dataSets = Lists.newArrayListWithExpectedSize(billData.size());
        List<DynamicObject> dataSetEntries = Lists.newArrayListWithExpectedSize(billData.size());
        this.successCount = 0;
        for (int i = 0; i < billData.size(); i++){
            DatasetSingleTmpModel bill = this.billData.get(i);
            // Short-circuit: variables are added only for rows that passed validation.
            if(!checkValida(bill) || !checkAddVar(bill,longs[i])){
                continue;
            }
            String defvalue = bill.getDefValue();


            DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
            dataSet.set("id",longs[i]);
            dataSet.set("discmodel", this.model.getLong("id"));
            // A blank default value makes a multiple-row dataset, and any other value makes a
            // single-valued one. For example, a defValue of "0" gives SINGLE_VALUED.
            String type = StringUtils.isBlank(defvalue)? DataSetTypeEnum.MULTIPLE_ROW.getType() : DataSetTypeEnum.SINGLE_VALUED.getType();
            dataSet.set("type",type);
            dataSet.set("number",bill.getDatasetNumber());
            dataSet.set("name",bill.getDatasetName());
            dataSet.set("status", "1");
            dataSet.set("creator", this.userId);
            dataSet.set("createtime", TimeServiceHelper.now());
            dataSet.set("modifier", this.userId);
            dataSet.set("modifytime", TimeServiceHelper.now());
            dataSet.set("scope", 1);
            dataSet.set("chapterid", 0);
            dataSet.set("category",this.categoryId);
            dataSet.set("datasrctype",bill.getDataSrcType());
            dataSet.set("currentstyle",DatasetStyleEnum.QUERY.getType());

            dataSets.add(dataSet);

            // The detail object is tied to its dataset through the id set just above.
            buildSingleDatasetDsDym(dataSetEntries, bill, dataSet.getLong("id"),type);
            // Counts rows that have been built but are not yet saved.
            this.successCount = this.successCount + 1;
        }
        if(!dataSets.isEmpty()){
            // Datasets and details are saved in a new transaction, so they commit or roll back
            // together. On failure, successCount drops to 0 and failedMaps is left unchanged.
            TXHandle txHandle = TX.requiresNew();
            try{
                SaveServiceHelper.save(dataSets.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(dataSetEntries.toArray(new DynamicObject[0]));
            }catch (Exception e){
                txHandle.markRollback();
                this.successCount = 0;
            }finally {
                txHandle.close();
            }
        }


    }

    /**
     *
     * @param dys
     * @param bill 数据信息
     * @param datasetId 数据集id
     * @param type 数据集类型
     */
    private void buildSingleDatasetDsDym(List<DynamicObject> dys , DatasetSingleTmpModel bill, Long datasetId ,String type) {
        // Builds one detail record and appends it to dys. A single-valued dataset gets only its
        // default value on top of the common source fields. Any other dataset gets the dimension,
        // member, grouping, ordering and top settings.
        DynamicObject singleDyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        singleDyn.set("dataset",datasetId);
        singleDyn.set("datasrctype", bill.getDataSrcType());
        singleDyn.set("datasrcnumber",  bill.getDataSrcNumber());
        singleDyn.set("datasrcid", bill.getDataSrcId());
        singleDyn.set("extendsmodelnumber", bill.getExtendModelNumber());
        singleDyn.set("extendsmodelid", bill.getExtendModelId());
        singleDyn.set("expression", bill.getExpression());
        singleDyn.set("value", bill.getValue());
        singleDyn.set("data", bill.getData());

        if (Objects.equals(DataSetTypeEnum.SINGLE_VALUED.getType(),type)){
            singleDyn.set("defvalue", bill.getDefValue());
            dys.add(singleDyn);
            return;
        }
        singleDyn.set("dimnum", bill.getDimNum());
        String membernum = bill.getMemberNum();
        // membernum is set only when it is non-blank, so the entity's default is kept otherwise.
        if (StringUtils.isNotBlank(membernum)) {
            singleDyn.set("membernum",membernum);
        }
        singleDyn.set("groupby", bill.getGroupBy());
        singleDyn.set("orderby", bill.getOrderBy());
        String top = bill.getTop();
        // A blank top becomes 0. Otherwise the text is parsed with Integer.parseInt, for example
        // "10" gives 10, so it must be an integer string.
        singleDyn.set("top", StringUtils.isBlank(top) ? 0:Integer.parseInt(top));
        singleDyn.set("asc", bill.getAsc());
        if(StringUtils.isNotEmpty(bill.getEbDataset())){
            singleDyn.set("ebdataset", bill.getEbDataset());
        }
        dys.add(singleDyn);

    }
}
