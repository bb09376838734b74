/*
 * Shows a dataset's range text in a dialog for editing. On save it splits the edited description
 * into data range rows, using the model and business model ids from the form input. It then
 * returns those rows, not the raw text, to the parent form and closes.
 */
package kd.epm.far.formplugin.emr.dataset;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.Control;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.far.business.emr.dataset.edit.dto.DataRangeRowDto;
import kd.epm.far.business.emr.dataset.edit.dto.DatasetShowTextFormInput;
import kd.epm.far.business.emr.dataset.expression.DatasetExpressionSplitHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class EMRDatasetShowTextPlugin extends AbstractBaseFormPlugin {

    protected static final String MODEL = "model";
    protected static final String DESCRIPTION = "description";
    protected static final String BTN_SAVE = "btnsave";

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(Boolean.TRUE, EMRDatasetShowTextPlugin.class);

    public DatasetShowTextFormInput getFormInputParam() {
        return DisclosureFormHelper.getFormInputParam(getView(), DatasetShowTextFormInput.class,true);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DatasetShowTextFormInput formInput = getFormInputParam();
        // The model field and the description are filled from the input, so the dialog opens with
        // the current text.
        getModel().setValue(MODEL, formInput.getModelId());
        getModel().setValue(DESCRIPTION, formInput.getText());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_SAVE.equalsIgnoreCase(key)) {
            changeText();
        }
    }

    private void changeText() {
        String description = DisclosureFormHelper.getFormControlValueStr(getModel().getValue(DESCRIPTION));
        DatasetShowTextFormInput formInput = getFormInputParam();
        // Conversion uses both the model id and the business model id from the input together with
        // the edited text.
        List<DataRangeRowDto> rangeRowDtos = DatasetExpressionSplitHelper.convertToDataRangeRowDto(formInput.getModelId(),
                formInput.getBizModelId(),description);
        // The parent receives the list of DataRangeRowDto, and the dialog closes right after.
        getView().returnDataToParent(rangeRowDtos);
        getView().close();
    }

}
