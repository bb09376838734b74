/*
 * Backs a modal dataset editor. It fills the data-source, business-type and model combos, builds a
 * tree of dimensions, member attributes, extension fields and a measure node, and caches each
 * node's metadata in the page cache under TREE_MAP. Clicking a tree node adds a row to the
 * "entryentity" grid. Clicking a row's condition cell opens either a member F7 or a condition
 * form, and the close callback writes the result back to the row index carried in the action id.
 * OK builds a DatasetDto from the form's custom parameter plus the model values, then either
 * returns it to the parent as JSON or validates and saves it. Every event handler first checks
 * isCurPlugin, so only the subclass that matches the selected source reacts, and subclasses supply
 * hooks such as getDimList, isDim, openMutiF7 and buildDatasetDto.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.operatestrategy.IDataSetOperate;
import kd.epm.far.business.common.dataset.operatestrategy.QueryDataSetOperate;
import kd.epm.far.business.common.dataset.util.DatasetCheckUtil;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据集编辑-基类
 */
public class AbsDatasetPopEditPlugin extends AbstractBaseDMFormPlugin implements TreeNodeClickListener {

	protected static final String SOURCE_FROM = "sourcefrom";
	protected static final String MODEL_SELECT = "modelselect";
	protected static final String SHOW_NUMBER = "shownumber";
	protected static final String EXTEND_SELECT = "extendselect";
	/** 业务模板下拉框 */
	protected static final String TEMPLATE_SELECT = "templateselect";
	/** 体现区域下拉框 */
	protected static final String AREA_SELECT = "areaselect";
	protected static final String PAGE_DIM = "pageDim";
	protected static final String HIDE_DIM = "hideDim";
	protected static final String EXTENDS_MAP = "extendsMap";
	protected static final String EXTEND_LIST = "extendsList";
	protected static final String DIMENSION_MAP = "dimensionMap";
	protected static final String TREEVIEW_AP = "treeviewap";
	protected static final String ROOT = "root";
	/**
	 * 存储当前表的维度与扩展属性、度量信息
	 */
	protected static final String TREE_MAP = "treeMap";
	/**
	 * 业务模式
	 */
	protected static final String TYPE_SELECT = "typeselect";
	/**
	 * Separator that generateCustomTreeNodeId uses to join a member number, its dimension number
	 * and the column type code into one tree node id.
	 */
	protected static final String SPLITSYMBOL = "@";
	/**
	 * Suffix appended to a dimension's short number for the "name" child node; MEMBERNUMBER is
	 * used the same way for the "number" and short-name child nodes.
	 */
	protected static final String MEMBERNAME = "&&membername";
	protected static final String MEMBERNUMBER = "&&membernumber";
	/**
	 * 标识当前节点为扩展节点
	 */
	protected static final String EXTEND = "extend";
	/**
	 * 标识当前节点为自定义节点
	 */
	protected static final String CUSTOM = "&&custom";
	/**
	 * 对象数据集模型
	 */
	protected static final String DATASET_DTO = "datasetDto";
	protected static final String PERM_CLASS = "permclass";// 数据权限分类字段
	protected static final String PERM_CLASS_ID = "permclass_id";// 数据权限分类ID
	protected static final String NUMBER_FIELD = "numberfield";
	/**
	 * closedCallBack treats action ids that start with this prefix as member F7 results, and reads
	 * the row index from the text after the last underscore.
	 */
	protected static final String F7_KEY = "mutiF7";
	protected static final String TYPE_FIELD = "typefield";
	protected static final String NAME_FIELD = "namefield";

	protected static final String SHOW_FIELD = "showfield";
	/**
	 * 不选的列 界面点击不触发的列
	 */
	protected static final String IGNORE_COLUMN = "ignoreColumn";
	/**
	 * 条件字段
	 */
	protected static final String CONDITION_FIELD = "conditionfield";
	/**
	 * Per-row flags. paramChanged keeps CUR and CURS mutually exclusive and clears the row
	 * condition when either is ticked, and closedCallBack clears both whenever a new condition is
	 * written.
	 */
	protected static final String CUR = "cur";
	protected static final String CURS = "curs";

	protected static final String BTN_PREVIEW = "btnpreview";
	protected static final String BTN_OK = "btnok";
	protected static final String GROUPBY_FIELD = "groupbyfield";

	protected static final String DEF_VALUE_FIELD = "defvaluefield";
	protected static final String PARENT_FIELD = "parentfield";
	protected static final String RETURN_VALUE = "returnvalue";
	protected static final String FMONEY = "FMONEY";
	protected static final String FIDMMODEL = "fidmmodel";
	protected static final String METADATA_TYPE = "metadatatype";
	protected static final String ISC_METADATA = "iscmetadata";

	protected static final String RETURN_VALUES = "returnvalues";
	/**
	 * Icon classes: NUMTYPE marks the measure node and non-text extension fields, TEXTTYPE marks
	 * dimensions, their attribute children and text extension fields.
	 */
	public static final String NUMTYPE = "kdfont kdfont-zhishitu2";
	public static final String TEXTTYPE = "kdfont kdfont-qushu2";
	public static final String SINGLE_FLEX = "singleflex";
	public static final String MUTI_FLEX = "mutiflex";
	public static final String CSV = "csv";

	/**
	 * 存储已选组织对象
	 */
	public List<DimMemberInfo> orgs = new ArrayList<>(12);
	
	/**
	 * Controls that setVisibleBySourceFrom(Set) hides unless the subclass includes them in the set
	 * it passes.
	 */
	protected static final String[] uncommonField = { MODEL_SELECT, EXTEND_SELECT, METADATA_TYPE,
			ISC_METADATA, TREEVIEW_AP, SINGLE_FLEX, MUTI_FLEX, GROUPBY_FIELD, RETURN_VALUE, TEMPLATE_SELECT,
			AREA_SELECT, TYPE_SELECT, RETURN_VALUES, CSV
	};

	/**
	 * Set to a QueryDataSetOperate in the constructor; subclasses can replace it.
	 */
	protected IDataSetOperate dataSetOperate;

	public AbsDatasetPopEditPlugin() {
		this.dataSetOperate = new QueryDataSetOperate();
	}

	/**
	 * Wires the tree click, the clicks on the condition cell, preview and OK, and restricts the
	 * permission-class F7 to the current DM model and app. The metadata F7 listener is added only
	 * when that control exists on the form.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView tv = this.getControl(TREEVIEW_AP);
		tv.addTreeNodeClickListener(this);

		this.addClickListeners(CONDITION_FIELD, BTN_PREVIEW, BTN_OK);

		BasedataEdit permclass = getView().getControl(PERM_CLASS);
		PermClassEntityHelper.setPermClassFilter(permclass, getDMModelId(), FIDMMODEL, getView().getFormShowParameter().getAppId());
		// F7控件监听
		BasedataEdit basedataEdit = this.getControl(ISC_METADATA);
		if (basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	protected boolean isSingle(DatasetDto dto) {
		// Compares the dto type with the single-valued dataset type; getDto, initTypeComboEdit and
		// buildDatasetDto use this to choose single-value behaviour.
		return Objects.equals(DataSetTypeEnum.SINGLE_VALUED.getType(), dto.getType());
	}

	protected String buildCondition(List<DatasetFilterVo> filters) {
		// Inverse of buildFilter: each filter becomes one comma-separated token, and null or empty
		// input yields null. Example: [in "A;B", like "x", >= "5"] becomes "A,B," then "%x," then
		// ">=5,", which is trimmed to "A,B,%x,>=5".
		if (CollectionUtils.isEmpty(filters)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (DatasetFilterVo filter : filters) {
			if (Objects.equals(filter.getCondition(), "in")) {
				sb.append(filter.getValue().replace(";", ",")).append(",");
			} else if (Objects.equals(filter.getCondition(), "like")) {
				sb.append("%").append(filter.getValue()).append(",");
			} else {
				sb.append(filter.getCondition()).append(filter.getValue()).append(",");
			}
		}
		// Removes the trailing comma. The builder is never empty here because the filter list was
		// checked for emptiness.
		return sb.substring(0, sb.length() - 1);
	}


	/**
	 * 子类根据数据源和业务类型刷新界面显示
	 */
	protected void setVisibleBySourceFrom() {
	}

	protected void setVisibleBySourceFrom(Set<String> fields) {
		// Hides each uncommon control that is missing from the set, then shows every control in
		// the set, including controls that are not in uncommonField.
		for (String s : uncommonField) {
			if (!fields.contains(s)) {
				getView().setVisible(false, new String[] { s });
			}
		}
		getView().setVisible(true, fields.toArray(new String[0]));
	}

	protected DatasetDto commonAfterCreate() {
		// The source combo built below offers only the model types, so the two template source
		// types are mapped to their model types before the value is set. Example: a CM_TEMPLATE
		// dto shows MERGE_MODEL.
		DatasetDto dto = getDto();
		String sourceFrom = dto.getDataSrcType();
		if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(sourceFrom)) {
			sourceFrom = DataSrcTypeEnum.MERGE_MODEL.getType();
		}
		if (DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(sourceFrom)) {
			sourceFrom = DataSrcTypeEnum.RPT_MODEL.getType();
		}
		this.getView().getModel().setValue(SOURCE_FROM, sourceFrom);
		this.buildSourceComboEdit();
		if (dto.isCm()) {
			// 不可修改数据源以及模型
			this.getView().setEnable(false, SOURCE_FROM, MODEL_SELECT);
		}

		// Uses the dto's original source type, not the mapped one, to decide whether the CUR and
		// CURS columns are visible.
		paramHandler(DataSrcTypeEnum.getByType(dto.getDataSrcType()));
		// 当前是否需要 数据权限分类字段
		boolean needPermClass = getFormCustomParam("needPermClass");
		if (!needPermClass) {
			getView().setVisible(false, PERM_CLASS);
		}

		// Copies number, name and permission class id from the dto into the header fields, so
		// later edits start from the stored values.
		getView().getModel().setValue("number", dto.getNumber());
		getView().getModel().setValue("name", dto.getNameStr());
		getView().getModel().setValue(PERM_CLASS_ID, dto.getPermClassId());

		// In edit mode the permission class comes from the stored permission-class record of the
		// "fidm_dataset" entity for this dataset id and DM model. If no such record exists, the
		// field keeps the id set above.
		if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
			// 若是编辑，设置权限分类字段值
			DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_dataset",
					dto.getId(), getDMModelId(), "fidmmodel", "");
			if (permClassEntity != null) {
				Long permClassId = permClassEntity.getLong("permclass.id");
				this.getModel().setValue(PERM_CLASS, permClassId);
			}
			// 编辑状态编码字段设置不可用
			getView().setEnable(false, "number");
		}

		// Single-valued datasets return one value, so the show-column checkbox is hidden for them.
		if (Objects.equals(DataSetTypeEnum.SINGLE_VALUED.getType(), dto.getType())) {
			getView().setVisible(false, SHOW_FIELD);
		}
		return dto;
	}

	protected boolean isTemplate() {
		// A blank business type counts as not a template. Otherwise the combo value, as text, is
		// compared with the TEMPLATE index.
		Object value = getModel().getValue(TYPE_SELECT);
		if (StringUtils.isBlank(value)) {
			return false;
		}
		return Objects.equals(DatasetModelTypeEnum.TEMPLATE.getIndex(), value.toString());
	}

	/**
	 * Turns a node click into grid rows using the metadata cached by initTreeNode. When the
	 * clicked node's parent is in the tree map (an attribute child of a dimension), the row name
	 * is prefixed with the parent name. When the child is a fixed column, the dimension row is
	 * added as well. Nodes directly under the root (not in the map) get the default parent.
	 * addEntity skips duplicates, so clicking twice adds nothing.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		if (!isCurPlugin()) {
			return;
		}
		// 若当前为模板类型数据集  不可在左边维度列表双击添加
		if (isTemplate()) {
			return;
		}

		// treeMap :number={ number,name,type,parentfield}
		Map<String, Map<String, String>> treeMap = JSON.parseObject(this.getPageCache().get(TREE_MAP),
				new TypeReference<Map<String, Map<String, String>>>() {
				});
		String number = evt.getNodeId().toString();
		String parentId = evt.getParentNodeId().toString();
		// Example: clicking "name@Entity@<code>" gives map {number "name", type fixed, parentfield
		// "Entity"} and the parent map of "Entity", so a row named "<Entity name>-<name label>"
		// with parent "Entity" is added. The "Entity" row is then added with parent "root".
		Map<String, String> map = treeMap.get(number);
		Map<String, String> parentMap = treeMap.get(parentId);
		String defaultParent = "root";
		// Metadata and CSV sources put top-level rows under "metadata" instead of "root".
		if (Objects.equals(DataSrcTypeEnum.ISC_METADATA.getType(), getModel().getValue(SOURCE_FROM))
				|| Objects.equals(DataSrcTypeEnum.CSV.getType(), getModel().getValue(SOURCE_FROM))) {
			defaultParent = "metadata";
		}
		if (Objects.nonNull(parentMap)) {
			this.addEntity(map.get("number"), map.get("name"), map.get(PARENT_FIELD), parentMap.get("name"),
					map.get("type"), null, true, null);
			// Only fixed-column children (name, number, short name) pull in their dimension row;
			// custom attribute children do not.
			if (Objects.equals(ColumnTypeEnum.FIXED_COLUMN.getCode() + "", map.get("type"))) {
				this.addEntity(parentMap.get("number"), parentMap.get("name"), parentMap.get(PARENT_FIELD), null,
						parentMap.get("type"), null, true, null);
			}

		} else {
			this.addEntity(map.get("number"), map.get("name"), defaultParent, null, map.get("type"), null,
					true, null);
		}
		// 影响单返明细的下拉
		buildReturnValueCombo();

	}

	/**
	 * Hook that subclasses use to rebuild the return-value combo from the current rows; it does
	 * nothing here.
	 */
	protected void buildReturnValueCombo() {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if (!isCurPlugin()) {
			return;
		}
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		EntryGrid grid = this.getControl("entryentity");
		// Results from the condition form opened by openConditionForm; the returned text is stored
		// unchanged as the condition.
		if (actionId.startsWith("fidm_dataset_pop") && Objects.nonNull(returnData)) {
			int rowIndex = Integer.parseInt(actionId.substring(actionId.lastIndexOf("_") + 1));
			this.getView().getModel().setValue(CONDITION_FIELD, returnData.toString(), rowIndex);
			getView().getModel().setValue(CUR, null, rowIndex);
			getView().getModel().setValue(CURS, null, rowIndex);
		} else if (actionId.startsWith(F7_KEY) && Objects.nonNull(returnData)) {
			int rowIndex = Integer.parseInt(actionId.substring(actionId.lastIndexOf("_") + 1));
			// Reads the row before the empty check, so a non-empty result is needed to change
			// anything.
			DynamicObject dataEntity = grid.getEntryData().getDataEntitys()[rowIndex];
			DynamicObjectCollection dys = (DynamicObjectCollection) returnData;
			if (CollectionUtils.isEmpty(dys)) {
				return;
			}
			// Positions in each F7 result row: column 2 is read as the member number and column 5
			// as its integer range.
			int numberIndex = 2;
			int rangeIndex = 5;
			if ("SourceEntity".equals(dataEntity.getString(NUMBER_FIELD))) {
				orgs.clear();
				for (DynamicObject dy : dys) {
					String number = dy.getString(numberIndex);
					int range = dy.getInt(rangeIndex);
					DimMemberInfo dimMemberInfo = new DimMemberInfo();
					dimMemberInfo.setNumber(number);
					dimMemberInfo.setRange(range);
					orgs.add(dimMemberInfo);
				}
			}
			// Builds "number[.rangeNumber]" tokens. VALUE_10 adds no suffix, so members A
			// (VALUE_10) and B (another range R) give "A,B.<number of R>". buildF7Member parses
			// this format back.
			StringBuilder sb = new StringBuilder();
			for (DynamicObject dy : dys) {
				String number = dy.getString(numberIndex);
				sb.append(number);
				int range = dy.getInt(rangeIndex);
				if (RangeEnum.VALUE_10.getValue() != range) {
					sb.append(".").append(RangeEnum.getRangeByVal(range).getNumber());
				}
				sb.append(",");
			}
			// Always true once the empty check has passed; this drops the trailing comma.
			if (sb.length() > 0) {
				this.getView().getModel().setValue(CONDITION_FIELD, sb.substring(0, sb.length() - 1), rowIndex);
				getView().getModel().setValue(CUR, null, rowIndex);
				getView().getModel().setValue(CURS, null, rowIndex);
			}
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		if (!isCurPlugin()) {
			return;
		}
		super.beforeDeleteRow(e);
		if (e.getRowIndexs().length == 0) {
			return;
		}
		int index = e.getRowIndexs()[0];
		EntryGrid grid = this.getControl("entryentity");
		DynamicObject[] dataEntitys = grid.getEntryData().getDataEntitys();
		DynamicObject dataEntity = dataEntitys[index];
		// 影响单返明细的下拉
		if (Objects.equals(dataEntity.getString(NUMBER_FIELD), getModel().getValue(RETURN_VALUE))) {
			getModel().setValue(RETURN_VALUE, null);
		}
		// Non-fixed rows, such as attributes and measures, have no child rows, so they are deleted
		// without further checks.
		if (!Objects.equals(Integer.valueOf(ColumnTypeEnum.FIXED_COLUMN.getCode()),
				Integer.valueOf(dataEntity.getInt(TYPE_FIELD)))) {
			return;
		}

		if (Arrays.stream(dataEntitys)
				.anyMatch(t -> Objects.equals(t.get(PARENT_FIELD), dataEntity.get(NUMBER_FIELD)))) {
			getView().showTipNotification(ResManager.loadKDString("移除主实体之前请先移除下方子节点。",
					"DatasetConditionPlugin_1", "epm-far-formplugin", new Object[0]));
			e.setCancel(true);
		}
	}

	/**
	 * 获取业务模型的维度
	 *
	 * @param modelId 业务模型id
	 * @return 维度详情列表
	 */
	protected List<DimensionInfo> getDimList(Long modelId) {
		// Hook for the dimensions of a business model. click looks dimensions up in this list when
		// a subclass's isDim accepts the row.
		return null;
	}

	@Override
	public void click(EventObject evt) {
		if (!isCurPlugin()) {
			return;
		}
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case CONDITION_FIELD:
			EntryGrid grid = this.getControl("entryentity");
			// Uses the first selected grid row as the row being edited.
			int index = grid.getSelectRows()[0];
			DynamicObject dataEntity = grid.getEntryData().getDataEntitys()[index];
			// The base isDim always returns false, so this branch runs only in subclasses that
			// override it. Dimension rows open the member F7, and other rows open the free-text
			// condition form.
			if (isDim(dataEntity.getInt(TYPE_FIELD), dataEntity.getString(PARENT_FIELD))) {
				List<DimensionInfo> dimList = this
						.getDimList(LongUtil.toLong(this.getModel().getValue(MODEL_SELECT)));
				// The "SourceEntity" row picks its members from the "Entity" dimension. Other rows
				// look up the dimension whose number equals the row's number field. Either lookup
				// throws a business error when nothing matches.
				if ("SourceEntity".equals(dataEntity.getString(NUMBER_FIELD))) {
					Optional<DimensionInfo> first = dimList.stream()
							.filter(t -> StringUtils.equals("Entity", t.getNumber())).findFirst();
					if (first.isPresent()) {
						DimensionInfo dim = first.get();
						this.openMutiF7(buildF7Member(dataEntity.getString(CONDITION_FIELD)), dim, index);
					} else {
						throw new KDBizException(
								ResManager.loadKDString("找不到该维度。", "AbsDatasetPopEditPlugin_0",
										"epm-far-formplugin", new Object[0]));
					}
				} else {
					Optional<DimensionInfo> first = dimList.stream()
							.filter(t -> StringUtils.equals(dataEntity.getString(NUMBER_FIELD), t.getNumber()))
							.findFirst();
					if (first.isPresent()) {
						DimensionInfo dim = first.get();
						this.openMutiF7(buildF7Member(dataEntity.getString(CONDITION_FIELD)), dim, index);
					} else {
						throw new KDBizException(
								ResManager.loadKDString("找不到该维度。", "AbsDatasetPopEditPlugin_0",
										"epm-far-formplugin", new Object[0]));
					}
				}
			} else {
				Object value = this.getModel().getValue(CONDITION_FIELD, index);
				this.openConditionForm(index, dataEntity.getString(NAME_FIELD), Objects.toString(value, null));
			}

			break;
		case BTN_PREVIEW:
			// Preview uses the same dto building as OK, so it reflects unsaved edits.
			DatasetServiceHelper.openPreviewPage(this.getView(), this, this.buildDatasetDto());
			break;
		case BTN_OK:
			DatasetDto dto = this.buildDatasetDto();
			// 不是保存直接返回
			if (!dto.isSave()) {
				this.getView().setReturnData(SerializationUtils.toJsonString(dto));
				this.getView().returnDataToParent(SerializationUtils.toJsonString(dto));
				this.getView().close();
			} else {
				DatasetUtil.checkCondition(dto);
				DatasetCheckUtil.valid(dto, LongUtil.isValidLong(dto.getExtendsModelId()));
				OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
				// 保存编辑
				if (OperationStatus.EDIT.equals(operationStatus)) {
					DatasetServiceHelper.editDataset(dto, this.getModel());
				} else {
					// New datasets check the number first; the final 0L argument is passed as the
					// id of the dataset being excluded from the check.
					DatasetServiceHelper.checkDatasetNumber(dto.getNumber(), this.getDMModelId(), 0L);
					DatasetServiceHelper.addDataset(dto, this.getModel());
				}
				this.getView().close();
			}
			break;
		}
	}

	protected boolean isDim(Object type, String parent) {
		// Hook that decides whether a row is a dimension row, which affects the F7 path in click
		// and CUR/CURS enabling in addEntity; it returns false here.
		return Boolean.FALSE;
	}

	private List<Map<String, String>> buildF7Member(String condition) {
		// Parses a stored condition into F7 preselection maps with "number" and "range" keys, and
		// returns an empty list for blank input. The range suffix is split at the last dot, so
		// "A.B.X" gives member "A.B" and suffix "X". An unknown suffix keeps the whole token as
		// the number with range VALUE_10.
		if (StringUtils.isBlank(condition)) {
			return Collections.emptyList();
		}
		List<Map<String, String>> returnList = Lists.newArrayListWithExpectedSize(16);
		String[] split = condition.split(",");
		for (String s : split) {
			Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
			// 返回的成员带.符号说明可能返回了范围，例如:SummaryOrg.ICHILD
			if (s.contains(".")) {
				int i = s.lastIndexOf(".");
				String member = s.substring(0, i);
				String range = s.substring(i + 1);
				if (DatasetExpressionHelper.RANGE_NUMBER_SET.contains(range)) {
					map.put("number", member);
					RangeEnum rangeByNumber = RangeEnum.getRangeByNumber(range);
					// If the suffix is in the range set but has no matching RangeEnum, the map
					// holds only "number".
					if (Objects.nonNull(rangeByNumber)) {
						map.put("range", rangeByNumber.getValue() + "");
					}
				} else {
					map.put("number", s);
					map.put("range", RangeEnum.VALUE_10.getValue() + "");
				}
			} else {
				map.put("number", s);
				map.put("range", RangeEnum.VALUE_10.getValue() + "");
			}

			returnList.add(map);
		}
		return returnList;

	}

	/**
	 * Hook that opens the multi-select member F7 for a row; it does nothing here. closedCallBack
	 * expects the result under an action id that starts with F7_KEY and ends with "_<row index>".
	 */
	protected void openMutiF7(List<Map<String, String>> memberNumbers, DimensionInfo dim, Integer index) {
	}

	private String getValueWithOutCondition(String s, String qcp) {
		// Strips the operator prefix from a token. A token that is only the operator, such as
		// ">=", throws a business error that quotes the token.
		if (s.length() <= qcp.length()) {
			throw new KDBizException(String.format(ResManager.loadKDString("“%s”条件请设置具体值。",
					"DatasetConditionPlugin_0", "epm-far-formplugin", new Object[0]), s));
		}
		return s.substring(qcp.length());
	}

	/**
	 * 根据F7返回，或者列表文字构造条件
	 */
	protected List<DatasetFilterVo> buildFilter(String condition) {
		// Splits a condition text into filters by the prefix of each comma-separated token. Tokens
		// without an operator are gathered into one "in" filter whose values are joined by ";",
		// and that filter is added last. Example: "A,>=5,B,%x" gives [>= "5", like "x", in "A;B"].
		List<DatasetFilterVo> returnList = Lists.newArrayListWithExpectedSize(16);
		String[] split = condition.split(",");
		StringBuilder inBuilder = new StringBuilder();
		String value;
		for (String s : split) {
			// The two-character operators are tested before ">" and "<"; otherwise ">=5" would
			// become ">" with value "=5".
			if (s.startsWith("=")) {
				value = getValueWithOutCondition(s, "=");
				returnList.add(new DatasetFilterVo("=", value));
			} else if (s.startsWith(">=")) {
				value = getValueWithOutCondition(s, ">=");
				returnList.add(new DatasetFilterVo(">=", value));
			} else if (s.startsWith("<=")) {
				value = getValueWithOutCondition(s, "<=");
				returnList.add(new DatasetFilterVo("<=", value));
			} else if (s.startsWith(">")) {
				value = getValueWithOutCondition(s, ">");
				returnList.add(new DatasetFilterVo(">", value));
			} else if (s.startsWith("<")) {
				value = getValueWithOutCondition(s, "<");
				returnList.add(new DatasetFilterVo("<", value));
			} else if (s.startsWith("%")) {
				value = getValueWithOutCondition(s, "%");
				returnList.add(new DatasetFilterVo("like", value));
			} else {
				inBuilder.append(s).append(";");
			}

		}
		// The "in" filter is added only if at least one plain token was seen, and its trailing ";"
		// is removed.
		if (StringUtils.isNotBlank(inBuilder)) {
			// 使用;拼接值
			returnList.add(new DatasetFilterVo("in",
					inBuilder.substring(0, inBuilder.length() - 1)));
		}
		return returnList;
	}

	private DatasetDto buildDatasetDto() {
		// Starts from a fresh copy deserialized from the form parameter, then overwrites name,
		// number, permission class and source with the current model values. Single-valued
		// datasets also take the default value and the return value. The subclass hook runs last,
		// so it can override any of these.
		DatasetDto dto = this.getDto();
		IDataModel model = this.getModel();
		dto.setName(model.getValue("name"));
		dto.setNumber((String) model.getValue("number"));
		dto.setPermClassId(LongUtil.toLong(model.getValue(PERM_CLASS_ID)));
		dto.setDataSrcType((String) model.getValue(SOURCE_FROM));
		if (Objects.nonNull(model.getValue("name"))) {
			dto.setNameStr(model.getValue("name").toString());
		}

		if (isSingle(dto)) {
			dto.setDefValue((String) model.getValue(DEF_VALUE_FIELD));
			dto.setValue((String) model.getValue(RETURN_VALUE));
			dto.setType(DataSetTypeEnum.SINGLE_VALUED.getType());
		}
		this.buildDatasetDto(dto);
		return dto;
	}

	/**
	 * Hook where subclasses copy their own fields into the dto before preview or save; it does
	 * nothing here.
	 */
	protected void buildDatasetDto(DatasetDto dto) {
	}

	protected DatasetDto getDto() {
		// Each call deserializes the DATASET_DTO custom parameter again, so changes made to an
		// earlier returned dto are not seen. When the dto's data JSON has a template part, its
		// template id and area are copied onto the dto.
		String formCustomParam = (String) this.getFormCustomParam(DATASET_DTO);
		DatasetDto dto = SerializationUtils.fromJsonString(formCustomParam, DatasetDto.class);
		if (StringUtils.isNotEmpty(dto.getData())) {
			DatasetDataVo datasetDataVo;
			datasetDataVo = JSON.parseObject(dto.getData(), new TypeReference<DatasetDataVo>() {
			});
			if (Objects.nonNull(datasetDataVo.getTemplate())) {
				dto.setTemplateId(datasetDataVo.getTemplate().getTemplateId());
				dto.setArea(datasetDataVo.getTemplate().getArea());
			}
		}

		return dto;
	}

	/**
	 * 初始化业务类型下拉框
	 */
	protected void initTypeComboEdit(String datasetSrcType) {
		// Default is always offered. Merge-model sources (including CM templates) add Extend, and
		// Template when the dataset is not single-valued. Report sources add only Template, on the
		// same condition. Example: a single-valued merge dataset offers Default and Extend.
		ComboEdit comboEdit = (ComboEdit) this.getControl(TYPE_SELECT);
		List<ComboItem> items = Lists.newArrayListWithExpectedSize(3);
		items.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.DEFAULT.getName()),
				DatasetModelTypeEnum.DEFAULT.getIndex()));
		// 合并模型支持扩展
		if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(datasetSrcType)
				|| DataSrcTypeEnum.CM_TEMPLATE.getType().equals(datasetSrcType)) {
			items.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.EXTEND.getName()),
					DatasetModelTypeEnum.EXTEND.getIndex()));
			// 合并模型支持模板
			if (!isSingle(getDto())) {
				items.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.TEMPLATE.getName()),
						DatasetModelTypeEnum.TEMPLATE.getIndex()));
			}

		}
		if (DataSrcTypeEnum.RPT_MODEL.getType().equals(datasetSrcType)
				|| DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(datasetSrcType)) {
			// 汇报模型支持模板
			if (!isSingle(getDto())) {
				items.add(new ComboItem(new LocaleString(DatasetModelTypeEnum.TEMPLATE.getName()),
						DatasetModelTypeEnum.TEMPLATE.getIndex()));
			}

		}
		comboEdit.setComboItems(items);
	}

	/**
	 * 初始化数据源下拉框
	 */
	private void buildSourceComboEdit() {
		// Offers only the merge model, report model, metadata and CSV sources, which is why
		// commonAfterCreate maps the template source types before setting the value.
		ComboEdit comboEdit = (ComboEdit) this.getControl(SOURCE_FROM);
		List<ComboItem> items = new ArrayList<>(16);
		items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.MERGE_MODEL.getName()),
				DataSrcTypeEnum.MERGE_MODEL.getType()));
		items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.RPT_MODEL.getName()),
				DataSrcTypeEnum.RPT_MODEL.getType()));
		items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.ISC_METADATA.getName()),
				DataSrcTypeEnum.ISC_METADATA.getType()));
		items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.CSV.getName()), DataSrcTypeEnum.CSV.getType()));
		comboEdit.setComboItems(items);

	}

	/**
	 * 初始化业务模型下拉框
	 */
	protected void buildModelComboEdit(List<DynamicObject> models) {
		// Each item shows "<shownumber> <name>" and stores the model id as a string. An empty
		// model list leaves the combo with no items.
		ComboEdit comboEdit = (ComboEdit) this.getControl(MODEL_SELECT);
		List<ComboItem> items = Lists.newArrayListWithExpectedSize(models.size());
		if (CollectionUtils.isEmpty(models)) {
			comboEdit.setComboItems(items);
			return;
		}
		models.forEach(dynamicObject -> {
			items.add(new ComboItem(new LocaleString(dynamicObject.getString(SHOW_NUMBER) + " "
					+ dynamicObject.getString("name")), dynamicObject.getString("id")));
		});
		// 设置下拉框
		comboEdit.setComboItems(items);
	}

	/**
	 * 初始化树节点数据
	 * 
	 * @param dimInfoList   维度信息
	 * @param extendsList   扩展表属性
	 * @param propertyDys   自定义属性成员
	 */
	protected List<TreeNode> initTreeNode(List<DimensionInfo> dimInfoList, List<Tuple<String, String, String>> extendsList, List<DynamicObject> propertyDys) {
		// Rebuilds the whole tree and the TREE_MAP cache that treeNodeClick reads, so it has to
		// run before any node click. Dimensions come first. With extension fields, the SE
		// dimension (without custom properties) and the extension nodes are added and the measure
		// node is not. Without them, the "fmoney" measure node is added unless the business type
		// value is "2".
		TreeView tree = this.getView().getControl(TREEVIEW_AP);
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setId(ROOT);
		root.isDisabled();
		// The root is added empty before children are attached, and added and updated again at the
		// end with its children.
		tree.addNode(root);
		List<TreeNode> allTreeNodeList = Lists.newArrayListWithExpectedSize(10);
		Map<String, Map<String, String>> treeMap = Maps.newHashMapWithExpectedSize(16);

		for (DimensionInfo dimInfo : dimInfoList) {
			List<TreeNode> treeNodeList = this.createDimensionNode(dimInfo, propertyDys, root, treeMap);
			allTreeNodeList.addAll(treeNodeList);
		}
		// 扩展表字段
		if (CollectionUtils.isNotEmpty(extendsList)) {
			// 新增实体维度
			DimensionInfo seDimensionInfo = SEUtils.getSEDimensionInfo();
			List<TreeNode> dimensionNode = this.createDimensionNode(
					seDimensionInfo,
					new DynamicObjectCollection(),
					root,
					treeMap);
			allTreeNodeList.addAll(dimensionNode);

			List<TreeNode> extendNode = this.createExtendNode(extendsList, root, treeMap);
			allTreeNodeList.addAll(extendNode);
		} else {
			// 度量
			String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);
			if (!"2".equals(typeSelect)) {
				String fmoneyName = ResManager.loadKDString("度量值",
						"DatasetMultiLineShowPlugin_0", "epm-far-formplugin", new Object[0]);
				TreeNode fmoneyTreeNode = BCMTreeUtils.createTreeNode("fmoney", fmoneyName, fmoneyName, EXTEND);
				fmoneyTreeNode.setIcon(NUMTYPE);
				root.addChild(fmoneyTreeNode);
				// 存储度量信息
				// number=${number},name=${name},type=${type},parentfield=${parent}
				treeMap.put("fmoney", this.buildTreeMap("fmoney", fmoneyName, ColumnTypeEnum.MEASURE.getCode(), ROOT));
				allTreeNodeList.add(fmoneyTreeNode);
			}
		}
		// 任何情景下，必须写根节点
		tree.addNode(root);
		tree.updateNode(root);
		tree.expand(ROOT);
		// Replaces the whole cached map, so nodes from an earlier tree are no longer found on
		// click.
		this.getPageCache().put(TREE_MAP, JSON.toJSONString(treeMap));
		return allTreeNodeList;
	}

	/**
	 * 创建扩展表节点
	 * 
	 * @param extendsList 扩展表维度 number,名字,类型（text文本类型，其他为度量类型）
	 */
	private List<TreeNode> createExtendNode(List<Tuple<String, String, String>> extendsList, TreeNode root, Map<String, Map<String, String>> treeMap) {
		List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(extendsList.size());
		// Sorts the caller's list in place so that "text" fields come before the others. The
		// comparator only separates text from non-text.
		Collections.sort(extendsList, new Comparator<Tuple<String, String, String>>() {
			@Override
			public int compare(Tuple<String, String, String> o1, Tuple<String, String, String> o2) {
				String type1 = o1.p3;
				String type2 = o2.p3;
				if (type1.equals(type2)) {
					return 0;
				} else if ("text".equals(type1)) {
					return -1;
				}
				return 1;
			}
		});

		// Each node's parent id is EXTEND, but it is attached under the root. Its map entry always
		// uses the MEASURE column type with parent ROOT, even for text fields; only the icon tells
		// text from non-text.
		extendsList.forEach(tuple -> {
			String number = tuple.p1;
			String name = tuple.p2;
			String type = tuple.p3;
			String coin = NUMTYPE;
			if ("text".equals(type)) {
				coin = TEXTTYPE;
			}
			TreeNode extendChildNode = new TreeNode();
			extendChildNode.setId(number);
			extendChildNode.setText(name);
			// 判断度量还是属性
			extendChildNode.setIcon(coin);
			extendChildNode.setParentid(EXTEND);
			treeMap.put(number, this.buildTreeMap(number, name, ColumnTypeEnum.MEASURE.getCode(), ROOT));
			treeNodeList.add(extendChildNode);
			root.addChild(extendChildNode);
		});
		return treeNodeList;
	}

	/**
	 * 创建维度树节点
	 */
	private List<TreeNode> createDimensionNode(DimensionInfo dimInfo, List<DynamicObject> memberProperties, TreeNode root, Map<String, Map<String, String>> treeMap) {
		// Builds one dimension node (map key = dimension number, fixed column, parent ROOT) and,
		// unless the form is in template mode, its children. The children are name and number,
		// plus a short name for the entity dimension or an alias for the account dimension, plus
		// the custom properties of this dimension.
		String dimName = dimInfo.getName();
		String dimShortNumber = dimInfo.getShortNumber();
		List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(10);
		TreeNode dimensionNode = BCMTreeUtils.createTreeNode(dimInfo.getNumber(), dimName, dimShortNumber, ROOT);
		treeMap.put(dimInfo.getNumber(),
				this.buildTreeMap(dimInfo.getNumber(), dimName, ColumnTypeEnum.FIXED_COLUMN.getCode(), ROOT));
		dimensionNode.setIcon(TEXTTYPE);
		treeNodeList.add(dimensionNode);
		// 如果是模板，那么不需要创建维度下面的属性成员,直接返回维度即可
		if (this.isTemplate()) {
			root.addChild(dimensionNode);
			return treeNodeList;
		}
		// 添加名称成员
		String localName = ResManager.loadKDString("名称", "DataSetDisplayPlugin_4", "epm-far-formplugin", new Object[0]);
		String dimNumber = dimInfo.getNumber();
		// Child ids include the dimension number, e.g. "name@Entity@<code>", so the same child
		// under different dimensions gets different ids. The map entry stores the plain "name" as
		// the row number.
		String nameId = generateCustomTreeNodeId("name", dimNumber, ColumnTypeEnum.FIXED_COLUMN.getCode());
		TreeNode dimensionChildNmaeNode = BCMTreeUtils.createTreeNode(nameId, localName,
				dimShortNumber + MEMBERNAME, dimNumber);
		treeMap.put(nameId,
				this.buildTreeMap("name", localName, ColumnTypeEnum.FIXED_COLUMN.getCode(), dimInfo.getNumber()));
		dimensionChildNmaeNode.setIcon(TEXTTYPE);
		treeNodeList.add(dimensionChildNmaeNode);
		dimensionNode.addChild(dimensionChildNmaeNode);
		// 添加编码成员
		String localNumber = ResManager.loadKDString("编码", "DataSetDisplayPlugin_3", "epm-far-formplugin", new Object[0]);
		String numberId = generateCustomTreeNodeId("number", dimNumber, ColumnTypeEnum.FIXED_COLUMN.getCode());
		TreeNode dimensionChildNumberNode = BCMTreeUtils.createTreeNode(numberId, localNumber,
				dimShortNumber + MEMBERNUMBER, dimNumber);
		treeMap.put(numberId,
				this.buildTreeMap("number", localNumber, ColumnTypeEnum.FIXED_COLUMN.getCode(), dimInfo.getNumber()));
		dimensionChildNumberNode.setIcon(TEXTTYPE);
		treeNodeList.add(dimensionChildNumberNode);
		dimensionNode.addChild(dimensionChildNumberNode);

		String localSimpleNmae = null;
		if (DimTypesEnum.ENTITY.getNumber().equals(dimInfo.getNumber())) {
			localSimpleNmae = ResManager.loadKDString("简称", "DataSetDisplayPlugin_50", "epm-far-formplugin",
					new Object[0]);
		}
		if (DimTypesEnum.ACCOUNT.getNumber().equals(dimInfo.getNumber())) {
			localSimpleNmae = ResManager.loadKDString("别名", "DataSetDisplayPlugin_51", "epm-far-formplugin",
					new Object[0]);
		}

		if (StringUtils.isNotBlank(localSimpleNmae)) {
			// 组织有简称，科目有别名
			String simpleNameId = generateCustomTreeNodeId("simplename", dimNumber,
					ColumnTypeEnum.FIXED_COLUMN.getCode());
			// The short-name node reuses the MEMBERNUMBER suffix of the number node.
			TreeNode dimensionChildSimpleNameNode = BCMTreeUtils.createTreeNode(simpleNameId, localSimpleNmae,
					dimShortNumber + MEMBERNUMBER, dimNumber);
			treeMap.put(simpleNameId,
					this.buildTreeMap("simplename", localSimpleNmae, ColumnTypeEnum.FIXED_COLUMN.getCode(),
							dimInfo.getNumber()));
			dimensionChildSimpleNameNode.setIcon(TEXTTYPE);
			treeNodeList.add(dimensionChildSimpleNameNode);
			dimensionNode.addChild(dimensionChildSimpleNameNode);
		}

		// 添加自定义属性
		memberProperties.forEach(memberProperty -> {
			// Properties of other dimensions are skipped, so one shared property list can be
			// passed for every dimension.
			String curDimNumber = memberProperty.getString("dimension.number");
			if (curDimNumber.equals(dimNumber)) {
				String name = memberProperty.getString("name");
				String number = memberProperty.getString("number");
				String customId = generateCustomTreeNodeId(number, dimNumber, ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode());
				TreeNode memberPropertyNode = BCMTreeUtils.createTreeNode(customId,
						ResManager.loadKDString("自定义属性 - %s", "DataSetDisplayPlugin_6",
								"epm-far-formplugin", new Object[] { name }),
						dimShortNumber + CUSTOM, dimNumber);
				memberPropertyNode.setIcon(TEXTTYPE);
				// Unlike the name and number children, a custom attribute's map entry uses the
				// generated id as its number, so its grid row stores that id.
				treeMap.put(customId, this.buildTreeMap(customId, ResManager.loadKDString("自定义属性 - %s",
						"DataSetDisplayPlugin_6", "epm-far-formplugin", new Object[] { name }),
						ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode(), dimInfo.getNumber()));
				treeNodeList.add(memberPropertyNode);
				dimensionNode.addChild(memberPropertyNode);

			}
		});
		// 符合条件的维度，将其下的属性成员添加完毕以后，再放到root节点下边
		root.addChild(dimensionNode);
		return treeNodeList;
	}

	/**
	 * 构建树图
	 * 
	 * @param number 编码
	 * @param name   名称
	 * @param type   类型
	 * @param parent 父
	 */
	protected Map<String, String> buildTreeMap(String number, String name, int type, String parent) {
		// Converts the type code to text and delegates.
		return this.buildTreeMap(number, name, type + "", parent);
	}

	/**
	 * 构建树图
	 * 
	 * @param number 编码
	 * @param name   名称
	 * @param type   类型
	 * @param parent 父
	 */
	protected Map<String, String> buildTreeMap(String number, String name, String type, String parent) {
		// Holds the four keys that treeNodeClick reads back from TREE_MAP: number, name, type and
		// parent field.
		Map<String, String> map = Maps.newHashMapWithExpectedSize(4);
		map.put("number", number);
		map.put("name", name);
		map.put("type", type);
		map.put(PARENT_FIELD, parent);
		return map;
	}

	/**
	 * 清除实体
	 */
	protected void clearEntity() {
		// Removes all grid rows. propertyChanged calls this when the source changes.
		this.getModel().deleteEntryData("entryentity");
	}

	/**
	 * 清除树视图
	 */
	protected void clearTree() {
		// Clears the tree but not the cached TREE_MAP; initTreeNode replaces that.
		TreeView tree = this.getView().getControl(TREEVIEW_AP);
		tree.deleteAllNodes();
	}

	/**
	 * 清除值
	 */
	protected void clearValue(String... params) {
		// Sets each named header field to null, in the given order.
		for (String param : params) {
			this.getModel().setValue(param, null);
		}
	}

	/**
	 * 初始实体表行数据
	 * 
	 * @param number
	 * @param name
	 * @param parent
	 * @param parentName
	 * @param columnType
	 * @param condition
	 * @param showColumn
	 * @param param
	 */
	protected void addEntity(String number, String name, String parent, String parentName, String columnType,
			String condition, boolean showColumn, String param) {
		// Delegates with isEnable true, so the condition cell stays editable.
		this.addEntity(number, name, parent, parentName, columnType, condition, showColumn, param, true);
	}

	/**
	 * 初始实体表行数据
	 * 
	 * @param number
	 * @param name
	 * @param parent
	 * @param parentName
	 * @param columnType
	 * @param condition
	 * @param showColumn
	 * @param param
	 * @param isEnable
	 */
	protected void addEntity(String number, String name, String parent, String parentName, String columnType,
			String condition, boolean showColumn, String param, boolean isEnable) {
		// Appends one grid row unless a row with the same number already exists under the same
		// parent or under EXTEND. The CUR/CURS and condition cells are then locked depending on
		// the row kind.
		EntryGrid entryEntity = this.getControl("entryentity");
		DynamicObject[] dataEntitys = entryEntity.getEntryData().getDataEntitys();
		if (Arrays.stream(dataEntitys).anyMatch(t -> Objects.equals(t.getString(NUMBER_FIELD), number)
				&& (Objects.equals(t.getString(PARENT_FIELD), parent)
						|| Objects.equals(t.getString(PARENT_FIELD), EXTEND)))) {
			return;
		}
		this.getModel().createNewEntryRow("entryentity");
		// The row array was read before createNewEntryRow, so its old length is the new row's
		// index. Example: three existing rows put the new row at index 3.
		this.getModel().setValue(NUMBER_FIELD, number, dataEntitys.length);
		// 拼接 一级主维度-二级属性维度
		if (StringUtils.isNotBlank(parentName)) {
			String curName = parentName + "-" + name;
			this.getModel().setValue(NAME_FIELD, curName, dataEntitys.length);
		} else {
			this.getModel().setValue(NAME_FIELD, name, dataEntitys.length);
		}
		this.getModel().setValue(PARENT_FIELD, parent, dataEntitys.length);
		this.getModel().setValue(TYPE_FIELD, columnType, dataEntitys.length);
		this.getModel().setValue(CONDITION_FIELD, condition, dataEntitys.length);
		this.getModel().setValue(SHOW_FIELD, showColumn, dataEntitys.length);
		// Only the exact texts "$Cur" and "$Curs" set the matching flag.
		if (Objects.equals("$Cur", param)) {
			this.getModel().setValue(CUR, Boolean.TRUE, dataEntitys.length);
		}
		if (Objects.equals("$Curs", param)) {
			this.getModel().setValue(CURS, Boolean.TRUE, dataEntitys.length);
		}
		// CUR and CURS are locked for non-dimension rows and for the "SourceEntity" row. A
		// disabled row also locks its condition cell, and CURS is further locked when
		// templateCanUseCursDim rejects the number.
		if (!isDim(columnType, parent) || "SourceEntity".equals(number)) {
			this.getView().setEnable(false, dataEntitys.length, new String[] { CUR, CURS });
		}
		if (!isEnable) {
			this.getView().setEnable(false, dataEntitys.length, new String[] { CUR, CURS });
			this.getView().setEnable(false, dataEntitys.length, new String[] { CONDITION_FIELD });
		}
		if (!this.templateCanUseCursDim(number)) {
			this.getView().setEnable(false, dataEntitys.length, new String[] { CURS });
		}

	}

	/**
	 * 控制是否可使用CURS
	 */
	protected boolean templateCanUseCursDim(String number) {
		// Hook that allows CURS for every row here; subclasses can restrict it by row number.
		return true;
	}

	protected void openConditionForm(Integer index, String name, String condition) {
		// Opens the modal condition editor with the current condition and row name. The action id
		// "fidm_dataset_pop_<index>" is what closedCallBack parses to find the row.
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("fidm_dataset_condition");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam(CONDITION_FIELD, condition);
		fsp.setCustomParam("name", name);
		fsp.setCloseCallBack(new CloseCallBack(this, "fidm_dataset_pop_" + index));
		this.getView().showForm(fsp);
	}

	/**
	 * 生成自定义树节点主键id规则
	 */
	protected String generateCustomTreeNodeId(String number, String source, Integer type) {
		// Joins number, source and type with "@". Example: ("name", "Account", code) gives
		// "name@Account@<code>".
		StringBuilder generateRule = new StringBuilder();
		generateRule.append(number);
		generateRule.append(SPLITSYMBOL);
		generateRule.append(source);
		generateRule.append(SPLITSYMBOL);
		generateRule.append(type);
		return generateRule.toString();
	}

	protected void paramHandler(DataSrcTypeEnum typeEnum) {
		// Metadata and CSV sources hide both columns; every other value, including null, shows
		// them.
		if (DataSrcTypeEnum.ISC_METADATA == typeEnum || DataSrcTypeEnum.CSV == typeEnum) {
			this.getView().setVisible(false, new String[] { CUR, CURS });
		} else {
			this.getView().setVisible(true, new String[] { CUR, CURS });
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!this.isCurPlugin()) {
			return;
		}
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		Object value = this.getModel().getValue(propertyName);
		switch (propertyName) {
		case SOURCE_FROM:
			this.clearEntity();
			this.clearTree();
			break;
		case CUR:
			this.paramChanged(value, true);
			break;
		case CURS:
			this.paramChanged(value, false);
			break;
		}
	}

	private void paramChanged(Object value, boolean isCur) {
		// Acts only when a flag becomes true. On the first selected row it clears the condition
		// and the other flag, so a row never carries both a condition and a flag, or both flags.
		if ((Boolean) value) {
			EntryGrid entryGrid = this.getControl("entryentity");
			int index = entryGrid.getSelectRows()[0];
			this.getModel().setValue(CONDITION_FIELD, null, index);
			if (isCur) {
				this.getModel().setValue(CURS, null, index);
			} else {
				this.getModel().setValue(CUR, null, index);
			}
		}

	}

	/**
	 * 判断是否当前插件类型
	 */
	protected boolean isCurPlugin() {
		// Maps each subclass to the source values it handles. The merge plugin covers both merge
		// and report models and both template types. An instance of any other class matches
		// nothing, so every handler here returns at once.
		String value = (String) this.getModel().getValue(SOURCE_FROM);
		if (this instanceof DatasetPopMergePlugin) {
			return DataSrcTypeEnum.MERGE_MODEL.getType().equals(value)
					|| DataSrcTypeEnum.RPT_MODEL.getType().equals(value)
					|| DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(value)
					|| DataSrcTypeEnum.CM_TEMPLATE.getType().equals(value);
		}
		if (this instanceof DatasetPopMetadataPlugin) {
			return DataSrcTypeEnum.ISC_METADATA.getType().equals(value);
		}
		if (this instanceof DatasetPopEbPlugin) {
			return DataSrcTypeEnum.EB_MODEL.getType().equals(value);
		}
		if (this instanceof DataSetPopCSVPlugin) {
			return DataSrcTypeEnum.CSV.getType().equals(value);
		}
		return false;
	}

}
