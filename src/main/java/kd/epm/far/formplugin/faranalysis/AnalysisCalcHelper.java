/*
 * Computes the data that analysis components display. The public entry points get dataset rows in
 * one of three ways: unfiltered, filtered through the component's request, or from an AI-produced
 * dto. They pass the rows and the component's item JSON to the calculator that
 * CalculateHelper.calInstance picks for the module and dataset type, then return the calculated
 * map. Fetch and calculation failures are returned as an "errorMsg" entry instead of being thrown.
 * The item JSON is changed along the way: sourceData is cached, drillingdim and linkageDims are
 * added, request axis numbers are shortened and later restored, and dashboard min, max and
 * aimValues may be overwritten from dataset multivalues.
 */
package kd.epm.far.formplugin.faranalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.FarDataSet;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.far.calculate.CalculateHelper;
import kd.epm.far.business.far.calculate.ICalculate;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.json.JacksonUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.domain.DrillingData;

/**
 * <pre>
 * 计算组件数据
 * 不同组件返回的数据结构不一致，以不同类型来处理
 * </pre>
 */
public class AnalysisCalcHelper {

	/**
	 * Shared logger for every error path of these static methods.
	 */
	private final static Log log = LogFactory.getLog(AnalysisDesignHelper.class);

	/**
	 * 获取数据集数据
	 */
	public static Object getDsSourceData(JSONObject jb) {
		// The return type is Object because the result is either this map (empty, or holding
		// errorMsg) or the raw dataset result itself.
		Map<String, Object> returnData = new HashMap<>();
		JSONObject itemObject = jb.getJSONObject("item");
		JSONObject datasetObject = itemObject.getJSONObject("dataset");

		// A missing dataset object, a null id or an empty id string all give an empty map and skip
		// any fetch.
		if (datasetObject == null || Objects.isNull(datasetObject.get("id")) || StringUtils.isEmpty(datasetObject.getString("id"))) {
			return returnData;
		}

		Long datasetId = LongUtil.toLong(datasetObject.get("id"));

		Object sourceData;
		// 根据数据集信息获取数据集数据，不带过滤
		try {
			// A null handler and an empty property map give an unfiltered result. getResult can
			// also return a RuntimeException instead of throwing one, so both the returned value
			// and the catch are checked.
			sourceData = new FarDataSet(datasetId, jb).getResult(null,Maps.newHashMapWithExpectedSize(16));
			if (sourceData instanceof RuntimeException) {
				returnDataError(returnData, (RuntimeException) sourceData);
				return returnData;
			}
		} catch (Exception e) {
			returnDataError(returnData, e);
			return returnData;
		}

		// Caches the unfiltered result on the item, so getPreviewDataSetInfo reuses it instead of
		// fetching again.
		itemObject.put("sourceData", sourceData);
		return sourceData;
	}

	/**
	 * 计算组件结果
	 */
	public static Map<String, Object> getPreviewDataSetInfo(Long dmModelId, JSONObject jsonObject, AnalysisDataHandler anaLysisDataHandler) {
		Map<String, Object> returnData = new HashMap<>();
		// 组件配置信息
		JSONObject itemObject = jsonObject.getJSONObject("item");
		// 再判断缓存子组件型表格数据
		Object sourcePreData = itemObject.get("sourceData");

		// 若是数据集还需要取所绑定数据集的source信息
		JSONObject datasetObject = itemObject.getJSONObject("dataset");
		// Expects item.dataset to be present. Only a null or empty id short-circuits here, to an
		// empty map.
		if (Objects.isNull(datasetObject.get("id")) || StringUtils.isEmpty(datasetObject.getString("id"))) {
			return returnData;
		}

		Long datasetId = LongUtil.toLong(datasetObject.get("id"));
		Object sourceData;

		// Records the full request values that buildPropertyMap shortened, keyed by request key,
		// so they can be put back after calculation.
		Map<String, String> changeMap = Maps.newHashMap();

		// 根据数据集信息获取数据集数据，带过滤
		try {
			// Runs even when cached sourceData is reused, so the request is always shortened
			// before the calculator reads it.
			Map<String, String> needFillProperty = buildPropertyMap(datasetObject, changeMap);
			// Data cached by getDsSourceData wins over a new filtered fetch with needFillProperty.
			if (sourcePreData == null) {
				sourceData = new FarDataSet(datasetId, jsonObject).getResult(anaLysisDataHandler, needFillProperty);
			} else {
				sourceData = sourcePreData;
			}
			if (sourceData instanceof RuntimeException) {
				returnDataError(returnData, (RuntimeException) sourceData);
				return returnData;
			}
		} catch (Exception e) {
			returnDataError(returnData, e);
			return returnData;
		}

		// dataSrcType chooses the branch: metadata-schema and CSV sources go one way, all others
		// the other way.
		String dataSecType = datasetObject.getString("dataSrcType");
		// 根据数据集获取设定计算方案
		DynamicObject dataset = DatasetServiceHelper.getDataSetById(datasetId);
		String datasetType = dataset.getString("type");

		// 若是取数据集数据为元信息表，走以下逻辑 eg.isc_metadata_schema；
		if (dataSecType != null && ("isc_metadata_schema".equals(dataSecType) || "far_csv_baseinfo".equals(dataSecType))) {
			// 获取数据集源格式信息
			Set<String> moneyKeySet = DatasetUtil.getMetadataMoneyKey(datasetId);
			List<DatasetFilterItem> datesetFilterItems = getDatasetFilterItems(datasetObject.getJSONArray("datesetFilterItems"));
			// On this branch money keys come from the dataset metadata. specialFilter, fillStyle,
			// the drilling and linkage builders and the changeMap restore are all skipped, so
			// shortened request values stay shortened.
			String moduleType = ModuleEnum.getModuleByNumber(itemObject.get("type").toString()).getType();
			ICalculate calculateService = CalculateHelper.calInstance(moduleType, datasetType, sourceData, itemObject, datesetFilterItems, moneyKeySet, true);
			try {
				returnData = calculateService.calculate();
			} catch (Exception exception) {
				log.error(exception);
				returnDataError(returnData, exception);
			}
		} else {
			// moneyKeySet stays null unless the dataset type is "2".
			Set<String> moneyKeySet = null;
			if (Objects.equals("2", datasetType)) {
				// 获取数据集源格式信息
				moneyKeySet = DatasetFilterHelper.getMoneyKeySet(dmModelId, datasetId);
			}
			JSONObject requestJson = datasetObject.getJSONObject("request");
			// 根据数据集和组件，分析过滤条件，进行数据过滤；若为多度量则需要拆分为多个度量，然后对每个度量进行过滤处理；
			// 需要注意，若为图表类则还需要注意，X轴/Y轴的类型是维度/度量
			try {
				// 更新各组件中筛选器使用的维度信息.
				String moduleType = ModuleEnum.getModuleByNumber(itemObject.get("type").toString()).getType();
				// Must run before calInstance, because it adds memeberNameList to the same request
				// object that itemObject carries into the calculator.
				specialFilter(dmModelId, moduleType, requestJson);
				List<DatasetFilterItem> datesetFilterItems = getDatasetFilterItems(datasetObject.getJSONArray("datesetFilterItems"));
				// 根据数据集的格式，注册对应不同的计算对象！多维数据集
				ICalculate calculateService = CalculateHelper.calInstance(moduleType, datasetType, sourceData, itemObject, datesetFilterItems, moneyKeySet, true);
				returnData = calculateService.calculate();
				// 只有仪表盘需要样式
				fillStyle(moduleType, itemObject, sourceData, datasetId, returnData);
			} catch (Exception e) {
				String title = ResManager.loadKDString("组件数据计算异常，请检查组件设置信息或异常日志信息。",
						"AnalysisCalcHelper_12", "epm-far-formplugin");
				// KDBizException messages, including the dashboard checks from fillStyle, reach
				// the user unchanged. Any other exception is shown only as the generic localized
				// title.
				String errorMsg = (e instanceof KDBizException) ? e.getMessage() : title;
				log.error(title, e);
				returnData.put("errorMsg", errorMsg);
			}
			// Both builders run even when the calculation failed. They read the request while its
			// axis numbers are still in shortened form.
			buildDrillingDims(itemObject, datasetObject, sourceData);
			buildLinkageDims(itemObject, datasetObject, sourceData);
			// Puts back the original "prefix-rest" values after calculation. For example,
			// xAxisNumber returns from "Entity" to "Entity-Name".
			if (!changeMap.isEmpty()) {
				changeMap.entrySet().forEach(e -> requestJson.put(e.getKey(), e.getValue()));
			}
		}
		return returnData;
	}

	/**
	 * 通过ai生成组件得到计算结果
	 * 
	 * @param dto ai插件返回的结构化数据
	 */
	public static Map<String, Object> getAiPreviewDataSetInfo(JSONObject jsonObject, DatasetDto dto, Object data, AnalysisDataHandler anaLysisDataHandler) {
		Map<String, Object> returnData = new HashMap<>();
		// 组件配置信息
		JSONObject itemObject = jsonObject.getJSONObject("item");

		Object sourceData;
		// 根据数据集AI插件dto信息获取数据集数据，带过滤
		try {
			// Precomputed data bypasses the preview fetch and its RuntimeException check.
			if (data != null) {
				sourceData = data;
			} else {
				sourceData = DatasetUtil.getAiResultByPreview(dto, false, anaLysisDataHandler, null);
				if (sourceData instanceof RuntimeException) {
					returnDataError(returnData, (RuntimeException) sourceData);
					return returnData;
				}
			}

		} catch (Exception e) {
			returnDataError(returnData, e);
			return returnData;
		}

		// 按多维数据集（类型"2"）计算
		Set<String> moneyKeySet = new HashSet<>(12);
		// AI results are always calculated as a multidimensional dataset (type "2"), with FMONEY
		// as the only money column and no filter items.
		moneyKeySet.add("FMONEY");

		try {
			String moduleType = ModuleEnum.getModuleByNumber(itemObject.get("type").toString()).getType();
			// 根据数据集的格式，注册对应不同的计算对象！多维数据集/简单表
			ICalculate calculateService = CalculateHelper.calInstance(moduleType, "2", sourceData, itemObject, null, moneyKeySet, true);
			returnData = calculateService.calculate();
		} catch (Exception e) {
			String title = ResManager.loadKDString("组件数据计算异常，请检查组件设置信息或异常日志信息。",
					"AnalysisCalcHelper_12", "epm-far-formplugin");
			String errorMsg = (e instanceof KDBizException) ? e.getMessage() : title;
			log.error(title, e);
			returnData.put("errorMsg", errorMsg);
		}
		// If the item has no dataset, the builders' exceptions are caught and the item gets
		// whatever a fresh DrillingData reports.
		JSONObject datasetObject = itemObject.getJSONObject("dataset");
		buildDrillingDims(itemObject, datasetObject, sourceData);
		buildLinkageDims(itemObject, datasetObject, sourceData);

		return returnData;
	}

	/**
	 * Builds a map from prefix to full column for the four axis keys, in the order y, x, legend,
	 * legendDetail. If two keys share a prefix, the later one overwrites the earlier.
	 */
	private static Map<String, String> buildPropertyMap(JSONObject datasetObject, Map<String, String> changeMap) {
		final Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
		final JSONObject request = datasetObject.getJSONObject("request");
		buildProperty("yAxisNumber", map, request, changeMap);
		buildProperty("xAxisNumber", map, request, changeMap);
		buildProperty("legendNumber", map, request, changeMap);
		buildProperty("legendDetailNumber", map, request, changeMap);
		return map;
	}

	/**
	 * Ignores null or blank values and FMONEY in any case. Values without "-" are left unchanged
	 * and not recorded.
	 */
	private static void buildProperty(String key, final Map<String, String> map, final JSONObject request, Map<String, String> changeMap) {
		Object number = request.getString(key);
		if (Objects.isNull(number) || StringUtils.isBlank(number.toString())) {
			return;
		}
		String column = number.toString();
		if ("FMONEY".equalsIgnoreCase(column)) {
			return;
		}
		// For "Entity-Name" this puts Entity→"Entity-Name" in map, sets the request to "Entity"
		// and records the original in changeMap. "a-b-c" is keyed by "a" only.
		if (column.contains("-")) {
			String[] split = column.split("-");
			map.put(split[0], column);
			request.put(key, split[0]);
			changeMap.put(key, column);
		}
	}

	/**
	 * Works only for item types containing "chart", in any case. Exceptions are swallowed, and
	 * drillingdim is always written, even when empty.
	 */
	private static void buildDrillingDims(JSONObject itemObject, JSONObject datasetObject, Object sourceData) {
		DrillingData drillingData = new DrillingData();
		try {
			if (itemObject.getString("type") != null && itemObject.getString("type").toLowerCase().contains("chart")) {
				Set<String> dimNumbers = null;
				JSONObject request = datasetObject.getJSONObject("request");
				if (request != null) {
					String legendNumber = Objects.isNull(request.getString("legendNumber")) ? "" : request.getString("legendNumber");
					// Any axis whose number contains "money" becomes "", so the set can include an
					// empty string.
					String yAxisNumber = Objects.isNull(request.getString("yAxisNumber")) || request.getString("yAxisNumber").toLowerCase().contains("money") ? "" : request.getString("yAxisNumber");
					String xAxisNumber = Objects.isNull(request.getString("xAxisNumber")) || request.getString("xAxisNumber").toLowerCase().contains("money") ? "" : request.getString("xAxisNumber");
					// The set removes duplicates. For legend "Entity", y "FMONEY" and x "Period"
					// it holds {"Entity", "", "Period"}.
					dimNumbers = new HashSet<>(Arrays.asList(legendNumber, yAxisNumber, xAxisNumber));
				}

				// A missing request gives an empty set rather than null.
				drillingData.setDataDrillingInfo(sourceData, Objects.nonNull(dimNumbers) ? dimNumbers : new HashSet<>(3));
			}
		} catch (Exception ex) {
			// no op
		}
		itemObject.put("drillingdim", drillingData.getDataDrillingInfo());
	}

	/**
	 * Same as buildDrillingDims but also includes legendDetailNumber and every dimNumber on the
	 * configured drill-down path. Errors are logged, not swallowed.
	 */
	private static void buildLinkageDims(JSONObject itemObject, JSONObject datasetObject, Object sourceData) {
		DrillingData drillingData = new DrillingData();
		try {
			if (itemObject.getString("type") != null && itemObject.getString("type").toLowerCase().contains("chart")) {
				Set<String> dimNumbers = null;
				JSONObject request = datasetObject.getJSONObject("request");
				if (request != null) {
					String legendNumber = Objects.isNull(request.getString("legendNumber")) ? "" : request.getString("legendNumber");
					String legendDetailNumber = Objects.isNull(request.getString("legendDetailNumber")) ? "" : request.getString("legendDetailNumber");
					String yAxisNumber = Objects.isNull(request.getString("yAxisNumber")) || request.getString("yAxisNumber").toLowerCase().contains("money") ? "" : request.getString("yAxisNumber");
					String xAxisNumber = Objects.isNull(request.getString("xAxisNumber")) || request.getString("xAxisNumber").toLowerCase().contains("money") ? "" : request.getString("xAxisNumber");
					dimNumbers = new HashSet<>(Arrays.asList(legendNumber, legendDetailNumber, yAxisNumber, xAxisNumber));
					// Requires c.config.dataDrillingDown to exist; otherwise the exception is
					// logged and linkageDims is still written from a fresh DrillingData.
					JSONObject dataDrillingDown = itemObject
							.getJSONObject("c")
							.getJSONObject("config")
							.getJSONObject("dataDrillingDown");
					if (!dataDrillingDown.isEmpty() && Objects.nonNull(dataDrillingDown.getJSONArray("path"))) {
						JSONArray path = dataDrillingDown.getJSONArray("path");
						for (int i = 0; i < path.size(); i++) {
							JSONObject node = path.getJSONObject(i);
							// A path node without dimNumber adds null to the set.
							dimNumbers.add(node.getString("dimNumber"));
						}
					}
				}
				drillingData.setDataDrillingInfo(sourceData, Objects.nonNull(dimNumbers) ? dimNumbers : new HashSet<>(3));
			}
		} catch (Exception ex) {
			log.error("Exception occurred:",ex);
		}
		itemObject.put("linkageDims", drillingData.getDataDrillingInfo());
	}

	/**
	 * Acts only on dashboards and only when the calculated map has a "data" entry. Throws
	 * KDBizException, which the caller turns into errorMsg.
	 */
	private static void fillStyle(String moduleType, JSONObject itemObject, Object sourceData, Long datasetId, Object data) {
		if (!Objects.equals(moduleType, ModuleEnum.Analysis_DASHBOARD.getType())) {
			return;
		}
		Object retrnData = ((Map<?, ?>) data).get("data");
		if (Objects.isNull(retrnData)) {
			return;
		}
		JSONObject jsonObject = itemObject
				.getJSONObject("c")
				.getJSONObject("config")
				.getJSONObject("dashboard");

		JSONArray datasetTypes = jsonObject.getJSONArray("datasetTypes");
		Object targetValueCountObj = jsonObject.get("targetValueCount");
		JSONArray aimValues = jsonObject.getJSONArray("aimValues");
		if (Objects.isNull(targetValueCountObj)) {
			throw new KDBizException(ResManager.loadKDString("区间值数量不能为空。",
					"AnalysisCalcHelper_10", "epm-far-formplugin"));
		}
		// Uses the integer part of the absolute value, so "-3.7" gives 3 interval values to check.
		int targetValueCount = Math.abs(new BigDecimal(targetValueCountObj.toString()).intValue());
		// 没有动态取值的区间值时直接校验
		if (Objects.isNull(datasetTypes) || datasetTypes.stream().noneMatch(t -> Objects.equals("dynamic", t))) {
			checkValue(jsonObject.get("min"), jsonObject.get("max"), aimValues, data, targetValueCount);
			return;
		}
		QFilter qFilter = new QFilter("dataset", "=", datasetId);
		DynamicObjectCollection query = QueryServiceHelper.query("fidm_dataset_multivalue", "id,number", qFilter.toArray());
		// With no multivalue rows for this dataset, the method returns without any validation.
		if (CollectionUtils.isEmpty(query)) {
			return;
		}
		//维度变量的id和number
		Map<Long, String> numbermap = query.stream().collect(Collectors.toMap(t -> (t.getLong("id")), t -> t.getString("number")));
		JSONArray datasetIds = jsonObject.getJSONArray("datasetFormula");
		// Positions are 0 for min, 1 for max and 2 onward for aimValues, so datasetTypes and
		// datasetFormula need targetValueCount + 2 entries. Skipped positions keep their
		// configured value.
		for (int i = 0; i < targetValueCount + 2; i++) {
			if (Objects.equals("", datasetTypes.get(i))) continue;
			Object o = ((JSONObject) datasetIds.get(i)).get("id");
			if (!LongUtil.isvalidLong(o)) continue;
			Long datasetMultiId = LongUtil.toLong(o);
			String datasetMultiNumber = numbermap.get(datasetMultiId);
			if (StringUtils.isEmpty(datasetMultiNumber)) continue;
			// sourceData is treated as a map keyed by multivalue number. A position without a
			// value there keeps its configured number.
			HashMap mapData = (HashMap) sourceData;
			Object obj = mapData.get(datasetMultiNumber);
			if (Objects.isNull(obj)) {
				continue;
			}
			if (i == 0) {
				jsonObject.put("min", new BigDecimal(obj.toString()));
			} else if (i == 1) {
				jsonObject.put("max", new BigDecimal(obj.toString()));
			} else {
				//因为没有min和max所以aimValues是从0开始
				aimValues.set(i - 2, new BigDecimal(obj.toString()));
			}
		}
		checkValue(jsonObject.get("min"), jsonObject.get("max"), aimValues, data, targetValueCount);
	}

	/**
	 * Checks that min and max are present, that min is at most max (equality allowed), and that
	 * the first data value lies within [min, max]. Then each of the first targetValueCount aim
	 * values must be present, within range and strictly increasing. Messages number the intervals
	 * from 1.
	 */
	private static void checkValue(Object min, Object max, JSONArray aimValues, Object data, int targetValueCount) {
		if (Objects.isNull(min)) {
			throw new KDBizException(ResManager.loadKDString("最小值不能为空。",
					"AnalysisCalcHelper_7", "epm-far-formplugin"));
		}
		if (Objects.isNull(max)) {
			throw new KDBizException(ResManager.loadKDString("最大值不能为空。",
					"AnalysisCalcHelper_8", "epm-far-formplugin"));
		}
		BigDecimal minValue = new BigDecimal(min.toString());
		BigDecimal maxValue = new BigDecimal(max.toString());
		Object listData = ((Map<?, ?>) data).get("data");
		// The data list must be non-empty; only its first element is checked.
		String value = ((List<?>) listData).get(0).toString();
		BigDecimal dataValue = new BigDecimal(value);

		if (minValue.compareTo(maxValue) > 0) {
			throw new KDBizException(ResManager.loadKDString("区间值范围定义错误，最小值应小于最大值。",
					"AnalysisCalcHelper_3", "epm-far-formplugin"));
		}

		if (dataValue.compareTo(minValue) < 0 || dataValue.compareTo(maxValue) > 0) {
			throw new KDBizException(ResManager.loadKDString("目标值超出范围。",
					"AnalysisCalcHelper_2", "epm-far-formplugin"));
		}

		// Starting at min - 1 lets the first aim value equal min. With min 0 and max 100, [0, 50,
		// 100] passes, while [50, 50] fails on interval 2.
		BigDecimal last = minValue.subtract(new BigDecimal("1"));
		for (int i = 0; i < targetValueCount; i++) {
			Object aimValue = aimValues.get(i);
			if (Objects.isNull(aimValue)) {
				throw new KDBizException(String.format(ResManager.loadKDString("区间值%s不能为空。",
						"AnalysisCalcHelper_9", "epm-far-formplugin"), i + 1));
			}
			BigDecimal cur = new BigDecimal(aimValue.toString());

			if (cur.compareTo(minValue) < 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("区间值%s不能小于最小值。",
						"AnalysisCalcHelper_4", "epm-far-formplugin"), i + 1));
			}

			if (cur.compareTo(maxValue) > 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("区间值%s不能大于最大值。",
						"AnalysisCalcHelper_5", "epm-far-formplugin"), i + 1));
			}

			if (cur.compareTo(last) <= 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("区间值%s顺序定义错误，后续区间值应大于前序区间值。",
						"AnalysisCalcHelper_6", "epm-far-formplugin"), i + 1));
			}

			last = cur;
		}
	}

	/**
	 * The message is the localized prefix, ":" and the exception message, which reads "null" when
	 * the exception has none. The stack trace is logged.
	 */
	private static void returnDataError(Map<String, Object> returnData, Exception e) {
		String excepMsg = ResManager.loadKDString("组件数据集取数异常",
				"AnalysisCalcHelper_11", "epm-far-formplugin");
		log.error(excepMsg, e);
		StringBuilder errorMsg = new StringBuilder();
		errorMsg.append(excepMsg).append(":").append(e.getMessage());
		returnData.put("errorMsg", errorMsg.toString());
	}

	/**
	 * 特殊过滤器处理
	 *
	 * @param requestJson request
	 */
	private static void specialFilter(final long dmModelId, String moduleType, JSONObject requestJson) {
		// 地图，xAxisNumber->memeberNameList
		if (ModuleEnum.Analysis_CHART_CHINAMAP.getType().equals(moduleType)) {
			// Only China-map modules are handled. The steps are: resolve the model, find the
			// dimension whose number equals xAxisNumber, find that dimension's member named by
			// "map", then store its children's names in upper case. If any step finds nothing, the
			// request is left unchanged.
			final String map = requestJson.getString("map");
			final String xAxisNumber = requestJson.getString("xAxisNumber");
			if (StringUtils.isEmpty(map) || StringUtils.isEmpty(xAxisNumber)) {
				return;
			}
			final ModelInfo modelInfo = new ModelStrategyEx(dmModelId).getModel().getModelInfo();
			if (Objects.isNull(modelInfo)) {
				return;
			}
			long modelId = modelInfo.getModelId();
			List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
			// Every dimension entry needs a non-null "number", or toString throws.
			Map<String, Object> findDim = dimList.stream().filter(x -> Objects.equals(x.get("number").toString(), xAxisNumber)).findAny().orElse(null);
			if (Objects.isNull(findDim)) {
				return;
			}
			String entityName = findDim.get("entityName").toString();
			// The member is matched by name within the model, using the entity that backs the
			// dimension.
			DynamicObject mapMember = QueryServiceHelper.queryOne(entityName, "id,name,parent", new QFilter[] {
					new QFilter("model", "=", modelId),
					new QFilter("name", "=", map)
			});
			if (Objects.isNull(mapMember)) {
				return;
			}
			List<String> memeberNameList = new ArrayList<>(10);
			QFilter dimFilter = new QFilter("model", "=", modelId);
			QFilter parentidFilter = new QFilter("parent.id", "=", mapMember.getLong("id"));
			DynamicObjectCollection members = QueryServiceHelper.query(entityName, "name", new QFilter[] { dimFilter, parentidFilter });
			for (DynamicObject item : members) {
				// Names are upper-cased, so later matching against them ignores the case of stored
				// member names.
				memeberNameList.add(item.get("name").toString().toUpperCase());
			}
			requestJson.put("memeberNameList", memeberNameList);
		}
	}

	/**
	 * A null array gives an empty mutable list. Otherwise the JSON is converted to
	 * DatasetFilterItem objects via Jackson.
	 */
	private static List<DatasetFilterItem> getDatasetFilterItems(JSONArray filterItemsObject) {
		List<DatasetFilterItem> datesetFilterItems = new ArrayList<>();
		if (Objects.nonNull(filterItemsObject)) {
			datesetFilterItems = JacksonUtils.fromJson(filterItemsObject.toJSONString(), new TypeReference<List<DatasetFilterItem>>() {
			});
		}
		return datesetFilterItems;
	}

}
