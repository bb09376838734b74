/*
 * Adds drill-through from the multi-line dataset grid to the trace forms bcm_datatrace and
 * bcm_extdatatrace. Before the parent builds the grid, beforeCreateTable reads the dataset's
 * source type and checks that the created columns cover the required dimensions. If they do, it
 * caches in the page cache the measure columns that become hyperlinks and the dimension columns
 * passed on a drill; for extended models it also caches the extended model number. getHyperlink
 * reads the measure cache while columns are built, and hyperLinkClick later reads all three to
 * collect the clicked row's values and open one of the two trace forms. When a check fails nothing
 * is cached, so no column is a link.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetTemplateVo;
import kd.epm.far.business.common.dataset.util.DatasetCheckUtil;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetDimService;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.OpenStyleUtil;

/**
 * 上卷信息查询  ---  多行形式展示
 *
 */
public class DatasetJoinSearchPlugin extends DatasetMultiLineShowPlugin {

	//单元格
	private static final String SELECT_DIM_CELL = "SELECT_DIM_CELL";
	//拓展列
	private static final String SELECT_EXT_COLS = "SELECT_EXT_COLS";
	//展开模型
	private static final String SELECT_EXTEND_MODEL = "SELECT_EXTEND_MODEL";

	private static final String COMMON_DIM_INFO = "COMMON_DIM_INFO";
	private static final String MODEL = "model";
	private static final String COMMON_ENTITY_ID = "COMMON_ENTITY_ID";

	private static final String CACHE_MEASURE_SET = "measureSet";
	private static final String CACHE_PARAM_SET = "paramSet";
	private static final String CACHE_EXTEND_NUMBER = "extendNumber";


	/**
	 * The seven dimensions an extended-model dataset must contain to be drillable; openExtJoinPage
	 * moves their values out of the row map into the common dimension parameter.
	 */
	private static final Set<String> DEFAULT_DIM = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(),DimTypesEnum.YEAR.getNumber(),
			DimTypesEnum.CURRENCY.getNumber(),DimTypesEnum.PERIOD.getNumber(),DimTypesEnum.PROCESS.getNumber(),
			DimTypesEnum.AUDITTRIAL.getNumber(),DimTypesEnum.SCENARIO.getNumber());


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		// Links only appear on columns for which getHyperlink returned true, so this listener only
		// fires for cached measure columns.
		entryGrid.addHyperClickListener(this::hyperLinkClick);

	}

	public void hyperLinkClick(HyperLinkClickEvent arg) {
		String fieldName = arg.getFieldName();
		DynamicObject singleDS = getSingleDs();
		Long modelId = singleDS.getLong("datasrcid");
		// 根据行号获取行数据
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		DynamicObject dataEntity = entryGrid.getEntryData().getDataEntitys()[arg.getRowIndex()];
		// Non-blank only when beforeCreateTable took an extended-model branch; blank means an
		// ordinary dimension drill.
		String extNumber = getPageCache().get(CACHE_EXTEND_NUMBER);

		Set<String> columns = getColumns(extNumber);

		// Collects the clicked row's value for each drill column, keyed by the column name
		// returned by getColumns.
		LinkedHashMap<String,String> map = Maps.newLinkedHashMapWithExpectedSize(columns.size());
		for(String column : columns){
			map.put(column,dataEntity.getString(column));
		}

		if(StringUtils.isBlank(extNumber)){
			openDimJoinPage(map,modelId);
			return;
		}
		openExtJoinPage(map,modelId,extNumber,fieldName);

	}


	/**
	 * Returns the columns to read from the clicked row. For a dimension drill it is the cached
	 * dimension set plus FMONEY. For an extended model it keeps only created columns that are also
	 * in the cached set, e.g. created [A, B, X] with cached {A, X, Y} gives {A, X}. Both caches
	 * are written by beforeCreateTable before the grid exists, so they are present whenever a link
	 * can be clicked.
	 */
	private Set<String> getColumns(String extNumber){
		// 初始化ALL维度
		String paramDimsetStr = getPageCache().get(CACHE_PARAM_SET);
		Set<String> columns = SerializationUtils.fromJsonString(paramDimsetStr, Set.class);
		// 建表时的所有列
		String tableColumns = getPageCache().get(CACHE_ALL_COLUMNS);
		List<String> columnList = SerializationUtils.fromJsonString(tableColumns, List.class);
		if(StringUtils.isBlank(extNumber)){
			columns.add(FMONEY);
			return columns;
		}
		Set<String> returnSet = Sets.newHashSetWithExpectedSize(16);
		for(String s : columnList){
			if(columns.contains(s)){
				returnSet.add(s);
			}
		}
		return returnSet;
	}

	protected void openExtJoinPage(LinkedHashMap<String, String> map,Long modelId, String extNumber,String culumn) {
		// 不区分大小写匹配列名
		Optional<String> any = map.keySet().stream().filter(key -> key.equalsIgnoreCase(culumn)).findAny();
		String chooseColumn = culumn;
		if(any.isPresent()){
			chooseColumn = any.get();
		}


		String modelNumber = BCMMemberReader.findModelNumberById(modelId);

		FormShowParameter showParameter = new FormShowParameter();
		// 模型
		showParameter.setCustomParam(MODEL,modelId);
		// 展开模型
		showParameter.setCustomParam(SELECT_EXTEND_MODEL,extNumber);
		// 不用判空
		showParameter.setCustomParam(SELECT_EXT_COLS, Lists.newArrayList(chooseColumn));
		// Resolved before the loop below, because that loop removes the entity key from map along
		// with the other default dimensions.
		showParameter.setCustomParam(COMMON_ENTITY_ID, findMemberId(DimTypesEnum.ENTITY,map.get(DimTypesEnum.ENTITY.getNumber()),modelNumber));

		List<LinkedHashMap<String, String>> selectDimCell = Lists.newArrayList();
		selectDimCell.add(map);
		showParameter.setCustomParam(SELECT_DIM_CELL, selectDimCell);

		Map<String,String> commonMemberList = Maps.newHashMapWithExpectedSize(16);
		// Moves each of the seven default dimensions into the common member map and removes it
		// from map; a dimension absent from the row is stored with a null value.
		for(String number : DEFAULT_DIM){
			commonMemberList.put(number,map.get(number));
			map.remove(number);
		}
		showParameter.setCaption(ResManager.loadKDString("分析联查","DatasetJoinSearchPlugin_01", "epm-far-formplugin"));

		showParameter.setCustomParam(COMMON_DIM_INFO, commonMemberList);
		showParameter.setFormId("bcm_extdatatrace");

		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, getView(), this.getBizAppId());

		this.getView().showForm(showParameter);


	}

	protected void openDimJoinPage(LinkedHashMap<String, String> map,Long modelId) {

		// Dimension drill: the row's period, year, scenario and entity numbers are turned into
		// member ids of the model found by modelId.
		String modelNumber = BCMMemberReader.findModelNumberById(modelId);

		FormShowParameter showParameter = new FormShowParameter();
		// 模型
		showParameter.setCustomParam(MODEL,modelId);
		showParameter.setCustomParam("period", findMemberId(DimTypesEnum.PERIOD,map.get(DimTypesEnum.PERIOD.getNumber()),modelNumber));
		showParameter.setCustomParam("year", findMemberId(DimTypesEnum.YEAR,map.get(DimTypesEnum.YEAR.getNumber()),modelNumber));
		showParameter.setCustomParam("scenario", findMemberId(DimTypesEnum.SCENARIO,map.get(DimTypesEnum.SCENARIO.getNumber()),modelNumber));


		Map<String, Long> orgNumberIdMap = Maps.newHashMap();

		// Maps the drilled entity number to its member id; there is one entry because one cell is
		// drilled.
		orgNumberIdMap.put(map.get(DimTypesEnum.ENTITY.getNumber()),findMemberId(DimTypesEnum.ENTITY,map.get(DimTypesEnum.ENTITY.getNumber()),modelNumber));
		List<Map<String, Object>> selectDimCell = Lists.newArrayList();

		// Copy of the row with FMONEY renamed to cellValue, e.g. an entity value with FMONEY 100
		// becomes the same entity value with cellValue 100.
		Map<String, Object> newMap = Maps.newHashMapWithExpectedSize(map.size()+1);
		newMap.putAll(map);
		newMap.put("cellValue",map.get(FMONEY));
		newMap.remove(FMONEY);
		selectDimCell.add(newMap);

		showParameter.setCustomParam("selectDimCell", selectDimCell);
		showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);

		showParameter.setCaption(ResManager.loadKDString("分析联查","DatasetJoinSearchPlugin_01", "epm-far-formplugin"));

		// No scheme and no common members are passed for the dimension drill.
		showParameter.setCustomParam("schemeId",0L);

		Map<String,String> commonMemberList = Maps.newHashMap();

		showParameter.setCustomParam("commonMemberList", commonMemberList);
		showParameter.setFormId("bcm_datatrace");

		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, getView(), this.getBizAppId());

		this.getView().showForm(showParameter);

	}

	/**
	 * Looks up the member by model number, dimension number and member number, and returns its id.
	 */
	private Long findMemberId(DimTypesEnum type,String memberNumber,String modelNumber){
		return BCMMemberReader.findMemberByNumber(modelNumber,type.getNumber(),memberNumber).getId();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}


	// 建表前缓存所有列及可联查的列
	@Override
	protected void beforeCreateTable(List<String> cols) {
		// Stores the raw created column names, dots intact, for getColumns; this is written before
		// the branches so it exists even when no drill cache is built.
		getPageCache().put(CACHE_ALL_COLUMNS,SerializationUtils.toJsonString(cols));
		DynamicObject singleDS = getSingleDs();
		String datasrctype = singleDS.getString("datasrctype");
		Long modelId = singleDS.getLong("datasrcid");

		// Report model and report template sources drill by the report model's dimensions; source
		// types matched by no branch cache nothing, leaving every column plain.
		if(DataSrcTypeEnum.RPT_MODEL.getType().equals(datasrctype) || DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(datasrctype) ){
			// 获取维度，判断维度是否都在里面
			buildDimPageCache(modelId,DisModelTypeEnum.RPT,cols);
		}else if(DataSrcTypeEnum.CM_TEMPLATE.getType().equals(datasrctype)){
			String data = singleDS.getString("data");
			// For CM_TEMPLATE sources, the dataset's data JSON holds a template whose area is
			// either hasDim or the number of an extended model.
			DatasetDataVo dataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {});
			DatasetTemplateVo template = dataVo.getTemplate();
			// 先判断是否为有维度的
			if(template.getArea().equals("hasDim")){
				buildDimPageCache(modelId,DisModelTypeEnum.CM,cols);
			}else{
				getPageCache().put(CACHE_EXTEND_NUMBER,template.getArea());
				// 展开模型处理
				List<Tuple<String, String, String>> tuples = new DatasetDimService().getExtendsModel(DataSrcTypeEnum.MERGE_MODEL.getType(), modelId);
				// 展开模型的组装
				// key:展开模型编号 value:展开模型id
				Map<String, String> extModelMap = tuples.stream().collect(Collectors.toMap(t -> t.p1, t -> t.p3));
				// Extended models are listed as tuples whose first value is the number and third
				// the id. Collectors.toMap throws IllegalStateException if two tuples share a
				// number.
				Long extendId = LongUtil.toLong(extModelMap.get(template.getArea()));
				buildExtendPageCache(datasrctype,modelId,extendId,cols);
			}

		}else if(DataSrcTypeEnum.MERGE_MODEL.getType().equals(datasrctype)){
			//先判断是否是展开模型类型数据
			Long extendId = singleDS.getLong("extendsmodelid");
			// A valid extendsmodelid means the dataset reads an extended model, whose number is
			// cached for the click handler; otherwise the model's own dimensions are used.
			if(LongUtil.isvalidLong(extendId)){

				String extendNumber = singleDS.getString("extendsmodelnumber");
				getPageCache().put(CACHE_EXTEND_NUMBER,extendNumber);
				// 获取展开的维度，判断维度是否都在里面,区分展开模型列和维度列
				buildExtendPageCache(datasrctype,modelId,extendId,cols);
			}else{
				buildDimPageCache(modelId,DisModelTypeEnum.CM,cols);
			}
		}

	}




	/**
	 * Builds the dataset record the drill logic reads. From the AI page it is a new, unsaved
	 * fidm_dataset_single filled only with the source id and type from the serialized dto, so the
	 * data and extendsmodelid fields keep their defaults. Otherwise it is loaded by the datasetId
	 * parameter.
	 */
	public DynamicObject getSingleDs() {
		// 是否是AI界面传入 如果是从AI界面传入
		boolean fromAiPage = getFormCustomParam("isFromAiPage") == null ? false : (boolean) getFormCustomParam("isFromAiPage");
		if(fromAiPage){
			String aidto = (String) getFormCustomParam("datasetDto");
			DatasetDto dto = (DatasetDto) deSerializedBytes(aidto);
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
			dynamicObject.set("datasrcid",dto.getDataSrcId());
			dynamicObject.set("datasrctype",dto.getDataSrcType());
			return dynamicObject;
		}else{
			Long datasetId = (Long) getFormCustomParam("datasetId");
			DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
			return singleDS;
		}
	}

	/**
	 * 构建展开模型的cache
	 */
	private void buildExtendPageCache(String datasrctype,Long modelId, Long extendId, List<String> cols) {
		// 如果不包含所有的维度,直接返回
		if(!Sets.newHashSet(cols).containsAll(DEFAULT_DIM) ) {
			// Without all seven default dimensions among the created columns nothing is cached, so
			// getHyperlink returns false for every column.
			return;
		}

		// 给字段打上是数字还是字符的标识 获取打标，字符和数字
		// 根据数据打标，获取列
		List<Tuple<String, String, String>> tuples = new DatasetDimService().getExtendsFieldstTuple(datasrctype, modelId,extendId);
		Set<String> measureSet = Sets.newHashSetWithExpectedSize(tuples.size());
		Set<String> allDim = Sets.newHashSetWithExpectedSize(tuples.size());
		// 获取现有维度


		Map<String, String> map = new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType())
				.getDim().getDimList().stream().collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getNumber));

		// Every extended field joins the drill columns; fields whose third tuple value is number
		// are measures and become links. The extended model's dimensions, given by short number,
		// are then translated to full numbers through the CM model's dimension list and added as
		// well.
		for(Tuple<String,String,String> tuple: tuples){
			allDim.add(tuple.p1);
			if(tuple.p3.equals("number")){measureSet.add(tuple.p1);}
		}
		//获取展开模型所有的维度
		Set<String> extendsDims = DatasetCheckUtil.getExtendsDims(extendId);
		for(String shortNumber : extendsDims){
			allDim.add(map.get(shortNumber));
		}

		// Both caches are written together, so getColumns finds the parameter set whenever a link
		// exists.
		getPageCache().put(CACHE_MEASURE_SET,SerializationUtils.toJsonString(measureSet));
		getPageCache().put(CACHE_PARAM_SET,SerializationUtils.toJsonString(allDim));
	}



	/**
	 * 构建模型中有维度的cache
	 */
	private void buildDimPageCache(Long modelId, DisModelTypeEnum modelTypeEnum, List<String> cols) {
		// 如果是都包含，直接进行
		ModelStrategyEx strategyEx = new ModelStrategyEx(modelId, modelTypeEnum.getType());

		// Every dimension of the model must appear among the created columns; if any is missing
		// nothing is cached and no column links.
		Set<String> allDim = strategyEx.getDim().getDimList().stream().map(DimensionInfo::getNumber).collect(Collectors.toSet());

		if(!Sets.newHashSet(cols).containsAll(allDim) ) {
			return;
		}

		// 只有这样的金额字段能联查
		getPageCache().put(CACHE_MEASURE_SET,SerializationUtils.toJsonString(Sets.newHashSet(FMONEY)));
		// The parameter set is the model's full dimension list; getColumns adds FMONEY to it when
		// a cell is clicked.
		getPageCache().put(CACHE_PARAM_SET,SerializationUtils.toJsonString(allDim));
	}



	@Override
	protected boolean getHyperlink(String sign) {
		String s = getPageCache().get(CACHE_MEASURE_SET);
		// A blank cache means beforeCreateTable built no drill cache, so the column is not a link.
		if(StringUtils.isBlank(s)) return false;
		Set<String> measureSet = SerializationUtils.fromJsonString(s, Set.class);
		return measureSet.contains(sign);
	}
}
