/*
 * Import payload for single datasets: the target model type, the list of dataset records, and a
 * version tag that is fixed when the object is created.
 */
package kd.epm.far.formplugin.common.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataSetSingleImportDto implements Serializable {

    private static final long serialVersionUID = -3878104003637822344L;

    // 该数据集可使用在哪个类型的模型下
    private String modelType = "1";

    private List<DatasetSingleTmpModel> datasetSingleTmpModels = new ArrayList<>();

    /**
     * Set from getSystemImportVer() during construction. There is no setter, so the value can
     * change only through serialization.
     */
    private String ver = getSystemImportVer();

    /**
     * The caller's list is stored as given, so a null list passed here replaces the empty default.
     */
    public DataSetSingleImportDto(String modelType,List<DatasetSingleTmpModel> datasetSingleTmpModels){
        this.modelType = modelType;
        this.datasetSingleTmpModels = datasetSingleTmpModels;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public List<DatasetSingleTmpModel> getDatasetSingleTmpModels() {
        return datasetSingleTmpModels;
    }

    /**
     * A null argument is ignored, so the setter never swaps out a non-null list for null.
     */
    public void setDatasetSingleTmpModels(List<DatasetSingleTmpModel> datasetSingleTmpModels) {
        if(datasetSingleTmpModels!=null){
            this.datasetSingleTmpModels = datasetSingleTmpModels;
        }
    }

    public String getVer() {
        return ver;
    }

    public static String getSystemImportVer() {
        return "2024/11/28.V1";
    }
}
