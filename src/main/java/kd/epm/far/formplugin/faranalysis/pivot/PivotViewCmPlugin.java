/*
 * Configures the pivot analysis view for the case where isCM() is true and onlyAnalysis() is
 * false. When active, it hides the left panel of the split container and turns the data-set
 * settings screen into a no-op. Refreshing the F7 panel first checks the model, data set and
 * scheme. If any check fails, it collapses the parameter area. Otherwise it sends the current ids,
 * the data-set DTO and default dimension members to PivotServiceHelper.showF7Panel.
 */
package kd.epm.far.formplugin.faranalysis.pivot;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.epm.far.formplugin.faranalysis.pivot.dto.DataFormula;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotServiceHelper;

/**
 * @Description 管报数据分析
 */
public class  PivotViewCmPlugin extends AbsPivotViewPlugin {

	@Override
	protected boolean isCurPlugin() {
		// Both conditions must hold, so any view where onlyAnalysis() returns true is left to
		// other plugins.
		return isCM() && !onlyAnalysis();
	}

	@Override
	protected void handlerView() {
		if(isNotCurPlugin()){
			return;
		}
		SplitContainer splitcontainerap = getControl("splitcontainerap");
		splitcontainerap.hidePanel(SplitDirection.left, false);

	}

	@Override
	protected void openDataSetConfig() {
		//管报数据分析主界面不允许打开数据集设置界面
	}


	@Override
	public void refreshF7Panel() {
		if(isNotCurPlugin()){
			return;
		}
		// The checks short-circuit in this order, so the data set is only checked once the model
		// passes, and the scheme only once both pass.
		if (!checkModel() || !checkDataSet(true) || !checkScheme(true)) {
			//隐藏右边参数布局
			collapseParamFlex(false);
			return;
		}
		Map<String,Object> params = new HashMap<>(12);
		params.put("modelId", getCurModelId());
		params.put("datasetId", getCurDataSetId());
		params.put("scheme", getCurSchemeId());
		params.put("DataSetDto", PivotServiceHelper.getDataSetDto(getCurSchemeId(), getCurDataSetId()));
		Map<String, List<Map<String ,String>>> dimMap = getDimMap();
		// A null dimension map is replaced with an empty map, so the F7 panel always receives a
		// map under defaultMembers.
		params.put("defaultMembers", Objects.isNull(dimMap) ?  Maps.newHashMapWithExpectedSize(12) :dimMap);
		PivotServiceHelper.showF7Panel(getView(),params);

	}

	@Override
	protected Map<String, List<Map<String ,String>>> getDimMap() {
		//优先使用直接显示的参数
		Object params = getShowCustomParams();
		Map<String, List<Map<String ,String >>> dimMap = new HashMap<>(12);
		// Assumes the show custom params object is a DataFormula; its dimension parameters are the
		// only source of default members.
		Map<String, List<Map<String ,String >>> tempDimMap = ((DataFormula) params).getDimParams();
		dimMap = PivotServiceHelper.keyTransferUpper(tempDimMap);
		return dimMap;
	}


}
