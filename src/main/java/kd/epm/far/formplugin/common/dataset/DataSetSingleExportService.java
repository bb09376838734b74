/*
 * Resolves the stored references of single-dataset records before export and drops the records
 * whose references cannot be resolved. fillBack sends one shared list through a fixed series of
 * passes, one per source type, and every pass adds failures to a second shared list. Most passes
 * work in two rounds: first they parse each record's JSON data and collect its ids into a set,
 * then they run one cached query for all of those ids. A second scan then copies the looked-up
 * number, id and type back onto each record. Records are removed only once every pass has
 * finished.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.dto.DatasetTemplateVo;
import kd.epm.far.business.common.dataset.dto.DatasetVoucherVo;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;

/**
 *  单条数据集导出
 */

public class DataSetSingleExportService {

    /**
     * Source-type codes. There are eleven: model, dimension, extend, ISC metadata, template and
     * voucher types, compared against DatasetSingleTmpModel.getDataSrcType().
     */
    public static List<String> olapTypes = Lists.newArrayList(
            DataSrcTypeEnum.MERGE_MODEL.getType(),
            DataSrcTypeEnum.BCM_DIMENSION.getType(),
            DataSrcTypeEnum.BCM_EXTEND.getType(),
            DataSrcTypeEnum.BCM_ISC_METADATA.getType(),
            DataSrcTypeEnum.CM_TEMPLATE.getType(),
            DataSrcTypeEnum.RPT_MODEL.getType(),
            DataSrcTypeEnum.RPT_DIMENSION.getType(),
            DataSrcTypeEnum.RPT_TEMPLATE.getType(),
            DataSrcTypeEnum.CURRENT_MODEL.getType(),
            DataSrcTypeEnum.EB_MODEL.getType(),
            DataSrcTypeEnum.EPM_VOUCHER.getType()
    );


    /**
     * Mutates the given list in place. Each pass only reads the list and adds bad records to
     * invalidDataset, so no stream is ever iterated while elements are being removed. A record can
     * be added more than once, for example in two rounds of the same pass, and removeAll at the
     * end clears every occurrence.
     */
    public static void fillBack(List<DatasetSingleTmpModel> datasetSingleTmpModels) {

        // Collects the records that fail in any pass. Removal is deferred until all passes have
        // run.
        List<DatasetSingleTmpModel> invalidDataset = new ArrayList<>(12);

        //业务模型
        buildModelSrcNumber(datasetSingleTmpModels, invalidDataset);

        //移动端
        buildBcmFillBack( datasetSingleTmpModels, invalidDataset);

        //报表
        buildRptFillBack(datasetSingleTmpModels, invalidDataset);

        //数据维护模型
        buildEbFillBack(datasetSingleTmpModels, invalidDataset);

        //逻辑存储元数据
        buildIscFillBack(datasetSingleTmpModels, invalidDataset);

        //csv
        buildCsvFillBack(datasetSingleTmpModels, invalidDataset);

        //凭证
        buildEpmFillBack(datasetSingleTmpModels, invalidDataset);
        //移除无效的数据集
        datasetSingleTmpModels.removeAll(invalidDataset);

    }

    /**
     * Handles voucher records in a single round with no lookup, because the number, id and type
     * are all read straight from the voucher part of the record's JSON. A parse failure or a
     * missing voucher part throws and marks the record invalid.
     */
    private static void buildEpmFillBack(List<DatasetSingleTmpModel> datasetSingleTmpModels, List<DatasetSingleTmpModel> invalidDataset) {
        //财务凭证
        datasetSingleTmpModels.stream().filter(v->DataSrcTypeEnum.EPM_VOUCHER.getType().equals(v.getDataSrcType())).forEach(v->{
            try{
                String data = v.getData();
                DatasetDataVo datasetDataVo = JSONObject.parseObject(data, new TypeReference<DatasetDataVo>() {
                });
                DatasetVoucherVo datasetVoucherVo = datasetDataVo.getDatasetVoucherVo();
                // The null test and StringUtils.isEmpty together reject both a missing number and
                // an empty one.
                if(datasetVoucherVo.getVoucherNumber()==null
                        || StringUtils.isEmpty(datasetVoucherVo.getVoucherNumber())){
                    invalidDataset.add(v);
                }
                // This line runs even after the record has been marked invalid. That does no harm,
                // because the record is removed at the end of fillBack anyway.
                v.setMetaNumber(datasetVoucherVo.getVoucherNumber());
                v.setMetaId(datasetVoucherVo.getId());
                v.setMetaType(datasetVoucherVo.getVoucherType());
            }catch(Exception e){
                //json格式不正确
                invalidDataset.add(v);

            }

        });
    }

    /**
     * Resolves CSV records against far_csv_baseinfo. First it collects the metadata ids, then it
     * loads the numbers in one batch, then it copies them back by id. For example, two records
     * that both hold metadataId 5 yield the set {5} and a single query.
     */
    private static void buildCsvFillBack(List<DatasetSingleTmpModel> datasetSingleTmpModels, List<DatasetSingleTmpModel> invalidDataset) {
        //csv文件
        Set<Long> csvIds = new HashSet<>(1000);
        datasetSingleTmpModels.stream().filter(v->DataSrcTypeEnum.CSV.getType().equals(v.getDataSrcType())).forEach(v->{
            try{
                String data = v.getData();
                DatasetDataVo datasetDataVo = JSONObject.parseObject(data, new TypeReference<DatasetDataVo>() {
                });
                DatasetMetadataVo metadata = datasetDataVo.getMetadata();
                Long metadataId =metadata.getMetadataId();
                // A null id or 0 counts as absent. The record is marked invalid and left out of
                // the query.
                if (metadataId == null || metadataId == 0L) {
                    //json格式不正确
                    invalidDataset.add(v);
                    return;
                }
                csvIds.add(metadataId);
            }catch(Exception e){
                //json格式不正确
                invalidDataset.add(v);
            }

        });

        // Skips the database call completely when no CSV record produced a usable id.
        if(csvIds.size()>0){
            // Loads only the number field for the collected ids. The result is looked up below
            // with the record's Long metadata id.
            Map<Object, DynamicObject> csvDy = BusinessDataServiceHelper.loadFromCache("far_csv_baseinfo","number",new QFilter[]{new QFilter("id","in",csvIds)});
            if (csvDy.size() > 0) {
                //遍历csv
                datasetSingleTmpModels.stream().filter(v -> DataSrcTypeEnum.CSV.getType().equals(v.getDataSrcType())).forEach(v -> {
                    try {
                        String data = v.getData();
                        DatasetDataVo datasetDataVo = JSONObject.parseObject(data, new TypeReference<DatasetDataVo>() {
                        });
                        DatasetMetadataVo metadata = datasetDataVo.getMetadata();
                        Long metadataId = metadata.getMetadataId();

                        // The JSON is parsed a second time here because the first round kept only
                        // the ids and not the parsed objects. A record whose id was not found gets
                        // a null and is marked invalid.
                        DynamicObject dy = csvDy.get(metadataId);
                        if (dy != null) {
                            v.setMetaNumber(dy.getString("number"));
                            v.setMetaId(metadataId);

                        } else {
                            invalidDataset.add(v);
                        }
                    } catch (Exception e) {
                        invalidDataset.add(v);
                    }

                });
            }
        }

    }

    /**
     * Works like the CSV pass, but it resolves ISC metadata records against isc_metadata_schema
     * and also copies the metadata type.
     */
    private static void buildIscFillBack(List<DatasetSingleTmpModel> datasetSingleTmpModels, List<DatasetSingleTmpModel> invalidDataset) {
        Set<Long> iscIds = new HashSet<>(1000);
        datasetSingleTmpModels.stream().filter(v->DataSrcTypeEnum.ISC_METADATA.getType().equals(v.getDataSrcType())).forEach(v->{
            try{
                String data = v.getData();
                DatasetDataVo datasetDataVo = JSONObject.parseObject(data, new TypeReference<DatasetDataVo>() {
                });
                DatasetMetadataVo metadata = datasetDataVo.getMetadata();
                Long metadataId =metadata.getMetadataId();

                // Null and zero are checked separately, but both lead to the same outcome: the
                // record is marked invalid and skipped.
                if(metadataId == null){
                    //json格式不正确
                    invalidDataset.add(v);
                    return;
                }
                if(metadataId ==0){
                    //json格式不正确
                    invalidDataset.add(v);
                    return;
                }
                iscIds.add(metadataId);
            }catch(Exception e){
                //json格式不正确
                invalidDataset.add(v);
            }

        });

        if(iscIds.size()>0){
            // Fetches the number of each collected schema id in one cached query.
            Map<Object, DynamicObject> iscDy = BusinessDataServiceHelper.loadFromCache("isc_metadata_schema","number",new QFilter[]{new QFilter("id","in",iscIds)});
            if (iscDy.size() > 0) {
                //遍历逻辑存储元数据集合
                datasetSingleTmpModels.stream().filter(v -> DataSrcTypeEnum.ISC_METADATA.getType().equals(v.getDataSrcType())).forEach(v -> {
                    try {
                        String data = v.getData();
                        DatasetDataVo datasetDataVo = JSONObject.parseObject(data, new TypeReference<DatasetDataVo>() {
                        });
                        DatasetMetadataVo metadata = datasetDataVo.getMetadata();
                        Long metadataId = metadata.getMetadataId();

                        DynamicObject dy = iscDy.get(metadataId);
                        if (dy != null) {
                            v.setMetaNumber(dy.getString("number"));
                            v.setMetaId(metadataId);
                            // The type comes from the record's own JSON, not from the loaded row.
                            v.setMetaType(metadata.getMetadataType());
                        } else {
                            invalidDataset.add(v);
                        }
                    } catch (Exception e) {
                        invalidDataset.add(v);
                    }

                });
            }
        }

    }

    /**
     * Fills in the model number of EB model records from epm_model, using getDataSrcId. Records
     * with a null or 0 id are ignored by this pass and are not marked invalid.
     */
    private static void buildEbFillBack(List<DatasetSingleTmpModel> datasetSingleTmpModels, List<DatasetSingleTmpModel> invalidDataset) {
        //数据维护模型
        Set<Long> ebModelNumbers = datasetSingleTmpModels.stream().filter(v -> DataSrcTypeEnum.EB_MODEL.getType().equals(v.getDataSrcType()) && v.getDataSrcId()!=null && v.getDataSrcId()!=0).map(v->v.getDataSrcId()).collect(Collectors.toSet());
        if(!ebModelNumbers.isEmpty()){
            Map<Object, DynamicObject> ebModels = BusinessDataServiceHelper.loadFromCache("epm_model","id,shownumber", new QFilter[]{new QFilter("id", "in", ebModelNumbers)});
            // Re-keys the loaded rows by their Long id so that they can be looked up with
            // getDataSrcId(). Each id appears only once, so toMap does not see a duplicate key.
            Map<Long,String> ebC = ebModels.values().stream().collect(Collectors.toMap(v->v.getLong("id"),k->k.getString("shownumber")));
            datasetSingleTmpModels.stream().filter(v -> DataSrcTypeEnum.EB_MODEL.getType().equals(v.getDataSrcType()) && v.getDataSrcId()!=null && v.getDataSrcId()!=0).forEach(v->{
                //数据维护模型
                if(ebC.get(v.getDataSrcId())==null
                        || StringUtils.isEmpty(ebC.get(v.getDataSrcId()))){
                    invalidDataset.add(v);
                }
                // If the id was not found, this sets null as the number. The record has already
                // been marked invalid above.
                v.setDataSrcNumber( ebC.get(v.getDataSrcId()));
            });
        }



    }

    /**
     * Runs two independent lookups. BCM ISC metadata records are resolved against
     * bcm_isdatasource. CM and RPT template records are resolved against bcm_templateentity. Both
     * also set getDataSrcNumber from the shownumber of the linked model.
     */
    private static void buildBcmFillBack(List<DatasetSingleTmpModel> datasetSingleTmpModels,  List<DatasetSingleTmpModel> invalidDataset) {
        Set<Long> bcmIscIds = new HashSet<>(1000);
        datasetSingleTmpModels.stream().filter(v->DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(v.getDataSrcType())).forEach(v->{
            try{
                String data = v.getData();
                DatasetDataVo datasetDataVo = JSONObject.parseObject(data, new TypeReference<DatasetDataVo>() {
                });
                DatasetMetadataVo metadata = datasetDataVo.getMetadata();
                Long metadataId =metadata.getMetadataId();
                if(metadataId == null){
                    //json格式不正确
                    invalidDataset.add(v);
                    return;
                }
                if(metadataId ==0){
                    //json格式不正确
                    invalidDataset.add(v);
                    return;
                }
                bcmIscIds.add(metadataId);

            }catch(Exception e){
                //json格式不正确
                invalidDataset.add(v);
            }

        });

        if(bcmIscIds.size()>0){
            // Both number and model are requested, because the model reference is read below
            // through the path model.shownumber.
            Map<Object, DynamicObject> bcmIscDy = BusinessDataServiceHelper.loadFromCache("bcm_isdatasource","number,model",new QFilter[]{new QFilter("id","in",bcmIscIds)});

           if (bcmIscDy.size() > 0) {
                datasetSingleTmpModels.stream().filter(v -> DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(v.getDataSrcType())).forEach(v -> {
                    try {
                        String data = v.getData();
                        DatasetDataVo datasetDataVo = JSONObject.parseObject(data, new TypeReference<DatasetDataVo>() {
                        });
                        DatasetMetadataVo metadata = datasetDataVo.getMetadata();
                        Long metadataId = metadata.getMetadataId();
                        DynamicObject dy = bcmIscDy.get(metadataId);
                        if (dy != null) {
                            v.setMetaNumber(dy.getString("number"));
                            v.setMetaId(metadataId);
                            v.setMetaType(metadata.getMetadataType());
                            // The path reads the shownumber field of the model row that this
                            // record references. That value becomes the record's source number.
                            String showNumber = dy.getString("model.shownumber");
                            v.setDataSrcNumber(showNumber);

                        } else {
                            invalidDataset.add(v);
                        }
                    } catch (Exception e) {
                        invalidDataset.add(v);
                    }

                });
           }
        }
        //移动端
        Set<Long> bcmTmpIds = new HashSet<>(1000);
        // Handles CM_TEMPLATE and RPT_TEMPLATE records together, using the template id from the
        // template part of the JSON instead of the metadata part. A template part that is missing
        // throws and marks the record invalid.
        datasetSingleTmpModels.stream().filter(v->DataSrcTypeEnum.CM_TEMPLATE.getType().equals(v.getDataSrcType())||DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(v.getDataSrcType())).forEach(v->{
            try{
                String data = v.getData();
                DatasetDataVo datasetDataVo = JSONObject.parseObject(data, new TypeReference<DatasetDataVo>() {
                });
                DatasetTemplateVo template = datasetDataVo.getTemplate();
                Long templateId =template.getTemplateId();
                if(templateId == null){
                    //json格式不正确
                    invalidDataset.add(v);
                    return;
                }
                if(templateId ==0){
                    //json格式不正确
                    invalidDataset.add(v);
                    return;
                }

                bcmTmpIds.add(templateId);
            }catch(Exception e){
                //json格式不正确
                invalidDataset.add(v);
            }

        });

        if(bcmTmpIds.size()>0){
            // Loads the template number and model for every collected template id in one query.
            Map<Object, DynamicObject> bcmTmpDy = BusinessDataServiceHelper.loadFromCache("bcm_templateentity","number,model",new QFilter[]{new QFilter("id","in",bcmTmpIds)});

            if (bcmTmpDy.size() > 0) {
                //遍历bcm移动端集合
                datasetSingleTmpModels.stream().filter(v -> DataSrcTypeEnum.CM_TEMPLATE.getType().equals(v.getDataSrcType())||DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(v.getDataSrcType())).forEach(v -> {
                    try {
                        String data = v.getData();
                        DatasetDataVo datasetDataVo = JSONObject.parseObject(data, new TypeReference<DatasetDataVo>() {
                        });
                        DatasetTemplateVo template = datasetDataVo.getTemplate();
                        Long templateId = template.getTemplateId();

                        DynamicObject dy = bcmTmpDy.get(templateId);
                        if (dy != null) {
                            v.setTemplateNumber(dy.getString("number"));
                            v.setTemplateId(templateId);
                            String showNumber = dy.getString("model.shownumber");
                            v.setDataSrcNumber(showNumber);
                        } else {
                            invalidDataset.add(v);
                        }
                    } catch (Exception e) {
                        invalidDataset.add(v);
                    }

                });
            }
        }


    }

    /**
     * Fills in a missing model number for merge, BCM dimension, BCM extend and RPT model or
     * dimension records from bcm_model. A record that already has a number, or whose id is null or
     * 0, is left untouched and is never marked invalid here.
     */
    private static void buildModelSrcNumber(List<DatasetSingleTmpModel> datasetSingleTmpModels, List<DatasetSingleTmpModel> invalidDataset) {
        //财务云模型集合
        List<String> cmType = Lists.newArrayList(
                DataSrcTypeEnum.MERGE_MODEL.getType(),
                DataSrcTypeEnum.BCM_DIMENSION.getType(),
                DataSrcTypeEnum.BCM_EXTEND.getType(),
                DataSrcTypeEnum.RPT_MODEL.getType(),
                DataSrcTypeEnum.RPT_DIMENSION.getType()
        );
        // The same filter is used again below, so the records that were queried and the records
        // that are updated are exactly the same.
        Set<Long> cmModelNumbers = datasetSingleTmpModels.stream().filter(v -> cmType.contains(v.getDataSrcType()) && StringUtils.isEmpty(v.getDataSrcNumber()) && v.getDataSrcId()!=null && v.getDataSrcId()!=0).map(v->v.getDataSrcId()).collect(Collectors.toSet());
        if(!cmModelNumbers.isEmpty()){
            Map<Object, DynamicObject> cmModels = BusinessDataServiceHelper.loadFromCache("bcm_model","id,shownumber",new QFilter[]{new QFilter("id","in",cmModelNumbers)});
            Map<Long,String> cmC = cmModels.values().stream().collect(Collectors.toMap(v->v.getLong("id"),k->k.getString("shownumber")));
            datasetSingleTmpModels.stream().filter(v -> cmType.contains(v.getDataSrcType()) && StringUtils.isEmpty(v.getDataSrcNumber()) && v.getDataSrcId()!=null && v.getDataSrcId()!=0).forEach(v->{
                //业务模型
                if(cmC.get(v.getDataSrcId())==null
                        || StringUtils.isEmpty(cmC.get(v.getDataSrcId()))){
                    invalidDataset.add(v);
                }
                // An id not found in bcm_model leaves the number null. The record was marked
                // invalid just above.
                v.setDataSrcNumber( cmC.get(v.getDataSrcId()));
            });
        }

    }


    private static void buildRptFillBack(List<DatasetSingleTmpModel> datasetSingleTmpModels, List<DatasetSingleTmpModel> invalidDataset) {
    }

}
