/*
 * Renders form fields at runtime from a model-display input passed by a calling form, and reports
 * each value change back to that caller. After new data is created, the helper builds elements
 * from the input and places them in the "flexmain" area. The page is then rebuilt and
 * `dynamicInit` re-run. The list of generated controls is kept serialized in the page cache,
 * because later requests read it back to attach F7 listeners, filter lookups and map a changed
 * property to its item. Changes are sent to the source form id as a
 * "modelextendcontrol_propertychanged" message.
 */
package kd.epm.far.formplugin.common.model.extend;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.common.model.extend.ModelExtendControlHelper;
import kd.epm.far.business.common.model.extend.dto.ModelExtendControlInput;
import kd.epm.far.business.common.model.extend.dto.ModelExtendControlItem;
import kd.epm.far.business.epbs.EPBSFormPageHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class ModelExtendControlPlugin extends AbstractBaseFormPlugin implements DynamicPage, InetConsumerService, InetPluginProviderService, BeforeF7SelectListener {

    /**
     * Key of the container area into which every generated element is placed on each refresh.
     */
    protected static final String FLEXMAIN = "flexmain";

    /**
     * The result may be null; each caller here checks for that before using it.
     */
    private ModelExtendControlInput getFormInputParam() {
        return DisclosureFormHelper.getFormInputParam(getView(), ModelExtendControlInput.class,false);
    }

    /**
     * Gives an empty string rather than null when there is no input, so `sendMessage` always
     * receives a non-null target.
     */
    private String getSourceFormId() {
        ModelExtendControlInput input = getFormInputParam();
        return input == null ? "" : input.getSourceFormId();
    }


    @Override
    public void initialize() {
        super.initialize();
        dynamicInit();
    }

    /**
     * Control lookup is delegated to `DynamicPage`, so that generated controls can be resolved by
     * key.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        DynamicPage.super.getDynamicControl(e);
    }

    /**
     * The entity type comes from the dynamic page, so generated fields have model properties.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        getDynamicEntityType(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are re-attached from the cached list on each request. Only items whose stored
        // element class name contains "BaseEditElement" get one, and a missing control is skipped.
        List<ModelExtendControlItem> curSignList = getCurSignList();
        for (ModelExtendControlItem item : curSignList) {
            if (item.getF7SignType() != null && item.getF7SignType().contains("BaseEditElement")) {
                BasedataEdit basedataEdit = (BasedataEdit)getControl(item.getF7Sign());
                if (basedataEdit != null) {
                    basedataEdit.addBeforeF7SelectListener(this);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The input may be null; `initControl` then rebuilds an empty area.
        ModelExtendControlInput input = getFormInputParam();
        //初始化生成controls
        initControl(input);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        //是否需要过滤
        QFilter filter = null;
        List<ModelExtendControlItem> curSignList = getCurSignList();
        // The property name is matched case-insensitively against the cached signs, and the first
        // match wins.
        ModelExtendControlItem controlItem = curSignList.stream().filter(m->m.getF7Sign().equalsIgnoreCase(key)).findFirst().orElse(null);
        if (controlItem != null) {
            ModelDisplayInfoEx displayInfo = controlItem.getDisplayInfo();
            // A null filter from the helper leaves the lookup unrestricted.
            filter = ModelExtendControlHelper.getBeforeF7Filter(controlItem, displayInfo.getModelDisplayInfo());
        }
        if (filter != null) {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                    .add(filter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // An empty property name is ignored, and so is a name not found in the cached list.
        if (StringUtils.isNotEmpty(key)){
            List<ModelExtendControlItem> oldSignList = getCurSignList();
            // Calling `equalsIgnoreCase` on the key tolerates items whose sign is null.
            ModelExtendControlItem find = oldSignList.stream().filter(m->key.equalsIgnoreCase(m.getF7Sign())).findFirst().orElse(null);
            if (find != null) {
                //值发生改变
                ModelDisplayInfoEx modelDisplayInfoEx = ModelExtendControlHelper.getPropertyChangedValue(find, getModel());
                //回调短信息给父页面
                sendMessage(getSourceFormId(),new EpbsContext("modelextendcontrol_propertychanged",
                        DisclosureFormHelper.convertToString(modelDisplayInfoEx)));
            }
        }
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        // The returned result is always a fresh, untouched object; incoming data is only logged,
        // and a logging failure is caught so a result is still returned.
        EpbsOperationResult res = new EpbsOperationResult();
        try {
            try {
                log.info("ModelExtendControlPlugin receiveMessage : " + JSON.toJSONString(context.getData()));
            } catch (Exception ex) {
                log.error("ModelExtendControlPlugin receiveMessage log error", ex);
            }
        } catch (KDBizException kdBizException) {
            String msg = kdBizException.getMessage();
            this.getView().showTipNotification(msg);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。", "ModelCreatePlugin_1", "epm-far-formplugin"));
            log.error("ModelExtendControlPlugin receiveMessage fail", ex);
        }
        return res;
    }

    protected void setCurSignList(List<ModelExtendControlItem> signList){
        // Null or empty input removes the cache key, so `getCurSignList` yields a new empty list
        // instead of deserializing.
        if (signList == null || signList.size() == 0) {
            getPageCache().remove("ModelExtendControlPlugin_SigList");
        } else {
            getPageCache().put("ModelExtendControlPlugin_SigList", toByteSerialized(signList));
        }
    }

    protected List<ModelExtendControlItem> getCurSignList() {
        String data = getPageCache().get("ModelExtendControlPlugin_SigList");
        if (StringUtils.isEmpty(data)) {
            // A new mutable list is returned when nothing is cached, so callers can iterate it
            // without a null check.
            return new ArrayList<>(1);
        }
        return (List<ModelExtendControlItem>) deSerializedBytes(data);
    }

    /**
     * 初始化界面控件，input参数可能为Null
     */
    protected void initControl(ModelExtendControlInput input) {
        // With null input no elements are created, but `refreshElement` still runs and hides any
        // previously generated controls.
        List<Element> elements = new ArrayList<>(1);
        if (input != null) {
            elements = ModelExtendControlHelper.createElements(input.getModelDisplayInfoEx());
        }
        refreshElement(input, elements);
        // Defaults are applied only after `refreshElement`, once the elements are on the page.
        if (input != null) {
            //设置默认值
            ModelExtendControlHelper.setElementDefaultValue(input.getModelDisplayInfoEx(), elements, this);
        }
    }

    /**
     * 动态刷新控件
     *
     * @param elements 界面控件
     */
    protected void refreshElement(ModelExtendControlInput input, List<Element> elements) {
        List<ModelExtendControlItem> oldSignList = getCurSignList();
        if (oldSignList.size() > 0) {
            // Old controls are hidden by sign, not removed, before the new set is added.
            this.getView().setVisible(false, oldSignList.stream().map(m->m.getF7Sign()).collect(Collectors.toList()).toArray(new String[0]));
        }
        List<ModelExtendControlItem> newSignList = new ArrayList<>(1);
        Area mainArea = new Area(FLEXMAIN);
        if (elements.size() > 0) {
            for (Element element : elements) {
                mainArea.addElement(element);
                // An item is recorded per element only with input, and each item keeps the
                // element's class name, which `registerListener` later tests.
                if (input != null) {
                    newSignList.add(new ModelExtendControlItem(input.getModelDisplayInfoEx(),
                            element.getClass().getName(),
                            element.getSign()));
                }
            }
        }
        // Only the main area is passed to the page update.
        List<Area> areaList = new ArrayList<>(3);
        //资源层次
        areaList.add(mainArea);
        //更新页面资源
        EPBSFormPageHelper.updatePage(this, this.getView(), areaList);
        //刷新
        dynamicInit();
        // The cache is written last; later requests rely on it to map property names to items.
        setCurSignList(newSignList);
    }
}
