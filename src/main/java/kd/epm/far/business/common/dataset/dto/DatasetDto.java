/*
 * Carries one dataset between forms and the save logic as a flat bean. It holds header fields,
 * source fields and, in data, the JSON text of a DatasetDataVo. Several sources appear twice: once
 * as flat fields here and once as nested objects inside that JSON. Nothing in this class keeps the
 * two copies in step, so a caller that changes one must update the other itself.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A dataset as the dataset pages edit it: the header of fidm_dataset and its source
 * (fidm_dataset_single), with the columns as JSON of DatasetDataVo in data. It travels between
 * forms as JSON.
 */
public class DatasetDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed ids such as this one stay null until they are set, which lets a caller tell "not
     * given" apart from 0.
     */
    private Long id;
    private String number;
    private String name;
    /**
     * Kept separately from name; nothing in this class derives one from the other.
     */
    private String nameStr;
    private Long discmodelId;
    private Long categoryId;
    private Long chapterId;
    private Long permClassId;
    private String type;
    private String style;
    private String scope;
    /**
     * The data source is held three ways: its kind, its id and its number. All three are plain
     * fields, so the caller must set them to match.
     */
    private String dataSrcType;
    private Long dataSrcId;
    private String dataSrcNumber;
    private String expression;
    /**
     * Held next to expression as a separate field; setting one never changes the other.
     */
    private String tempExpression;
    private String details;
    private String value;
    private String defValue;
    private String groupBy;
    private String orderBy;
    private String asc;
    /**
     * Boxed, so null means no limit was given; a primitive int could not show that.
     */
    private Integer top;
    private String dimNum;
    private String memberNum;
    /**
     * Holds the JSON text itself, not a parsed object, so the DatasetDataVo must be serialized
     * before it is stored here and parsed after it is read.
     */
    private String data;
    private String eventParams;
    private String ebDataset;
    private Long extendsModelId;
    private String extendsModelNumber;
    /**
     * The same pair of values that DatasetMetadataVo holds, flattened onto the header.
     */
    private Long metadataId;
    private String metadataType;
    /**
     * The same pair of values that DatasetTemplateVo holds, flattened onto the header.
     */
    private Long templateId;
    private String area;
    /**
     * The same values that DatasetVoucherVo holds, flattened onto the header.
     */
    private Long voucherId;
    private String voucherNumber;
    private String voucherType;
    private Long bizModelId;
    /**
     * A primitive, so it reads false when it has never been set or is missing from the JSON.
     */
    private boolean hasSourceOrg;
    /**
     * These two flags are held as text rather than boolean, and they keep exactly whatever string
     * the caller writes.
     */
    private String excludeDynaData;
    private String excludeNullData;
    /**
     * Together with varNums, these are plain collections that stay null until they are set;
     * nothing here fills one from the other.
     */
    private Map<String, String> varMap;
    private Set<String> varNums;
    /**
     * Two-level map keyed by String whose inner maps hold loose values of any type; it is null
     * until set.
     */
    private Map<String, Map<String, Object>> dimToViewMap;
    /**
     * These three flags are primitives, so each reads false unless it is set explicitly.
     */
    private boolean cm;
    private boolean emr;
    private boolean save;
    private DatasetEntityVo manageVo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(Object name) {
        // Accepts any object and keeps its toString form, so setName(123) stores "123" and a null
        // argument leaves the name null.
        this.name = name == null ? null : name.toString();
    }

    public String getNameStr() {
        return nameStr;
    }

    public void setNameStr(String nameStr) {
        this.nameStr = nameStr;
    }

    public Long getDiscmodelId() {
        return discmodelId;
    }

    public void setDiscmodelId(Long discmodelId) {
        this.discmodelId = discmodelId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public Long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(Long permClassId) {
        this.permClassId = permClassId;
    }

    /** The kind of dataset: a DataSetTypeEnum code. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** How it is edited: a DatasetStyleEnum code. */
    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /** Where its data comes from: a DataSrcTypeEnum code. */
    public String getDataSrcType() {
        return dataSrcType;
    }

    public void setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
    }

    public Long getDataSrcId() {
        return dataSrcId;
    }

    public void setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
    }

    public String getDataSrcNumber() {
        return dataSrcNumber;
    }

    public void setDataSrcNumber(String dataSrcNumber) {
        this.dataSrcNumber = dataSrcNumber;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getTempExpression() {
        return tempExpression;
    }

    public void setTempExpression(String tempExpression) {
        this.tempExpression = tempExpression;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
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

    public String getAsc() {
        return asc;
    }

    public void setAsc(String asc) {
        this.asc = asc;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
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

    /** The columns and source details: JSON of DatasetDataVo. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getEventParams() {
        return eventParams;
    }

    public void setEventParams(String eventParams) {
        this.eventParams = eventParams;
    }

    public String getEbDataset() {
        return ebDataset;
    }

    public void setEbDataset(String ebDataset) {
        this.ebDataset = ebDataset;
    }

    public Long getExtendsModelId() {
        return extendsModelId;
    }

    public void setExtendsModelId(Long extendsModelId) {
        this.extendsModelId = extendsModelId;
    }

    public String getExtendsModelNumber() {
        return extendsModelNumber;
    }

    public void setExtendsModelNumber(String extendsModelNumber) {
        this.extendsModelNumber = extendsModelNumber;
    }

    public Long getMetadataId() {
        return metadataId;
    }

    public void setMetadataId(Long metadataId) {
        this.metadataId = metadataId;
    }

    public String getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(String metadataType) {
        this.metadataType = metadataType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public String getVoucherNumber() {
        return voucherNumber;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public boolean isHasSourceOrg() {
        return hasSourceOrg;
    }

    public void setHasSourceOrg(boolean hasSourceOrg) {
        this.hasSourceOrg = hasSourceOrg;
    }

    public String getExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(String excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public String getExcludeNullData() {
        return excludeNullData;
    }

    public void setExcludeNullData(String excludeNullData) {
        this.excludeNullData = excludeNullData;
    }

    public Map<String, String> getVarMap() {
        return varMap;
    }

    public void setVarMap(Map<String, String> varMap) {
        this.varMap = varMap;
    }

    public Set<String> getVarNums() {
        return varNums;
    }

    public void setVarNums(Set<String> varNums) {
        this.varNums = varNums;
    }

    public Map<String, Map<String, Object>> getDimToViewMap() {
        return dimToViewMap;
    }

    public void setDimToViewMap(Map<String, Map<String, Object>> dimToViewMap) {
        this.dimToViewMap = dimToViewMap;
    }

    public boolean isCm() {
        return cm;
    }

    public void setCm(boolean cm) {
        this.cm = cm;
    }

    public boolean isEmr() {
        return emr;
    }

    public void setEmr(boolean emr) {
        this.emr = emr;
    }

    public boolean isSave() {
        return save;
    }

    public void setSave(boolean save) {
        this.save = save;
    }

    /**
     * The joins, calculated and renamed columns the management page adds; null when the dataset
     * was not read or edited with them (saving it then keeps the saved ones).
     */
    public DatasetEntityVo getManageVo() {
        return manageVo;
    }

    public void setManageVo(DatasetEntityVo manageVo) {
        this.manageVo = manageVo;
    }
}
