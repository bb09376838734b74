/*
 * Base of the conversion from a disclosure component to a board item: a subclass supplies only the
 * target type, and changeToAnalysisProporties does the rest on an object parsed from the settings
 * text.
 */
package kd.epm.far.formplugin.faranalysis.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A component of a disclosure report (fidm_modulerepository) shown on an analysis board: its
 * settings are turned into an item of the board of the component type getAnalysisType.
 */
public abstract class AbstractCompoments {

    /**
     * The source module record, read for its id, number, name and datasetid.
     */
    protected final DynamicObject module;

    protected AbstractCompoments(DynamicObject module) {
        this.module = module;
    }

    /** The number of the board's component type (ModuleEnum number) the module becomes. */
    protected abstract String getAnalysisType();

    /**
     * The item of a board from the module's settings (JSON of its current version): the module's
     * id, number and name with the board's component type; the dataset and display settings are
     * kept as they are. Empty settings give an empty text.
     */
    public String changeToAnalysisProporties(String properties, Long dmModelId, Long modelId, Long chapterId) {
        // Blank or null settings return before parsing, so JSON.parseObject never receives empty
        // text.
        if (properties == null || properties.trim().isEmpty()) {
            return "";
        }
        JSONObject item = JSON.parseObject(properties);
        item.put("id", module.getString("id"));
        item.put("number", module.getString("number"));
        item.put("name", module.getString("name"));
        item.put("type", getAnalysisType());
        // An existing dataset object is left as it is; only a missing one is built from the
        // module's datasetid.
        if (item.getJSONObject("dataset") == null) {
            JSONObject dataset = new JSONObject();
            dataset.put("id", module.getString("datasetid"));
            item.put("dataset", dataset);
        }
        return item.toJSONString();
    }
}
