/*
 * Drives the dialog that collects a dataset's number, name, catalog and type. afterCreateNewData
 * picks edit mode when the save request carries a valid dataset id and add mode otherwise; both
 * fill the same five model fields. beforeF7Select limits the catalog picker's list and tree to the
 * current model and to catalogs the user may read and write. Clicking OK builds an
 * EMRDatasetSaveInfo from the form values and the input and saves it. When a valid id comes back,
 * the dialog shows a success tip on the parent page, returns the id to the parent and closes.
 */
package kd.epm.far.formplugin.emr.dataset;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.far.business.common.dataset.catalog.DatasetCatalogHelper;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.emr.dataset.edit.EMRDatasetEditHelper;
import kd.epm.far.business.emr.dataset.edit.dto.EMRDatasetSaveInfo;
import kd.epm.far.business.emr.dataset.edit.dto.EMRDatasetSaveInput;
import kd.epm.far.business.emr.dataset.edit.dto.EditInfoDto;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class EMRDatasetInfoPlugin extends AbstractBaseFormPlugin {

    /**
     * Model field keys; CATELOG is also the key of the catalog basedata control whose F7 is
     * filtered.
     */
    protected static final String MODEL = "model";
    protected static final String NUMBER = "number";
    protected static final String NAME = "name";
    protected static final String TYPE = "type";
    protected static final String CATELOG = "catelog";
    protected static final String BTNOK = "btnok";

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(Boolean.TRUE, EMRDatasetInfoPlugin.class);

    public EMRDatasetSaveInput getFormInputParam() {
        return DisclosureFormHelper.getFormInputParam(getView(), EMRDatasetSaveInput.class,true);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(BTNOK);
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(CATELOG);
        datasetBasedata.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        EMRDatasetSaveInput saveInput = this.getFormInputParam();

        // The mode depends only on LongUtil.isvalidLong of the request's dataset id; any id it
        // rejects leads to add mode.
        if (LongUtil.isvalidLong(saveInput.getSaveRequest().getDsId())) {
            initEidt(saveInput);
        } else {
            initAdd(saveInput);
        }
    }

    /**
     * 初始化编辑情况下的数据
     * @param saveInput
     */
    protected void initEidt(EMRDatasetSaveInput saveInput) {
        // Fallbacks used when the dataset cannot be read: empty number and name, catalog 0 and the
        // multiple-row type.
        String dsNumber = "";
        String dsName = "";
        Long catelogId = 0L;
        //多行
        String type = DataSetTypeEnum.MULTIPLE_ROW.getType();

        Long dsId = saveInput.getSaveRequest().getDsId();
        DynamicObject dataSetDy = DatasetDataReader.getDataSet(dsId,true);

        if (dataSetDy != null) {
            dsNumber = dataSetDy.getString("number");
            dsName = dataSetDy.getString("name");
            // The catalog id comes from the dataset's category reference.
            catelogId = dataSetDy.getLong("category.id");
            type = dataSetDy.getString("type");
        }
        this.getModel().setValue(MODEL, saveInput.getSaveRequest().getDmModelId());
        this.getModel().setValue(NUMBER, dsNumber);
        this.getModel().setValue(NAME, dsName);
        this.getModel().setValue(CATELOG, catelogId);
        this.getModel().setValue(TYPE, type);

        // When editing, type and number are locked so an existing dataset keeps them; name and
        // catalog stay editable.
        this.getView().setEnable(Boolean.FALSE, new String[]{TYPE, NUMBER});
    }

    /**
     * 初始化新增的数据
     * @param saveInput
     */
    protected void initAdd(EMRDatasetSaveInput saveInput) {
        String dsNumber = "";
        String dsName = "";
        Long catelogId = 0L;
        String type = DataSetTypeEnum.MULTIPLE_ROW.getType();

        // Add mode needs the edit info because the type is taken from its base info; without it a
        // localized business exception stops the form setup.
        if (saveInput.getEditInfoDto() == null) {
            throw new KDBizException(ResManager.loadKDString("数据集的详情信息不存在。","EMR_Plugin_05",
                    "epm-far-formplugin",new Object[0]));
        }
        // The type always comes from the edit info, replacing the multiple-row default set above.
        type = saveInput.getEditInfoDto().getBaseInfo().getType();

        //复制的时候
        if (LongUtil.isvalidLong(saveInput.getSaveRequest().getCopyDsId())) {
            DynamicObject dataSetDy = DatasetDataReader.getDataSet(saveInput.getSaveRequest().getCopyDsId(), false);
            if (dataSetDy != null) {
                dsNumber = dataSetDy.getString("number") + "_copy";
                dsName = dataSetDy.getString("name") + "_copy";
                catelogId = dataSetDy.getLong("category.id");
            }
        }
        //无目录时默认取根目录
        if (!LongUtil.isvalidLong(catelogId)) {
            DynamicObject root = DatasetCatalogHelper.getAndCreateChapterCatalogRoot(saveInput.getSaveRequest().getDmModelId());
            if (root != null) {
                catelogId = root.getLong("id");
            }
        }

        this.getModel().setValue(MODEL, saveInput.getSaveRequest().getDmModelId());
        this.getModel().setValue(NUMBER, dsNumber);
        this.getModel().setValue(NAME, dsName);
        this.getModel().setValue(CATELOG, catelogId);
        this.getModel().setValue(TYPE, type);

        // In add mode only the type is locked, so a new or copied dataset's number can be changed.
        this.getView().setEnable(Boolean.FALSE, new String[]{TYPE});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (CATELOG.equals(key)) {
            // The permission filter uses getModelId, while the equality filters below use
            // getDMModelId.
            Long modelId = LongUtil.toLong(this.getModelId());

            //目录无权限问题
            List<QFilter> filterList = new ArrayList<QFilter>(2);
            filterList.add(new QFilter("model","=",getDMModelId()));

            // The same permission filter goes into both the list filters and the tree filters, so
            // the tree cannot show catalogs the list would hide.
            QFilter permqFilter = PermissionHelper.getReadAndWritePermFilter(modelId, "far_datasetcategory");
            filterList.add(permqFilter);
            evt.setCustomQFilters(filterList);

            //树控件过滤
            List<QFilter> filterList2 = new ArrayList<QFilter>(2);
            filterList2.add(new QFilter("model","=",getDMModelId()));
            filterList2.add(permqFilter);
            // Relies on the catalog F7 being opened with a ListShowParameter that has a tree
            // filter parameter.
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            fsp.getTreeFilterParameter().setQFilters(filterList2);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTNOK.equalsIgnoreCase(key)) {
            save();
        }
    }

    protected void save() {
        EMRDatasetSaveInput saveInput = this.getFormInputParam();
        // If saving throws a business exception, dsId stays 0, the success branch is skipped and
        // the dialog stays open with the tip shown.
        Long dsId = 0L;
        try {
            EMRDatasetSaveInfo saveInfo = new EMRDatasetSaveInfo();
            saveInfo.setDsId(saveInput.getSaveRequest().getDsId());
            saveInfo.setNumber(DisclosureFormHelper.getFormControlValueStr((this.getModel().getValue(NUMBER))));
            saveInfo.setName(DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue(NAME)));

            // The catalog is read as a long from the basedata value picked in the F7.
            saveInfo.setCatelog(DisclosureFormHelper.getFormControlValueLong(this.getModel().getValue(CATELOG)));
            saveInfo.setDmModelId(saveInput.getSaveRequest().getDmModelId());

            //信息编辑DTO
            saveInfo.setEditInfoDto(saveInput.getEditInfoDto());
            //编辑情况获取信息
            if (LongUtil.isvalidLong(saveInfo.getDsId()) && saveInfo.getEditInfoDto() == null) {
                EditInfoDto editInfoDto = EMRDatasetEditHelper.getModel(saveInput.getSaveRequest().getDsId(), true);
                saveInfo.setEditInfoDto(editInfoDto);
            }

            // The save returns the dataset id; a valid id is what marks success below.
            dsId = EMRDatasetEditHelper.save(this.getBizAppId(), saveInfo);
        } catch (KDBizException kdBizException) {
            this.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            // Any non-business exception is rethrown unchanged.
            throw ex;
        }
        // Success is decided only by the returned id being valid, not by the absence of an
        // exception.
        if (LongUtil.isvalidLong(dsId)) {

            DisclosureFormHelper.showSuccessTipsByParentPage(this.getView(), ResManager.loadKDString("保存成功。",
                    "DatasetSingleNewPlugin_2", "epm-far-formplugin", new Object[0]));
            this.getView().returnDataToParent(dsId);
            this.getView().close();
        }
    }

}
