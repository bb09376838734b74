/*
 * Implements the dataset page operations by always reading the saved dataset and reading field
 * values through utility conversions. It fills combo controls from (number, name, id) tuples.
 */
package kd.epm.far.business.common.dataset.operatestrategy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;

/**
 * The dataset operations of the query (display) page.
 */
public class QueryDataSetOperate implements IDataSetOperate {

    /** The dataset as saved, whatever the status; a copy has no id until it is saved. */
    @Override
    public DatasetDto buildDataSetDto(DatasetDto dto, OperationStatus status, long datasetId, Boolean isCopy) {
        // The dataset from the page and the form status do not affect the result. The dataset is
        // reloaded from its id every time.
        DatasetDto saved = DatasetUtil.getSingleDataSetDto(datasetId);
        // A null isCopy counts as not a copy.
        if (Boolean.TRUE.equals(isCopy)) {
            saved.setId(null);
        }
        return saved;
    }

    @Override
    public String getStringValue(String key, IDataModel model) {
        return TypeConversionUtil.getStringValue(key, model);
    }

    @Override
    public long getLongValue(String key, IDataModel model) {
        return LongUtil.toLong(model.getValue(key));
    }

    @Override
    public void buildComboEditForTuple(IFormView view, List<Tuple<String, String, String>> data, String key) {
        List<ComboItem> items = new ArrayList<>(data.size());
        for (Tuple<String, String, String> tuple : data) {
            // The number in p1 is not used for the option; the name is shown and the id is the
            // value chosen.
            items.add(new ComboItem(new LocaleString(tuple.p2), tuple.p3));
        }
        // The control under the key must be a ComboEdit; any other control type makes this
        // assignment throw ClassCastException.
        ComboEdit comboEdit = view.getControl(key);
        // Replaces any options the combo already had.
        comboEdit.setComboItems(items);
    }
}
