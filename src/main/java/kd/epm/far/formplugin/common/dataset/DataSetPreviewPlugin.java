/*
 * Backs a dataset preview form: when new data is created it resolves the source model type and
 * real model id into the page cache, then either builds an input page of variable and
 * dimension-member fields or evaluates the dataset at once. Dimension fields become F7 or text
 * controls in onGetControl, and beforeF7Select limits their members by model and dimension using
 * the number-to-id map that getDimMap caches, so getDimMap has to run before either can find a
 * dimension. Clicking OK gathers the entered members through getDefaultMemberParams and evaluates
 * a passed DatasetDto, a stored dataset id or an event data-joint search. It then opens a child
 * form with the serialized result. State is kept as string page-cache entries so that it survives
 * between requests.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kingdee.bos.ctrl.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.control.Area;
import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.MultiBaseEditElement;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.business.common.control.TextEditElement;
import kd.epm.far.business.common.dataset.DataJointDataSet;
import kd.epm.far.business.common.dataset.PreviewDataSet;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetVarAndDim;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DmDimMemberEntityEnum;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.business.common.helper.ElementHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.VariableTypeEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.util.CollectionUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;

import org.apache.commons.lang.RandomStringUtils;

/**
 *
 * 数据集预览
 */
public class DataSetPreviewPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {
	/**
	 * 确定
	 */
	protected final static String btn_ok = "btnok";
	/**
	 * 关闭
	 */
	private final static String btn_close = "btnclose";
	/**
	 * 取消：关闭
	 */
	private final static String btn_cancel = "btncancel";

	/************************
	 * 变量面板 和 维度面板
	 ***********************/
	private final static String VAR_PANEL = "varpanel";
	private final static String DIM_PANEL = "dimpanel";

	/**************
	 * 缓存相关
	 **************/
	/**
	 * <pre>
	 * 缓存<br/>
	 * Key:   维度编码（小写）
	 * Value: 维度ID
	 * </pre>
	 */
	private final static String DIMF7MAP = "dimf7map";
	/**
	 * 真实体系ID
	 */
	private final static String REAL_MODEL_ID = "realModelId";
	/**
	 * 模型类型：取值见DisModelTypeEnum
	 */
	private final static String MODEL_TYPE = "modelType";
	/**
	 * 数据集值
	 */
	private final static String DATASET_VALUE = "datasetValue";

	/**
	 * <pre>
	 * 缓存数据集类型
	 * 取值：
	 * 1-单值型；
	 * 2-多值型;
	 * 3-单行多列;
	 * </pre>
	 */
	private final static String DATASET_TYPE_CACHE = "datasetType";
	/**
	 * 变量列表
	 */
	private final static String VARIABLE_LIST_CACHE = "variableList";
	/**
	 * 所有维度缓存
	 */
	private final static String ALL_DIM_MAP_CACHE = "allDimMap";
	/**
	 * <pre>
	 * 维度参数控件缓存，用于预览时取维度成员
	 * Key：维度编码
	 * Value: 维度简码
	 * </pre>
	 */
	protected final static String DIMENSION_NUMBER_MAP_CACHE = "dimension_number_map_cache";

	/**
	 * The four caches below each hold a JSON list of field numbers for text-input parameters. The
	 * ISC pair is written by initISCPanel for metadata-type datasets, and the EXT pair by
	 * buldExtDimPanel for extended parameters. In each pair the first name is for single-value
	 * fields and the doubled-S name is for multi-value fields.
	 */
	protected final static String ISCCURSIGNCACHE="isccursigncache";
	protected final static String ISCCURSSIGNCACHE="isccurssigncache";
	protected final static String EXTCURSIGNCACHE="extcursigncache";
	protected final static String EXTCURSSIGNCACHE="extcurssigncache";

	/**
	 * 数据集所属章节ID
	 */
	private final static String DATASET_CHAPTERID_CACHE = "datasetChapterId";

	/**
	 * 属性值变更标志
	 */
	private final static String PROPERTY_CHANGED = "propertyChanged";

	/**
	 * 是否再次预览
	 */
	private final static String PREVIEW_AGAIN_CACHE = "preview_again";

	/**
	 * 列集合
	 */
	private final static String COLUMNS = "columns";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Only the OK button is registered here, so click reacts to that key alone.
		this.addClickListeners(btn_ok);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The model is resolved from one of three sources, in this order: a DatasetDto passed to
		// the form, a stored dataset id, or the form's own model id.
		DatasetDto dto = this.getDto();
		if (Objects.nonNull(dto)) {
			// 缓存建模方案
			DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
			this.getPageCache().put(MODEL_TYPE, modelType.getType());
			this.getPageCache().put(REAL_MODEL_ID, dto.getDataSrcId().toString());
			// Null is passed because only the metadata flag is needed here. DATASET_VALUE is
			// cached only for metadata-type sources, and showTableView later uses it as the column
			// key of a single value.
			Pair<Boolean, JSONArray> ISCInfo = this.isISCType(null);
			Boolean isISC = ISCInfo.p1;
			if (isISC) {
				this.getPageCache().put(DATASET_VALUE, dto.getValue());
			}

		} else if (Objects.nonNull(this.getFormCustomParam("dataset_id"))) {
			DynamicObject dataSet = DatasetDataReader.getDataSet((Long) this.getFormCustomParam("dataset_id"));
			// A single-valued dataset has one subset, and that subset names the model. Any other
			// dataset type falls back to the form's model id.
			if (Objects.equals(dataSet.getString("type"), DataSetTypeEnum.SINGLE_VALUED.getType())) {
				// 单值型数据集只存在1个子集，通过子集取建模方案
				DynamicObject singleDS = DatasetDataReader.getSingleDS((Long) this.getFormCustomParam("dataset_id"));
				DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(singleDS.getString("datasrctype"),singleDS.getLong("datasrcid"));
				this.getPageCache().put(MODEL_TYPE, modelType.getType());
				this.getPageCache().put(REAL_MODEL_ID, singleDS.getString("datasrcid"));
				Pair<Boolean, JSONArray> ISCInfo = isISCType(null);
				Boolean isISC = ISCInfo.p1;
				if (isISC){
					this.getPageCache().put(DATASET_VALUE,singleDS.getString("value"));
				}
			}else {
				ModelInfo fidmModel = new ModelStrategyEx(getModelId()).getModel().getModelInfo();
				this.getPageCache().put(MODEL_TYPE, fidmModel.getModelType());
				this.getPageCache().put(REAL_MODEL_ID, fidmModel.getModelId() + "");
			}
		} else {
			// 普通建模体系，按照id取建模方案
			ModelInfo fidmModel = new ModelStrategyEx(getModelId()).getModel().getModelInfo();
			this.getPageCache().put(MODEL_TYPE, fidmModel.getModelType());
			this.getPageCache().put(REAL_MODEL_ID, fidmModel.getModelId() + "");
		}
		// A data-joint search needs no parameter input, so the result is shown without building
		// panels.
		if (!isEventDataJoint()) {
			// 初始化变量和维度面板
			initPanel();
		} else {
			this.showResultImmediately();
		}

	}

	/**
	 * 取得数据集实体对象
	 */
	protected DatasetDto getDto() {
		// The object is rebuilt from the JSON parameter on every call. Edits made to a returned
		// instance, such as the expression rewrite in buildDimParams, are therefore not seen by
		// later calls.
		Object datasetDto = this.getFormCustomParam("datasetDto");
		if (Objects.nonNull(datasetDto)) {
			return SerializationUtils.fromJsonString(datasetDto.toString(), DatasetDto.class);
		} else {
			return null;
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// getVariableList returns null for data-joint and DatasetDto previews, so defaults are
		// applied only to stored datasets that have variables.
		List<Map<String, Object>> varList = getVariableList();
		if (varList != null && !varList.isEmpty()) {
			for (Map<String, Object> varMap : varList) {
				// 设置变量默认值
				this.getModel().setValue(varMap.get("number").toString(), varMap.get("defaultvalue").toString());
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		bcmProChange(e);
		// The empty value only marks that a field changed. btnOkDoOperation removes the mark after
		// each OK click.
		this.getPageCache().put(PROPERTY_CHANGED, "");
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Elements come from the Page stored by updataDynView. They are looked up by the control
		// key, and keys that are not on that page are left to the framework.
		if (this.getPage(this.getView()) != null) {
			Element element = this.getPage(this.getView()).findElementBySign(e.getKey());
			if (element == null) {
				return;
			}
			// Text elements get a plain TextEdit bound to this model and view, with this plugin as
			// the click listener.
			if (element != null && TextEditElement.class.isAssignableFrom(element.getClass())) { //文本
				TextEdit edit = new TextEdit();
				edit.setKey(e.getKey());
				edit.setModel(this.getModel());
				edit.setView(this.getView());
				edit.addClickListener(this);
				e.setControl(edit);
			} else { // F7
				// Any other element is taken as a dimension F7. Its key must be a lower-case
				// dimension number found in the map that getDimMap cached. Without that map, or
				// without a cached model type, no control is supplied.
				Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(
							this.getPageCache().get(DIMF7MAP));
				if (f7DimMap == null || f7DimMap.isEmpty()) {
					return;
				}

				Long dimId = f7DimMap.get(e.getKey());
				String modelType = this.getPageCache().get(MODEL_TYPE);
				if (dimId == null || modelType == null) {
					return;
				}

                //EB数据集
                String ebDatset = "";
                DatasetDto dto = this.getDto();
				Long modelId = LongUtil.toLong(this.getPageCache().get(REAL_MODEL_ID));
				ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, modelType);
				boolean isEb = DisModelTypeEnum.EB.getType().equals(modelType);
                if (Objects.nonNull(dto)) {
                    ebDatset = dto.getEbDataset();
                } else {
                    long datasetId = this.getDatasetId();
                    DynamicObject dataSet = DatasetDataReader.getDataSet(datasetId);
                    if (!Objects.equals(DataSetTypeEnum.MULTIPLE_VALUED.getType(), dataSet.getString("type"))) {
                        DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
                        ebDatset = singleDS.getString("ebdataset");
                    } else {
                        // eb多值型使用默认数据集
                        ebDatset = isEb ? "default" : null;
                    }
                }
				//取关联维度
                DimensionInfo dimensionInfo = DimensionUtils.getDimById(modelStrategyEx.getDim().getDimList(), dimId);
                // A single-member F7 is set first. The element-type checks below replace it with a
                // multi-member or single-member F7.
                BasedataEdit f7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(this.getView(), this,
                        dimensionInfo, e.getKey(), null, false, ebDatset);
                e.setControl(f7);

                if (element instanceof MultiBaseEditElement) {
                    // The current field value is reused as the preselected set, and an empty
                    // collection is used when nothing is chosen yet.
                    DynamicObjectCollection selected = Objects.isNull(this.getModel().getValue(e.getKey()))
                            ? new DynamicObjectCollection()
                            : (DynamicObjectCollection)this.getModel().getValue(e.getKey());
                    MulBasedataEdit mulF7 = modelStrategyEx.getDimensionF7().openComMutilF7(this.getView(),
                            selected, dimensionInfo, ebDatset, this, e.getKey(), null, false);
                    e.setControl(mulF7);
                } else if (element instanceof BaseEditElement) {
                    BasedataEdit singleMemberF7 = modelStrategyEx.getDimensionF7().createSingleMemberF7(this.getView(),
                            this, dimensionInfo, e.getKey(), null, false, ebDatset);
                    e.setControl(singleMemberF7);
                }
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		// The source of the event is the F7 itself, and its key is the dimension number used to
		// look up the id.
		String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(
					this.getPageCache().get(DIMF7MAP));
		if (f7DimMap == null || f7DimMap.isEmpty()) {
			return;
		}

		Long dimId = f7DimMap.get(dimKey);
		String realModelId = this.getPageCache().get(REAL_MODEL_ID);
		if (dimId == null || realModelId == null) {
			return;
		}
		Long modelId = LongUtil.toLong(realModelId);
		// The same model-and-dimension filter is set as the F7's custom filter and is also the
		// first entry of the filter list.
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("dimension", "=", dimId);
		((IF7Operator) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);

		List<QFilter> filterList = new ArrayList<>(1);
		filterList.add(qFilter);
		// For the year and period dimensions, the listed special member numbers are added as an
		// exclusion filter, so they never appear in the F7.
		if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
            // 排除特殊年份
			filterList.add(new QFilter("number", "not in",
					Arrays.asList("LastYear", "CurrentYear", "Year", "AllYear")));
		} else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
            // 排除特殊期间
			filterList.add(new QFilter("number", "not in",
					Arrays.asList("LastPeriod", "CurrentPeriod")));
		}
		beforeF7SelectEvent.setCustomQFilters(filterList);

	}

	// -----------------------按钮事件---------------------------//
	@Override
	public void click(EventObject evt) {
		// Only the OK key triggers any work; other clicks do nothing here.
		String key = ((Control) evt.getSource()).getKey();
		if (btn_ok.equals(key)) {
            this.btnOkDoOperation();
		}
	}

	/**
	 * 确定操作
	 */
	protected void btnOkDoOperation() {
		// Only previews of stored datasets check their expression before evaluation. Any exception
		// from showDatasetResults is logged and not rethrown, so the preview-again flag is set
		// only when display succeeds.
		DatasetDto dto = this.getDto();
        if (Objects.isNull(dto)){
            DatasetExpressionHelper.checkExpression(getModelId(),this.getDatasetId());
        }
		try {
			showDatasetResults();
			// 再次预览标志
			this.getPageCache().put(PREVIEW_AGAIN_CACHE, "");
		} catch (Exception exception) {
			log.error(exception);
		} finally {
            // The change mark is cleared whether or not the preview succeeded.
            this.getPageCache().remove(PROPERTY_CHANGED);
		}
        // When no dimension member fields were built, the cancel button is shown.
        if (this.getPageCache().get(DIMENSION_NUMBER_MAP_CACHE) == null) {
            this.getView().setVisible(true, btn_cancel);
        }
	}

	/**
	 * Each comma-separated dimension.member part is replaced by dimension.{m1;m2} when params
	 * holds members for that dimension. For example, "ENT.E01,ACC.A1" with {ENT:[E02,E03]} becomes
	 * "ENT.{E02;E03},ACC.A1". The member order follows the set's iteration order. The dimension
	 * part is upper-cased before lookup, so only upper-case keys match.
	 */
	private void buildDimParams(DatasetDto dto, Map<String, Set<String>> params) {
		String expression = dto.getExpression();
		if (StringUtils.isBlank(expression)) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		String[] split = expression.split(",");
		for (String s : split) {
			String[] dimAndMember = s.split("\\.");
			Set<String> value = params.get(dimAndMember[0].toUpperCase(Locale.ENGLISH));
			if (CollectionUtil.isEmpty(value)) {
				sb.append(s).append(",");
			} else {
				String members = Joiner.on(";").join(value);
				sb.append(dimAndMember[0]).append(".{").append(members).append("}").append(",");
			}
		}
		// The trailing comma is cut, and the temporary expression is set to the same text.
		dto.setExpression(sb.substring(0, sb.length() - 1));
		dto.setTempExpression(dto.getExpression());
	}

	/**
	 * 显示结果
	 */
	protected void showDatasetResults() {
		Object result = null;
		DatasetDto dto = this.getDto();
		try {
			if (isEventDataJoint()) {
				// The three sources are tried in this order: data-joint search, an in-memory
				// DatasetDto with member parameters merged into its expression, then a stored
				// dataset evaluated with the current member parameters.
				result = new DataJointDataSet(getDatasetId(), getEventDataJointParam()).getResult();
			} else if (Objects.nonNull(dto)) {
				buildDimParams(dto, getDefaultMemberParams());
				result = DatasetUtil.getResult(dto);
			} else {
				result = new PreviewDataSet(this.getDatasetId(), this.getDefaultMemberParams(), true).getResult();
			}
		} catch (Exception e) {
			this.getView().showTipNotification(e.getMessage());
			return;
		}

		if (result == null) {
			this.getView().showTipNotification(ResManager.loadKDString("查询不到结果。", "DataSetPreviewPlugin_6",
					"epm-far-formplugin"));
			return;
		}
		if (result instanceof RuntimeException) {
			throw new KDBizException(((RuntimeException) result).getMessage());
		}
		if (result instanceof Exception) {
			throw new KDBizException(((Exception) result).getMessage());
		}

		try {
			showTableView(result);
			return;
		} catch (Exception exception) {
			log.error(exception);
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("查询出错，请联系管理员。", "DataSetPreviewPlugin_12", "epm-far-formplugin")));
		}

	}

	/**
	 * Opens the child preview form inside the "previewtable" container, with a page id recorded in
	 * the page pool. The dataset type picks how the result is packed: "1" wraps one value into a
	 * one-row list, "2" passes the result as is, and "3" needs a Map whose columns are put in
	 * stored order.
	 */
	protected void showTableView(Object result) {
		DatasetDto dto = this.getDto();
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.InContainer);
		fsp.getOpenStyle().setTargetKey("previewtable");
		String formId = this.getFormId();
		fsp.setFormId(formId);
		fsp.setPageId(this.getPageIdAndCache(this.getPageCache(), formId));
		fsp.setParentPageId(this.getView().getPageId());
		fsp.setCustomParam("dmmodelid", this.getModelId() + "");
		String type;
		if (Objects.isNull(dto)) {
			type = this.getDatasetType();
			fsp.setCustomParam("type", type);
			fsp.setCustomParam("datasetId", this.getDatasetId());
		} else {
			type = dto.getType();
			fsp.setCustomParam("datasetDto", toByteSerialized(dto));
		}
		// The custom parameters are already set at this point, but for a null or exception result
		// the form is not opened.
		if (result instanceof Exception || Objects.isNull(result)) {
			return;
		}

		if ("1".equals(type)) {
			List<Map<String, Object>> dataList = new ArrayList<>(1);
			Map<String, Object> ele = new HashMap<>(2);

			// 拼接返回结果
			if (ObjectUtil.equals(DisModelTypeEnum.METADATA.getType(), this.getPageCache().get(MODEL_TYPE)) || ObjectUtil.equals(DisModelTypeEnum.BCM_ISC_METADATA.getType(), this.getPageCache().get(MODEL_TYPE))) {
				ele.put(this.getPageCache().get(DATASET_VALUE), result.toString());
				fsp.setCustomParam(DATASET_VALUE, this.getPageCache().get(DATASET_VALUE));
				fsp.setCustomParam(MODEL_TYPE, this.getPageCache().get(MODEL_TYPE));
			}else if(ObjectUtil.equals(DisModelTypeEnum.CSV.getType(), this.getPageCache().get(MODEL_TYPE))){
				ele.put(this.getPageCache().get(DATASET_VALUE), result.toString());
				fsp.setCustomParam(DATASET_VALUE, this.getPageCache().get(DATASET_VALUE));
				fsp.setCustomParam(MODEL_TYPE, this.getPageCache().get(MODEL_TYPE));
			}else {
				ele.put("FMONEY", result.toString());
			}
			dataList.add(ele);
			fsp.setCustomParam("result", toByteSerialized(dataList));
		} else if ("2".equals(type)) {
			fsp.setCustomParam("result", toByteSerialized(result));
		} else if ("3".equals(type)) {
			// A type "3" result that is not a Map leaves the form unopened.
			if (!(result instanceof Map)) {
				return;
			}
			Map<String, Object> resultMap = (Map<String, Object>) result;
			List<Map<String, Object>> dataList = new ArrayList<>(4);
			dataList.add(sortByOriginalOrder(resultMap));
			fsp.setCustomParam("result", toByteSerialized(dataList));
		}
		this.getView().showForm(fsp);
	}

	/**
	 * 获取不同数据集类型结果显示页面To数据联查类型
	 *
	 * <pre>
	 * 1、普通数据集类型对应1个多行列表
	 * 2、具备数据联查功能的对应一个树形列表
	 * </pre>
	 */
	protected String getFormId() {
		String defaultFormId = "fidm_preview_multi_line";
		if (!isEventDataJoint()) {
			return defaultFormId;
		}

		long datasetId = this.getDatasetId();
		DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
		String datasrctype = singleDS.getString("datasrctype");
		if (DataSrcTypeEnum.getJoinPageTypeSet().contains(datasrctype)) {
			return "fidm_join_search";
		} else {
			return defaultFormId;
		}
	}

	/**
	 * <pre>
	 * 获取维度-成员列表字典
	 *
	 * Key:     维度简码
	 * Value:   多个成员编码组成的Set集合
	 * </pre>
	 */
	protected Map<String, Set<String>> getDefaultMemberParams() {
		Map<String, Set<String>> contextParams = new HashMap<>(16);
		//取元数据缓存
		String iscCurCache = this.getPageCache().get(ISCCURSIGNCACHE);
		String iscCursCache = this.getPageCache().get(ISCCURSSIGNCACHE);
		if (Objects.nonNull(iscCurCache) || Objects.nonNull(iscCursCache)) {
			this.setMetadataParam(contextParams, iscCurCache, iscCursCache);
		} else {
			String iscExtCurCache = this.getPageCache().get(EXTCURSIGNCACHE);
			String iscExtCursCache = this.getPageCache().get(EXTCURSSIGNCACHE);
			setMetadataParam(contextParams, iscExtCurCache, iscExtCursCache);
			//维度
			String s = this.getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
			if (s == null) {
				return contextParams;
			}
			Map<String, String> dimensionNumberMap = (Map<String, String>) deSerializedBytes(s);
			if (dimensionNumberMap == null || dimensionNumberMap.isEmpty()) {
				return contextParams;
			}
			for (Map.Entry<String, String> dimensionNumberEntry : dimensionNumberMap.entrySet()) {
				String dimNumber = dimensionNumberEntry.getKey();
				String displayName = dimensionNumberEntry.getValue();
				// A missing selection stops the preview with a message naming the field's short
				// number.
				Object dyn = this.getModel().getValue(dimNumber);
				if (dyn == null) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("请选择维度变量“%s”的值。",
											"DataSetPreviewPlugin_13","epm-far-formplugin"),
									displayName));
				}
				// A single F7 yields its member number. A multi F7 yields the number of each row's
				// fbasedataid member, and an empty collection is rejected like a missing value.
				if (dyn instanceof DynamicObject) {
					String memberValue = (((DynamicObject) dyn).getString("number"));
					contextParams.put(displayName, Sets.newHashSet(memberValue));
				} else if (dyn instanceof DynamicObjectCollection) {
					if (((DynamicObjectCollection) dyn).size() == 0) {
						throw new KDBizException(
								String.format(ResManager.loadKDString("请选择维度变量“%s”的值。",
												"DataSetPreviewPlugin_13","epm-far-formplugin"),
										displayName));
					}
					Set<String> curs = Sets.newHashSetWithExpectedSize(((DynamicObjectCollection) dyn).size());
					for (DynamicObject dy : (DynamicObjectCollection) dyn) {
						DynamicObject memberInfo = dy.getDynamicObject("fbasedataid");
						String memberValue = memberInfo.getString("number");
						curs.add(memberValue);
					}
					contextParams.put(displayName, curs);
				}
			}
			this.setExtDimParam(contextParams);
		}
		return contextParams;
	}

	/**
	 * Single-value fields add a one-element set only when the text is non-empty. Multi-value
	 * fields split the text on commas without trimming, so "A, B" gives {"A", " B"}. An empty
	 * multi-value field still puts an empty set, so its key is always present.
	 */
	private void setMetadataParam(Map<String, Set<String>> contextParams, String iscCurCache, String iscCursCache) {
		if (Objects.nonNull(iscCurCache)) {
			List<String> curList = (List<String>) SerializationUtils.fromJsonString(iscCurCache, List.class);
			for (String cur : curList) {
				Set<String> set = Sets.newHashSetWithExpectedSize(1);
				String curValue = (String) this.getModel().getValue(cur);
				if (kd.bos.util.StringUtils.isNotEmpty(curValue)) {
					set.add(curValue);
					contextParams.put(cur, set);
				}
			}
		}
		if (Objects.nonNull(iscCursCache)) {
			List<String> cursList = (List<String>) SerializationUtils.fromJsonString(iscCursCache, List.class);
			for (String curs : cursList) {
				Set<String> set = Sets.newHashSetWithExpectedSize(1);
				String cursValue = (String) this.getModel().getValue(curs);
				if (kd.bos.util.StringUtils.isNotEmpty(cursValue)) {
                    if (cursValue.contains(",")) {
                        String[] cursValArr = cursValue.split(",");
                        set = Arrays.stream(cursValArr).collect(Collectors.toSet());
                    } else {
                        set.add(cursValue);
                    }
                    contextParams.put(curs, set);
                } else {
                    contextParams.put(curs, new HashSet<>());
                }
			}
		}
	}

	/**
	 * Reuses the metadata reader on the extended-parameter caches that buldExtDimPanel writes.
	 */
	private void setExtDimParam(Map<String, Set<String>> contextParams) {
		setMetadataParam(contextParams, this.getPageCache().get(EXTCURSIGNCACHE), this.getPageCache().get(EXTCURSSIGNCACHE));
	}

	/**
	 * 初始化变量面板
	 */
	private void initPanel() {
		// isISCType reassigns its own parameter, so the parsed columns are seen only through the
		// returned pair. For non-metadata datasets the pair returns this empty array.
		JSONArray columns = new JSONArray();
		Pair<Boolean, JSONArray> ISCInfo = isISCType(columns);
		Boolean isISC = ISCInfo.p1;
		columns = ISCInfo.p2;
		Area varPanel = new Area(VAR_PANEL); //构建变量面板区域的控件集合
		Area dimPanel = new Area(DIM_PANEL);
		DatasetDto dto = this.getDto();
		// 获取变量和参数
		DatasetVarAndDim result = this.getVarAndDim(dto,isISC);
		List<Map<String, Object>> variableList = result.getVariableList(); //变量
		List<String> curShortNumberList = result.getCurShortNumberList(); //单选维度参数
		List<String> cursShortNumberList = result.getCursShortNumberList(); //多选维度参数
		if (isISC) {//元数据类数据集
			this.initISCPanel(columns, variableList, curShortNumberList, cursShortNumberList, dimPanel, varPanel);
		} else {
			// 构建变量面板
			this.buildVarPanel(varPanel, variableList);
			// 构建维度成员参数面板
            buildDimPanel(dimPanel, curShortNumberList, true);
            buildDimPanel(dimPanel, cursShortNumberList, false);
			buldExtDimPanel(dimPanel);
			this.updataDynView(variableList, varPanel, dimPanel);
		}
	}


	/**
	 * Applies only to stored datasets. Each extended parameter becomes a text field labeled with
	 * its short number, and the numbers are cached as JSON lists so that getDefaultMemberParams
	 * and isShowPanel can find them. A list is cached only when it is non-empty.
	 */
	private void buldExtDimPanel(Area dimPanel){
		if(Objects.nonNull(this.getFormCustomParam("dataset_id"))){
			DatasetVarAndDim extendResult =this.getExtendDataSetVarAndParam();
			List<String> extCurNumberList = extendResult.getCurShortNumberList(); //单选参数
			List<String> extCursNumberList = extendResult.getCursShortNumberList(); //多选参数
			if(extCurNumberList.size()>0 || extCursNumberList.size()>0){
				List<String> extCurCacheList = Lists.newArrayListWithExpectedSize(extCurNumberList.size());
				for (String shortNumber : extCurNumberList) {
					TextEditElement textEditElement = ElementHelper.createTextEditElement(shortNumber, shortNumber);
					dimPanel.addElement(textEditElement);
					extCurCacheList.add(shortNumber);
				}
				List<String> extCursCacheList = Lists.newArrayListWithExpectedSize(extCursNumberList.size());
				for (String shortNumber : extCursNumberList) {
					TextEditElement textEditElement = ElementHelper.createTextEditElement(shortNumber, shortNumber);
					dimPanel.addElement(textEditElement);
					extCursCacheList.add(shortNumber);
				}
				if(extCurCacheList.size()>0){
					this.getPageCache().put(EXTCURSIGNCACHE, SerializationUtils.toJsonString(extCurCacheList));
				}
				if(extCursCacheList.size()>0){
					this.getPageCache().put(EXTCURSSIGNCACHE, SerializationUtils.toJsonString(extCursCacheList));
				}
			}
		}
	}

	/**
	 * Reports whether the source is SQL metadata, voucher, ERP metadata or CSV, and for those
	 * sources returns the "columns" array parsed from the data JSON. For a stored dataset, only
	 * the type codes matched against the TEXT and NUMBER variable types are checked, and the
	 * source type is read from the dataset's single subset.
	 */
	private Pair<Boolean, JSONArray> isISCType(JSONArray columns){
		//判断数据源是否为元数据、财务凭证或csv
		Boolean isISC = Boolean.FALSE;
		if (Objects.nonNull(this.getFormCustomParam("dataset_id"))) {
			DynamicObject dataset = DatasetDataReader.getDataSet(getDatasetId(),false);
			if(Objects.nonNull(dataset)){
				String type = dataset.getString("type"); //数据集类型
				if(VariableTypeEnum.TEXT.getStringCode().equals(type) || VariableTypeEnum.NUMBER.getStringCode().equals(type)){//只处理单值型
					DynamicObject datasetSingle = DatasetDataReader.getSingleDS(getDatasetId(), false);
					String dataSetSrcType = datasetSingle.getString("datasrctype"); // 取子集中datasrctype字段
					if(DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSetSrcType) //sql元数据
							|| DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dataSetSrcType) //财务凭证
							|| DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dataSetSrcType) // erp元数据
							|| DataSrcTypeEnum.CSV.getType().equals(dataSetSrcType)//csv元数据
							){
						String data = datasetSingle.getString("data");
						JSONObject jsonObject = JSON.parseObject(data);
						columns = jsonObject.getJSONArray(DataSetPreviewPlugin.COLUMNS);
						isISC = Boolean.TRUE;
					}
				}
			}
		}else{
			DatasetDto dto = this.getDto();
			if(Objects.nonNull(dto)){
				String dataSrcType = dto.getDataSrcType(); //数据源类型
				if(DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSrcType) //sql元数据
						|| DataSrcTypeEnum.EPM_VOUCHER.getType().equals(dataSrcType) //财务凭证
						|| DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dataSrcType) // erp元数据
						|| DataSrcTypeEnum.CSV.getType().equals(dataSrcType)//csv元数据
						){
					JSONObject jsonObject = JSON.parseObject(dto.getData());
					columns = jsonObject.getJSONArray(DataSetPreviewPlugin.COLUMNS);
					isISC = Boolean.TRUE;
				}
			}
		}
		return new Pair<>(isISC, columns);
	}

	/**
	 * A DatasetDto is read directly. Stored datasets use the chapter-scoped lookup, with extra
	 * arguments when the source is metadata.
	 */
	private DatasetVarAndDim getVarAndDim(DatasetDto dto, Boolean isISC){
		DatasetVarAndDim result;
		if (Objects.nonNull(dto)) {
			result = DatasetServiceHelper.getDimVars(dto);
		} else if (isISC){
			result  = DatasetServiceHelper.getVarAndDimVar(this.getModelId(), this.getDatasetId(), this.getChapterId(),true, true, 0L);
		}else {
			result = DatasetServiceHelper.getVarAndDimVar(this.getModelId(), this.getDatasetId(), this.getChapterId(),true);
		}
		return result;
	}

	private DatasetVarAndDim getExtendDataSetVarAndParam(){
		DatasetVarAndDim result =  DatasetServiceHelper.getExtendVarAndParam(this.getModelId(), this.getDatasetId(), this.getChapterId(),true);
		return result;
	}

	/**
	 * Only columns that are also parameters get a text field, labeled with the column name. When
	 * there are no variables and no parameters, the ISC caches are removed before showing the
	 * result. This matters because getDefaultMemberParams chooses its branch by whether those
	 * caches exist.
	 */
	private void initISCPanel(JSONArray columns, List<Map<String, Object>> variableList, List<String> curShortNumberList, List<String> cursShortNumberList, Area dimPanel, Area varPanel) {
		if (columns.size() > 0) {//构建维度面板
			columns.forEach(column -> {
				String number = ((JSONObject) column).getString("number");//字段
				String name = ((JSONObject) column).getString("name");//描述
				if (curShortNumberList.contains(number) || //参数中包含该字段
						cursShortNumberList.contains(number)) {
					TextEditElement textEditElement = ElementHelper.createTextEditElement(name, number);
					dimPanel.addElement(textEditElement);
				}
			});
		}
		//参数||变量面板
		for (Map<String, Object> dataMap : variableList) {
			TextEditElement textEditElement = createTextEditElement(dataMap.get("name").toString(), dataMap.get("number").toString());
			varPanel.addElement(textEditElement);
		}
		if (variableList.size() <= 0 && curShortNumberList.size()<=0 && cursShortNumberList.size()<=0) {
            this.getPageCache().remove(ISCCURSIGNCACHE);
            this.getPageCache().remove(ISCCURSSIGNCACHE);
			//如果需要弹窗的字段和参数都为0，默认会弹一个空白的弹窗，则不弹窗,直接展示结果
			this.showResultImmediately();
		}else{
			if(curShortNumberList.size()>0){
				this.getPageCache().put(ISCCURSIGNCACHE, SerializationUtils.toJsonString(curShortNumberList));
			}
			if(cursShortNumberList.size()>0){
				this.getPageCache().put(ISCCURSSIGNCACHE, SerializationUtils.toJsonString(cursShortNumberList));
			}
			this.updataDynView(variableList, varPanel, dimPanel);
		}
	}

	/**
	 * The variable list is cached only when non-empty. isShowPanel then decides from the caches
	 * filled earlier whether to show the input page or evaluate immediately.
	 */
	private void updataDynView(List<Map<String, Object>> variableList, Area varPanel, Area dimPanel) {
		//列表放入缓存
		if (variableList.size() > 0) {
			this.getPageCache().put(VARIABLE_LIST_CACHE, toByteSerialized(variableList));
		}
		if (this.isShowPanel()) {
			if (Objects.nonNull(varPanel) || Objects.nonNull(dimPanel)) {
				//放入预置的页面中
				Page page = new Page();
				if (varPanel != null) {
					page.addArea(varPanel);
				}
				if (dimPanel != null) {
					page.addArea(dimPanel);
				}
				// The page is stored before it is rendered, so that onGetControl can later find
				// each element by its sign.
				setPage(this.getView(), page);
				//page转换为页面元素
				page.updatePage(this.getView());
				this.getView().setVisible(true, btn_ok, btn_cancel); //显示确定、取消按钮
				this.getView().setVisible(false, btn_close); //隐藏关闭按钮
			}
		} else {
			this.showResultImmediately();
		}
	}

	/**
	 * Every variable becomes a locked text field labeled with its name and keyed by its number.
	 */
	private void buildVarPanel(Area varPanel, List<Map<String, Object>> variableList) {
		if (variableList == null || variableList.isEmpty()) {
			return;
		}
		for (Map<String, Object> dataMap : variableList) {
			TextEditElement textEditElement = createTextEditElement(dataMap.get("name").toString(), dataMap.get("number").toString());
			varPanel.addElement(textEditElement);
		}
	}

    /**
     * 创建元素，基础资料控件
     * @param dimPanel 元素集合
     * @param shortNumberList 控件key
     * @param isCur 是否单值
     */
    private void buildDimPanel(Area dimPanel, List<String> shortNumberList, boolean isCur) {
        //来源页面标识
        String viewFrom = (String) this.getView().getFormShowParameter().getCustomParam("viewfrom");
        // An empty string selects the overload without viewFrom; null or any other value is passed
        // on. The dimension map read here also caches the F7 id map that onGetControl and
        // beforeF7Select need.
        if (shortNumberList==null || shortNumberList.isEmpty()){
            return;
        }
        //所有维度，key=简码
        Map<String, Map<String, String>> allDimMap = this.getDimMap();
        if (allDimMap == null){
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。",
					"DataSetPreviewPlugin_3","epm-far-formplugin"));
        }
        for (String shortNumber : shortNumberList) {
            Element element = null;
            if ("".equals(viewFrom)) {
                element = ElementHelper.addBaseEditElement(dimPanel, shortNumber, isCur,
                        allDimMap, this.getPageCache(), DIMENSION_NUMBER_MAP_CACHE);
            } else {
                element = ElementHelper.addBaseEditElement(dimPanel, shortNumber, isCur,
                        allDimMap, this.getPageCache(), DIMENSION_NUMBER_MAP_CACHE, viewFrom);
            }
            if (element != null) {
                ElementHelper.buildF7StyleWithInput(element, false);
            }
        }
    }

	/**
	 * Sets edit style 1 and locks the field in the new, edit and view states.
	 */
	private TextEditElement createTextEditElement(String name, String sign) {
		TextEditElement ele = ElementHelper.createTextEditElement(name, sign);
		ele.setEditStyle(1);
		ele.setLock("new,edit,view");
		return ele;
	}

	@Override
	public long getModelId() {
		// The page cache is preferred over the form parameter, and a blank value in both throws.
		String modelId = this.getPageCache().get("dmmodelid");
		if (StringUtils.isEmpty(modelId)) {
			modelId = (String) this.getFormCustomParam("dmmodelid");
		}
		if (StringUtils.isEmpty(modelId)) {
			throw new KDBizException(ResManager.loadKDString("“体系”不能为空。",
					"DatasetSingleNewPlugin_14","epm-far-formplugin"));
		}
		return Long.parseLong(modelId);
	}

	private long getDatasetId() {
		Long datasetId = (Long) this.getFormCustomParam("dataset_id");
		// Both null and 0 are rejected, so callers always get a positive-looking id or an
		// exception.
		if (datasetId == null || datasetId == 0L) {
			throw new KDBizException(ResManager.loadKDString("“数据集ID”不能为空。",
					"DataSetPreviewPlugin_0","epm-far-formplugin"));
		}
		return datasetId;
	}

	private String getDatasetType() {
		// Cache first. getDataset fills this cache on a miss, and the value is written again here.
		String type = this.getPageCache().get(DATASET_TYPE_CACHE);
		if (type != null) {
			return type;
		}

		DynamicObject dataset = this.getDataset();
		type = dataset.getString("type");
		this.getPageCache().put(DATASET_TYPE_CACHE, type);
		return type;
	}

	private long getChapterId() {
		// Cache first, otherwise read from the dataset record, which caches both type and chapter.
		String chapterId = this.getPageCache().get(DATASET_CHAPTERID_CACHE);
		if (chapterId != null) {
			return Long.parseLong(chapterId);
		}

		DynamicObject dataset = this.getDataset();
		chapterId = dataset.getString("chapterid");
		this.getPageCache().put(DATASET_CHAPTERID_CACHE, chapterId);
		return Long.parseLong(chapterId);
	}

	private DynamicObject getDataset() {
		// Besides returning the record, this fills the type and chapter caches as a side effect. A
		// missing record throws with the id in the message.
		long datasetId = this.getDatasetId();
		DynamicObject dataset = DatasetDataReader.getDataSet(datasetId);
		if (dataset == null) {
			throw new KDBizException(String
					.format(ResManager.loadKDString("查询不到数据集“%s”。",
							"DataSetPreviewPlugin_1","epm-far-formplugin"),
							datasetId));
		}

		// 数据集类型、章节缓存
		this.getPageCache().put(DATASET_TYPE_CACHE, dataset.getString("type"));
		this.getPageCache().put(DATASET_CHAPTERID_CACHE, dataset.getLong("chapterid") + "");

		return dataset;
	}

	private List<Map<String, Object>> getVariableList() {
		//数据联查不处理变量 自由数据集自由编辑页面预览不处理变量
		if (isEventDataJoint() || Objects.nonNull(this.getDto())) {
			return null;
		}
		String s = this.getPageCache().get(VARIABLE_LIST_CACHE);
		if (s != null) {
			return (List<Map<String, Object>>) deSerializedBytes(s);
		}
		List<Map<String, Object>> variableList = DatasetServiceHelper.getDatasetVariableList(this.getDatasetId());
		if (variableList != null && !variableList.isEmpty()) {
			this.getPageCache().put(VARIABLE_LIST_CACHE, toByteSerialized(variableList));
			return variableList;
		}
		return null;
	}

	private Map<String, Map<String, String>> getDimMap() {
        // The query reads every dimension of the real model in dseq order. Short numbers are
        // upper-cased to key allDimMap, and numbers are lower-cased to key the F7 id map. For
        // example, a row with shortnumber "ent", number "Entity" and id "100" yields key "ENT" and
        // F7 entry "entity"→100. Only the F7 map is cached here.
        String s = this.getPageCache().get(ALL_DIM_MAP_CACHE);
        if (s != null) {
            return (Map<String, Map<String, String>>) deSerializedBytes(s);
        }

        String modelType = this.getPageCache().get(MODEL_TYPE);
        Long modelId = LongUtil.toLong(this.getPageCache().get(REAL_MODEL_ID));
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, modelType);
        String dimEntity = modelStrategyEx.getDim().getDimEntity();

        String selectProperties = "id,shortnumber,number,name,membermodel,issysdimension";
        DynamicObjectCollection dyns = QueryServiceHelper.query(dimEntity, selectProperties,
                new QFilter("model", "=", modelId).toArray(), "dseq");

        Map<String, Map<String, String>> allDimMap = new HashMap<>(32);
        Map<String, Long> dimF7Map = new HashMap<>(32);
        for (DynamicObject dyn : dyns) {
            String dimensionId = dyn.getString("id");
            String shortNumber = dyn.getString("shortnumber").toUpperCase(Locale.ENGLISH);
            String dimNumber = dyn.getString("number").toLowerCase(Locale.ENGLISH);
            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put("id", dimensionId);
            dimMap.put("name", dyn.getString("name"));
            dimMap.put("shortnumber", shortNumber);
            dimMap.put("number", dimNumber);
            dimMap.put("membermodel", DmDimMemberEntityEnum.getNewEntityNum(dyn.getString("membermodel")));
            allDimMap.put(shortNumber, dimMap);
            dimF7Map.put(dimNumber, Long.parseLong(dimensionId));
        }
        this.getPageCache().put(DIMF7MAP, toByteSerialized(dimF7Map));

        return allDimMap;
    }

    /**
	 * <pre>
	 * 预览单行多列结果，需要根据字段顺序排序
	 *
	 * 要求：
	 * 1、查询到的结果为Map，且不能是LinkedHashMap
	 * 2、若结果为null或LinkedHashMap，则直接返回
	 * 3、按照数据集指标的顺序获取
	 * </pre>
	 */
	protected Map<String, Object> sortByOriginalOrder(Map<String, Object> map) {
		if (map == null || map instanceof LinkedHashMap) {
			return map;
		}
		if (!"3".equals(this.getDatasetType())) {
			return map;
		}

		// 按照数据集指标的顺序处理
		QFilter qFilter = new QFilter("dataset", "=", this.getDatasetId());
		DynamicObjectCollection dyns = QueryServiceHelper.query("fidm_dataset_multivalue", "number",
				qFilter.toArray(), "desq");
		if (dyns == null || dyns.isEmpty()) {
			return map;
		}

		List<String> originalOrderNumberList = dyns.stream()
				.map(e -> e.getString("number"))
				.collect(Collectors.toList());
		Map<String, Object> linkedHashMap = new LinkedHashMap<>(map.size());
		for (String number : originalOrderNumberList) {
			if (!map.containsKey(number)) {
				continue;
			}
			linkedHashMap.put(number, map.get(number));
		}
		return linkedHashMap;
	}

	/**
	 * 关联pageId与formId，用于处理页面关闭缓存
	 */
	protected String getPageIdAndCache(IPageCache pageCache, String formId) {
		String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
		String cache = pageCache.get("pagePool");
		Map<String, String> map = new HashMap<>();
		if (cache != null) {
			map = (Map<String, String>) SerializationUtils.fromJsonString(cache, Map.class);
		}
		map.put(pageId, formId);
		pageCache.put("pagePool", SerializationUtils.toJsonString(map));

		return pageId;
	}

	/**
	 * 是否显示变量参数编辑面板
	 *
	 * <pre>
	 * 当需要编辑维度成员参数或传变量时为真
	 * </pre>
	 */
	private boolean isShowPanel() {
		String dimension = this.getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
		String variable = this.getPageCache().get(VARIABLE_LIST_CACHE);
		String iscCurCache = this.getPageCache().get(ISCCURSIGNCACHE);
		String iscCursCache = this.getPageCache().get(ISCCURSSIGNCACHE);
		String iscExtCurCache = this.getPageCache().get(EXTCURSIGNCACHE);
		String iscExtCursCache = this.getPageCache().get(EXTCURSSIGNCACHE);

		return dimension != null ||
				variable != null ||
				iscCurCache != null ||
				iscCursCache != null ||
				iscExtCurCache != null ||
				iscExtCursCache != null;
	}

	/**
	 * 事件数据联查类型
	 */
	private boolean isEventDataJoint() {
		// The presence of the data-joint parameter alone marks this mode; its value is read by
		// getEventDataJointParam.
		return Objects.nonNull(this.getFormCustomParam("EVENT_DATA_JOINT_SEARCH"));
	}

	/**
	 * 数据联查参数
	 */
	private JSONObject getEventDataJointParam() {
		return (JSONObject) this.getFormCustomParam("EVENT_DATA_JOINT_SEARCH");
	}

	/**
	 * 立即显示结果
	 */
	protected void showResultImmediately() {
		// Hides both content panels and the OK button and shows cancel before evaluating, so no
		// parameter input is offered.
		this.getView().setVisible(false, new String[]{"contentpanel", "contentpanel1"});
		this.getView().setVisible(false, btn_ok);
		this.getView().setVisible(true, btn_cancel);
		//立即显示结果
		this.showDatasetResults();
	}

	/**
	 * 预览完成后通知主页面更新滚动条
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Only data-joint previews tell the parent page to refresh when they close.
		super.beforeClosed(e);
		if (isEventDataJoint()) {
			this.returnDataToParent("Refresh all table for auto scroll");
		}
	}
}
