package kd.epm.far.business.common.dataset.operatestrategy;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.common.common.Tuple;

/**
 * What a dataset page does with the dataset it edits: loads it and reads its fields.
 */
public interface IDataSetOperate {

    /** The saved dataset to edit or copy in a form of a status (dto: the page's dataset so far). */
    DatasetDto buildDataSetDto(DatasetDto dto, OperationStatus status, long datasetId, Boolean isCopy);

    /** A field's value as text; null when it has none. */
    String getStringValue(String key, IDataModel model);

    /** A field's value as an id; 0 when it has none. */
    long getLongValue(String key, IDataModel model);

    /** Fills a combo of the view with (number, name, id) options: the name shown, the id chosen. */
    void buildComboEditForTuple(IFormView view, List<Tuple<String, String, String>> data, String key);
}
