/*
 * Lets the user assign each member of one dimension to a map area. On open, the dataset's data
 * source gives a ModelStrategyEx, and the dimension whose short number or number equals dimNumber
 * is looked up in it. One entry row per member is then filled with its number, its name and any
 * area preset in mapping. On OK, only rows with an area are collected into a JSON object of member
 * number to area, which is returned to the parent before the form closes.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 地图位置映射（far_map_mapping）：数据集所取模型中维度（dimNumber）的成员，各自映射到的地图区域，
 * 按 mapping（成员编码: 区域）预置，确定后以同样结构返回
 */
public class AnalysisMapMappingPlugin extends AbstractBaseFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object datasetId = this.getFormCustomParam("datasetId");
        String dimNumber = (String) this.getFormCustomParam("dimNumber");
        Object mappingParam = this.getFormCustomParam("mapping");
        // Without a mapping parameter every area starts blank.
        JSONObject mapping = mappingParam == null ? new JSONObject() : JSON.parseObject(mappingParam.toString());
        // datasetId is required here; a null value throws before any row is built.
        DatasetDto dto = DatasetUtil.getSingleDataSetDto(Long.valueOf(datasetId.toString()));
        ModelStrategyEx model = new ModelStrategyEx(dto.getDataSrcId(), DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId()).getType());
        // The short number is matched as well as the full number, and the first match in model
        // order wins.
        DimensionInfo dim = model.getDim().getDimList().stream()
                .filter(d -> dimNumber.equals(d.getShortNumber()) || dimNumber.equals(d.getNumber())).findFirst().orElse(null);
        if (dim == null) {
            // When no dimension matches, the entry stays empty and OK returns {}.
            return;
        }
        // Integer.MAX_VALUE as the limit asks for every member of the dimension.
        for (DimMemberInfo member : model.getDimMember().getMemberList(dim, null, Integer.MAX_VALUE)) {
            int row = this.getModel().createNewEntryRow(ENTRY);
            this.getModel().setValue("number", member.getNumber(), row);
            this.getModel().setValue("name", member.getName(), row);
            // A member absent from mapping gets a null area.
            this.getModel().setValue("area", mapping.getString(member.getNumber()), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks on any button other than OK are ignored.
        if (!BTNOK.equals(((Button) evt.getSource()).getKey())) {
            return;
        }
        JSONObject mapping = new JSONObject();
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
            // Blank areas are dropped, so clearing a row's area removes that member from the
            // result; if two rows share a number, the later row wins.
            if (StringUtils.isNotEmpty(row.getString("area"))) {
                mapping.put(row.getString("number"), row.getString("area"));
            }
        }
        this.getView().returnDataToParent(mapping);
        this.getView().close();
    }
}
