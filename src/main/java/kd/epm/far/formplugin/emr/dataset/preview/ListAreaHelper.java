/*
 * Builds and fills the dataset preview grid on an EMRDatasetPreviewPlugin page through static
 * helpers. init reads a dataset's column definitions, adds one dynamic text column per definition
 * plus a row-number column to the "entryentity" grid, and caches the definitions in the page
 * cache. query later runs the dataset calculation with the members picked in the F7 filters and
 * hands the result to one of the refresh methods by result type. Those methods read the cached
 * columns back, so init must run before query for the same page; each refresh replaces every grid
 * row.
 */
package kd.epm.far.formplugin.emr.dataset.preview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.page.model.IntegerEditElement;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.dataset.base.DatasetResultTypeEnum;
import kd.epm.far.business.emr.dataset.calc.DatasetCalcHelper;
import kd.epm.far.business.emr.dataset.calc.base.DatasetColumnHelper;
import kd.epm.far.business.emr.dataset.calc.dto.DatasetCalcColumnDto;
import kd.epm.far.business.emr.dataset.calc.dto.DatasetCalcInput;
import kd.epm.far.business.emr.dataset.calc.dto.DatasetCalcResult;
import kd.epm.far.business.emr.dataset.edit.EMRDatasetEditHelper;
import kd.epm.far.business.emr.dataset.edit.dto.EditInfoDto;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7Input;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7ItemInput;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.emr.dataset.EMRDatasetPreviewPlugin;

public class ListAreaHelper {

	/**
	 * Key of the grid entry, used both for the data model's entry rows and for the EntryGrid
	 * control.
	 */
	protected static final String ENTRYENTITY = "entryentity";
	/**
	 * Prefix of every dynamic field key that getSign builds.
	 */
	protected static final String COLUMNSIGNPREFIX = "col_";

	/**
	 * Column id of the row-number column; getSign turns it into the field key "col_0".
	 */
	protected static final String SeqColId = "0";

	/**
	 * Reads the column definitions cached by setColumnList; when nothing is cached it returns an
	 * empty list rather than null, so callers can iterate without a check.
	 */
	public static List<DatasetCalcColumnDto> getColumnList(EMRDatasetPreviewPlugin plugin) {

		String data = plugin.getPageCache()
				.get("resultColumnList");
		if (StringUtils.isEmpty(data)) {
			return new ArrayList<DatasetCalcColumnDto>(1);

		}
		return (List<DatasetCalcColumnDto>) plugin.deSerializedBytes(data);
	}

	/**
	 * A null or empty list removes the cache entry instead of storing an empty one, so a later
	 * getColumnList still returns an empty list.
	 */
	protected static void setColumnList(EMRDatasetPreviewPlugin plugin, List<DatasetCalcColumnDto> list) {
		if (list == null || list.size() == 0) {
			plugin.getPageCache()
					.remove("resultColumnList");
		} else {
			plugin.getPageCache()
					.put("resultColumnList", plugin.toByteSerialized(list));
		}
	}

	/**
	 * Invalid dataset ids are ignored, leaving the grid without dynamic columns and the column
	 * cache untouched.
	 */
	public static void init(EMRDatasetPreviewPlugin plugin, Long dsId) {
		if (LongUtil.isvalidLong(dsId) == false) {
			return;
		}

		List<DatasetCalcColumnDto> datasetCalcColumnDtos = DatasetColumnHelper.getColumnList(dsId);
		createColumns(plugin, datasetCalcColumnDtos);
		setColumnList(plugin, datasetCalcColumnDtos);

	}

	/**
	 * Without an edit model for the dataset the method returns silently, leaving the grid as it
	 * was.
	 */
	public static void query(EMRDatasetPreviewPlugin plugin, Long dsId, ModelExtendF7Input f7Input) {

		EditInfoDto editInfoDto = EMRDatasetEditHelper.getModel(dsId, true);
		if (editInfoDto == null) {
			return;
		}
		// Keyed by F7 field id; the linked map keeps the members in the same order as the F7
		// items.
		LinkedHashMap<Long, List<DimMemberInfo>> memberListMap = new LinkedHashMap<Long, List<DimMemberInfo>>(
				f7Input.getF7Items()
						.size());
		for (ModelExtendF7ItemInput entry : f7Input.getF7Items()) {
			memberListMap.put(entry.getFieldId(), EMRMemberHelper.memberDisplayInfoConvertTo(entry.getMembers()));
		}

		DatasetCalcInput input = new DatasetCalcInput();
		input.setDmModelId(
				editInfoDto.getBaseInfo()
						.getDmModelId());
		input.setDatasetId(dsId);
		input.setMemberListMap(memberListMap);

		DatasetCalcResult datasetCalcResult = DatasetCalcHelper.getResult(input);

		// The result type is compared case-insensitively against each enum type, and the data is
		// converted to match that type before refreshing the grid.
		if (DatasetResultTypeEnum.List.getType()
				.equalsIgnoreCase(datasetCalcResult.getResultType())) {

			refreshDataByList(plugin, (List<Map<String, Object>>) datasetCalcResult.getData());
		} else if (DatasetResultTypeEnum.String.getType()
				.equalsIgnoreCase(datasetCalcResult.getResultType())) {
			refreshDataByString(plugin, TypeUtils.convertToString(datasetCalcResult.getData()));
		} else if (DatasetResultTypeEnum.BigDecimal.getType()
				.equalsIgnoreCase(datasetCalcResult.getResultType())) {
			refreshDataByBigDecimal(plugin, TypeUtils.convertToDecimal(datasetCalcResult.getData()));
		} else if (DatasetResultTypeEnum.Error.getType()
				.equalsIgnoreCase(datasetCalcResult.getResultType())) {
			// An error result shows its data as a tip and leaves the grid unchanged.
			plugin.getView()
					.showTipNotification(TypeUtils.convertToString(datasetCalcResult.getData()));
		} else {
			plugin.getView()
					.showTipNotification("Not Implementation");
		}
	}

	/**
	 * Shows a scalar text result as a single row: the value goes into the first cached column and
	 * the row number is 1, so the cached column list must hold at least one column.
	 */
	protected static void refreshDataByString(EMRDatasetPreviewPlugin plugin, String val) {
		List<DatasetCalcColumnDto> columnDtos = getColumnList(plugin);
		AbstractFormDataModel iModel = (AbstractFormDataModel) plugin.getView()
				.getModel();

		EntryGrid entryGrid = plugin.getView()
				.getControl(ENTRYENTITY);

		// The delete, create and write steps are wrapped in beginInit/endInit so the whole reload
		// runs as one initialization of the model.
		iModel.beginInit();

		iModel.deleteEntryData(ENTRYENTITY);

		iModel.batchCreateNewEntryRow(ENTRYENTITY, 1);

		iModel.setValue(getSign(columnDtos.get(0)
				.getId()), val, 0);
		iModel.setValue(getSign(SeqColId), 1, 0);

		// Marks the model unchanged so the reloaded rows do not count as user edits.
		iModel.setDataChanged(false);
		iModel.endInit();

		// Goes back to the first page and clears the grid's entry state, then pushes the new rows
		// to the client.
		entryGrid.setPageIndex(1);
		entryGrid.clearEntryState();
		plugin.getView()
				.updateView(ENTRYENTITY);

	}

	/**
	 * Same steps as refreshDataByString, but the decimal value is written into the first cached
	 * column.
	 */
	private static void refreshDataByBigDecimal(EMRDatasetPreviewPlugin plugin, BigDecimal val) {
		List<DatasetCalcColumnDto> columnDtos = getColumnList(plugin);
		AbstractFormDataModel iModel = (AbstractFormDataModel) plugin.getView()
				.getModel();

		EntryGrid entryGrid = plugin.getView()
				.getControl(ENTRYENTITY);

		iModel.beginInit();

		iModel.deleteEntryData(ENTRYENTITY);

		iModel.batchCreateNewEntryRow(ENTRYENTITY, 1);

		iModel.setValue(getSign(columnDtos.get(0)
				.getId()), val, 0);
		iModel.setValue(getSign(SeqColId), 1, 0);

		iModel.setDataChanged(false);
		iModel.endInit();

		entryGrid.setPageIndex(1);
		entryGrid.clearEntryState();
		plugin.getView()
				.updateView(ENTRYENTITY);

	}

	/**
	 * Each result row is a map keyed by column number, while grid fields are keyed by column id.
	 * For example, a row {"amt": 5} with a column whose number is "amt" and id "a.1" sets field
	 * "col_a%1" to 5.
	 */
	private static void refreshDataByList(EMRDatasetPreviewPlugin plugin, List<Map<String, Object>> list) {
		List<DatasetCalcColumnDto> columnDtos = getColumnList(plugin);
		AbstractFormDataModel iModel = (AbstractFormDataModel) plugin.getView()
				.getModel();

		EntryGrid entryGrid = plugin.getView()
				.getControl(ENTRYENTITY);

		iModel.beginInit();

		iModel.deleteEntryData(ENTRYENTITY);
		// An empty result leaves the grid with no rows after the delete.
		if (list.size() > 0) {
			iModel.batchCreateNewEntryRow(ENTRYENTITY, list.size());

			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> row = list.get(i);
				Object val;
				for (DatasetCalcColumnDto dto : columnDtos) {
					val = row.get(dto.getNumber());
					// Null or absent values are skipped, so the cell stays empty.
					if (val != null) {
						iModel.setValue(getSign(dto.getId()), val, i);
					}

				}
				// Row numbers start at 1 while model row indexes start at 0.
				iModel.setValue(getSign(SeqColId), i + 1, i);
			}

		}
		iModel.setDataChanged(false);
		iModel.endInit();

		entryGrid.setPageIndex(1);
		entryGrid.clearEntryState();
		plugin.getView()
				.updateView(ENTRYENTITY);
	}

	/**
	 * Builds a field key from a column id by adding "col_" and replacing every "." with "%". For
	 * example, "12.3" becomes "col_12%3".
	 */
	private static String getSign(String param) {
		String sign = COLUMNSIGNPREFIX + param;
		sign = sign.replace(".", "%");
		return sign;
	}

	/**
	 * Columns are added only when the plugin is a DynamicPage; otherwise no columns are built.
	 */
	private static void createColumns(EMRDatasetPreviewPlugin plugin,
			List<DatasetCalcColumnDto> datasetCalcColumnDtos) {

		DynamicEntry entry = new DynamicEntry(ENTRYENTITY);

		// Ten or more columns each get 10% width and scroll horizontally; fewer share 100% with
		// the row-number column. For example, 3 columns give 100/(3+1) = 25%, and an empty list
		// gives 100%.
		LocaleString width = new LocaleString("10%");
		// 如果列大于10个,则默认显示10个,大于10的,通过横向滚动查看
		if (datasetCalcColumnDtos.size() < 10) {
			// 平均分配宽度
			int w = 100 / (datasetCalcColumnDtos.size() + 1);
			width = new LocaleString(w + "%");
		}

		if (plugin instanceof DynamicPage) {
			// Reuses the page already stored for this view, or starts a new one when there is
			// none.
			Page page = plugin.getPage(plugin.getView());
			if (page == null) {
				page = new Page();
			}
			// The row-number column, captioned "#" and centered, is added first, so it stays to
			// the left of every dataset column.
			IntegerEditElement seqElement = (IntegerEditElement) plugin.getDynamicElememt("#", getSign(SeqColId), "",
					IntegerEditElement.class, Boolean.FALSE);
			seqElement.setTextAlign("center");
			entry.addElement(seqElement);

			for (DatasetCalcColumnDto columnDto : datasetCalcColumnDtos) {

				String sign = getSign(columnDto.getId());
				// The caption joins the column name and number with "/", and the field key comes
				// from getSign, so refresh methods can address the column by its id.
				TextEditElement textEditElement = (TextEditElement) plugin.getDynamicElememt(
						columnDto.getName() + "/" + columnDto.getNumber(), sign, "", TextEditElement.class,
						Boolean.FALSE);

				textEditElement.setWidth(width);
				textEditElement.setTextAlign("left");

				// Columns of type "2" are right-aligned; every other type stays left-aligned.
				if ("2".equalsIgnoreCase(columnDto.getCol_type())) {
					textEditElement.setTextAlign("right");
				} else {
					textEditElement.setTextAlign("left");
				}

				entry.addElement(textEditElement);
			}

			// The page is stored back on the view before updatePage, so the new entry is kept with
			// the view as well as rendered.
			page.addEntry(entry);
			plugin.setPage(plugin.getView(), page);
			// 要调用updatePage对页面进行更新
			page.updatePage(plugin.getView());

		}

	}

}
