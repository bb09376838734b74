/*
 * Groups an edited dataset's content so it can be stored and passed between forms as one
 * serializable object. DatasetExpressionHelper writes its range rows and display settings as text,
 * and DatasetPreviewHelper reads its base info and rows.
 */
package kd.epm.far.business.emr.dataset.edit.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The content of an EMR dataset edited in its edit form: its base info, range rows and display
 * settings; none is edited when the base info is opened from the dataset list.
 */
public class EditInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not created by default, unlike the two fields below, so a caller reading it must expect
     * null.
     */
    private BaseInfoAreaDto baseInfo;
    /**
     * Starts empty rather than null so loops over the rows work without a check; a setter can
     * still put null back.
     */
    private List<DataRangeRowDto> dataRangeRows = new ArrayList<>(1);
    private DisplayInfoDto displayInfo = new DisplayInfoDto();

    public BaseInfoAreaDto getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(BaseInfoAreaDto baseInfo) {
        this.baseInfo = baseInfo;
    }

    public List<DataRangeRowDto> getDataRangeRows() {
        return dataRangeRows;
    }

    public void setDataRangeRows(List<DataRangeRowDto> dataRangeRows) {
        this.dataRangeRows = dataRangeRows;
    }

    public DisplayInfoDto getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(DisplayInfoDto displayInfo) {
        this.displayInfo = displayInfo;
    }
}
