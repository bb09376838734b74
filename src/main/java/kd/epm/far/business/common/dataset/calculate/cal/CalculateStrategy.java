package kd.epm.far.business.common.dataset.calculate.cal;

import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;

/**
 * Chooses how a dataset is calculated, by its source.
 */
public class CalculateStrategy {

    /** Whether the dataset reads an uploaded CSV source. */
    public static boolean checkIsCSV(DatasetDto dto) {
        return DataSrcTypeEnum.CSV.getType().equals(dto.getDataSrcType());
    }
}
