/*
 * Holds one dataset template row as a serializable bean: the dataset's identity, its data source
 * and extended model, the expression and value binding, grouping, ordering and top rules, default
 * dimension and member, preset data and sub-dataset code, plus target-model and template
 * attributes. The static getInstance factory copies most of these values from a DynamicObject by
 * property key. The target-model, template and extended-model ID fields are left for callers to
 * fill through their setters. Every field is a String or a Long, so any field never set reads as
 * null.
 */
package kd.epm.far.formplugin.common.dataset;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Implements Serializable, so any new field must itself be serializable or writing the whole
 * object fails.
 */
public class DatasetSingleTmpModel implements Serializable {

    /**
     * Fixed serial version so serialized copies stay readable after compatible edits; changing it
     * makes Java serialization reject previously written instances with InvalidClassException.
     */
    private static final long serialVersionUID = 7088063580962021311L;
    //数据集编码
    private String datasetNumber;
    //数据集名称
    private String datasetName;
    //数据集类型
    private String datasetType;
    //数据源类型
    private String dataSrcType;
    //数据源编码
    private String dataSrcNumber;
    //扩展模型编码
    private String extendModelNumber;
    //表达式
    private String expression;
    //绑定取值维度编码
    private String value;
    //默认值方案
    private String defValue;
    //分组汇总依据
    private String groupBy;
    //排序依据维度
    private String orderBy;
    //排序规则
    private String asc;
    //Top规则
    private String top;
    //默认显示维度编码
    private String dimNum;
    //默认维成员编码
    private String memberNum;
    //预置数据
    private String data;
    //子集编码
    private String ebDataset;

    /** 目标模式属性*/
    private Long metaId;
    /**
     * Target-model number and type, and the template ID and number below, are not read by
     * getInstance; they stay null until a caller sets them.
     */
    private String metaNumber;
    private String metaType;
    private Long templateId;
    private String templateNumber;
    /** 源的ID*/
    private Long dataSrcId;
    /** 扩展模型的ID*/
    private Long extendModelId;

    public String getDatasetNumber() {
        return datasetNumber;
    }
    public void setDatasetNumber(String datasetNumber) {
        this.datasetNumber = datasetNumber;
    }
    public String getDatasetName() {
        return datasetName;
    }
    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }
    public String getDatasetType() {
        return datasetType;
    }
    public void setDatasetType(String datasetType) {
        this.datasetType = datasetType;
    }
    public String getDataSrcType() {
        return dataSrcType;
    }
    public void setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
    }
    public String getDataSrcNumber() {
        return dataSrcNumber;
    }
    public void setDataSrcNumber(String dataSrcNumber) {
        this.dataSrcNumber = dataSrcNumber;
    }
    public String getExtendModelNumber() {
        return extendModelNumber;
    }
    public void setExtendModelNumber(String extendModelNumber) {
        this.extendModelNumber = extendModelNumber;
    }
    public String getExpression() {
        return expression;
    }
    public void setExpression(String expression) {
        this.expression = expression;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public String getDefValue() {
        return defValue;
    }
    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }
    public String getGroupBy() {
        return groupBy;
    }
    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }
    public String getOrderBy() {
        return orderBy;
    }
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
    /**
     * Sort direction and the Top rule are kept as the raw strings read from the row, with no
     * parsing into a boolean or a number.
     */
    public String getAsc() {
        return asc;
    }

    public void setAsc(String asc) {
        this.asc = asc;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getDimNum() {
        return dimNum;
    }
    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }
    public String getMemberNum() {
        return memberNum;
    }
    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }
    public String getData() {
        return data;
    }
    public void setData(String data) {
        this.data = data;
    }
    public String getEbDataset() {
        return ebDataset;
    }
    public Long getDataSrcId() {
        return dataSrcId;
    }
    public void setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
    }
    public Long getExtendModelId() {
        return extendModelId;
    }
    public void setExtendModelId(Long extendModelId) {
        this.extendModelId = extendModelId;
    }
    public void setEbDataset(String ebDataset) {
        this.ebDataset = ebDataset;
    }

    public Long getMetaId() {
        return metaId;
    }

    public void setMetaId(Long metaId) {
        this.metaId = metaId;
    }

    public String getMetaNumber() {
        return metaNumber;
    }

    public void setMetaNumber(String metaNumber) {
        this.metaNumber = metaNumber;
    }

    public String getMetaType() {
        return metaType;
    }

    public void setMetaType(String metaType) {
        this.metaType = metaType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    /**
     * Builds a model from a DynamicObject: a null argument gives null, and any exception thrown
     * while reading properties is caught and also gives null, so callers must handle null in both
     * cases.
     */
    public static DatasetSingleTmpModel getInstance(DynamicObject dy) {
        if(dy == null) {
            return null;
        }
        DatasetSingleTmpModel datasetSingleTmpModel = new DatasetSingleTmpModel();
        try {
            // Dataset name, number and type come through dotted property paths under dataset,
            // while the remaining values are read from the row's own properties.
            datasetSingleTmpModel.setDatasetNumber(dy.getString("dataset.number"));
            datasetSingleTmpModel.setDatasetName(dy.getString("dataset.name"));
            datasetSingleTmpModel.setDatasetType(dy.getString("dataset.type"));
            datasetSingleTmpModel.setDataSrcType(dy.getString("datasrctype"));
            datasetSingleTmpModel.setDataSrcNumber(dy.getString("datasrcnumber"));
            // The property key here is extendsmodelnumber, spelled differently from the field, so
            // the key must keep matching the entity's property name.
            datasetSingleTmpModel.setExtendModelNumber(dy.getString("extendsmodelnumber"));
            datasetSingleTmpModel.setExpression(dy.getString("expression"));
            datasetSingleTmpModel.setValue(dy.getString("value"));
            datasetSingleTmpModel.setDefValue(dy.getString("defvalue"));
            datasetSingleTmpModel.setGroupBy(dy.getString("groupby"));
            datasetSingleTmpModel.setOrderBy(dy.getString("orderby"));
            datasetSingleTmpModel.setAsc(dy.getString("asc"));
            datasetSingleTmpModel.setTop(dy.getString("top"));
            datasetSingleTmpModel.setDimNum(dy.getString("dimnum"));
            datasetSingleTmpModel.setMemberNum(dy.getString("membernum"));
            datasetSingleTmpModel.setData(dy.getString("data"));
            datasetSingleTmpModel.setEbDataset(dy.getString("ebdataset"));
            // A missing datasrcid becomes 0 rather than null, e.g. a row without one gives
            // getDataSrcId() equal to 0L; extendModelId is never set here.
            datasetSingleTmpModel.setDataSrcId( dy.get("datasrcid") == null ? 0L : dy.getLong("datasrcid"));
            return datasetSingleTmpModel;
        }catch (Exception e){

        }

        // Reached only after a caught exception; the partly filled instance is discarded.
        return null;


    }

}
