/*
 * Form plugin that views a theme analysis and pushes page configuration and commands to the
 * front-end view through SendToVue. It reads the model id and theme analysis id from the form's
 * custom parameters, keeping the analysis id in the page cache. On creation it stores that id,
 * shows the preview, full-screen and refresh buttons, hides the query panel, and loads the data.
 * Toolbar items preview, reload or switch to full screen, and preview and reload first require
 * theme data to exist. Front-end custom events are recorded by callback type. A dimension member
 * picked in F7 is saved as a default parameter of the page that requested it.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

public class ThemeAnalysisViewPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener {

    private static final String KEY_THEMEANALYSISID = "KEY_THEMEANALYSISID";

    private static final String CTL_TOOLBAR_AP = "toolbarap";

    private static final String FLEXPANELAPQUERY = "flexpanelapquery";

    private static final String BTN_PREVIEW = "btn_preview";

    private static final String BTN_ALLSCREEN = "btn_allscreen";

    private static final String BTN_REFRESH = "btn_refresh";

    private static final String BTN_CLOSE = "btn_close";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(CTL_TOOLBAR_AP);
        addClickListeners(BTN_PREVIEW,BTN_ALLSCREEN,BTN_REFRESH,BTN_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The id must be cached before dataInit runs, because getThemeAnalysisId reads it back
        // from the page cache.
        initThemeAnalysisId();
        changeView(true);
        dataInit();
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        // A thematic-analysis link is refused when its openStyle is newWindows and this form was
        // itself opened with a newWindows custom parameter. In that case the event stops here with
        // a tip and never reaches the base handling.
        if(eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_THEMATICANALYSIS.toString())) {
            Object newWindows = this.getView().getFormShowParameter().getCustomParam("newWindows");
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            String openStyle = jsonObject.getString("openStyle");
            if("newWindows".equals(openStyle) && newWindows != null){
                this.getView().showTipNotification(ResManager.loadKDString("新窗口下暂不支持多次数据链接。","AnalysisPreviewPlugin_11","epm-far-formplugin",new Object[0]));
                return;
            }
        }
        super.customEvent(evt);
        try {
            // valueOf throws for an event name that is not a CallBackType constant; the catch
            // below only logs it, so such an event is neither recorded nor reported to the user.
            AnalysisDesignConstants.CallBackType callBackType = AnalysisDesignConstants.CallBackType.valueOf(eventName);
            putCallBackType(callBackType, eventArgs);
            // For a refresh-and-save event, the board named by selectId in the arguments is first
            // updated from the event arguments, and only then is the view item refreshed.
            if(eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_ITEM_REFRESHANDSAVE.toString())){
                JSONObject jsonObject = JSON.parseObject(eventArgs);
                String themeAnalysisId = jsonObject.getString("selectId");
                AnalysisServiceHelper.updateDynamicObject(eventArgs,themeAnalysisId,"far_themeanalysisboard");
                evItemRefresh(eventArgs);
            }
        } catch (Exception ex){
            log.error(ex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case BTN_PREVIEW:
                // Throws a KDBizException when the model holds no data for this analysis, so
                // neither the preview command nor the reload is sent.
                checkExistThemeData();
                this.SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_PREVIEW));
                break;
            case BTN_REFRESH:
                checkExistThemeData();
                dataInit();
                break;
            case BTN_ALLSCREEN:
                allScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches page configuration, i18n and theme for the current model and analysis, then sends
     * them as an init result with the first flag false. Any failure goes to the base dataError
     * instead of propagating.
     */
    private void dataInit(){
        try {
            Map<String, Object> themeResult = AnalysisServiceHelper.getDataEditByThemeAnalysis(this.getDmModelId(), this.getThemeAnalysisId(),isEMR());
            this.SendToVue(AnalysisDesignHelper.themeInitResult(false,themeResult.get("pageConfig"), themeResult.get("i18n"), themeResult.get("theme"),isEMR()));
        } catch (Exception ex) {
            super.dataError(ex);
        }
    }

    private void checkExistThemeData(){
        boolean isExistThemeData = AnalysisServiceHelper.isExistThemeData(this.getDmModelId(), this.getThemeAnalysisId());
        if(!isExistThemeData){
            throw new KDBizException(ResManager.loadKDString("预览数据为空。","AnalysisPreviewPlugin_0","epm-far-formplugin",new Object[0]));
        }
    }

    private void allScreen(){
        this.SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_FULLSCREEN));
    }

    @Override
    public Long getDmModelId(){
        // The cast expects dmmodelid to have been put as a Long; an absent parameter yields null.
        Long modelId = (Long) this.getFormCustomParam("dmmodelid");
        return modelId;
    }

    private void initThemeAnalysisId(){
        Long id = (Long) this.getFormCustomParam("themeAnalysisId");
        // A missing id is stored as the string 0, which getThemeAnalysisId treats like an empty
        // cache entry.
        this.getPageCache().put(KEY_THEMEANALYSISID, Objects.nonNull(id) ? id.toString() : "0");
    }

    protected Long getThemeAnalysisId(){
        Long templateId = null;
        String templateIdTemp = this.getPageCache().get(KEY_THEMEANALYSISID);
        // A cached value such as 1001 is parsed back to a Long. When the cache holds 0 or nothing,
        // the form parameter named KEY_THEMEANALYSISID is used instead, and it may be null.
        if(StringUtils.isNotEmpty(templateIdTemp) && !Objects.equals("0", templateIdTemp)){
            templateId = Long.valueOf(templateIdTemp);
        } else {
            templateId = (Long) this.getFormCustomParam("KEY_THEMEANALYSISID");
        }
        return templateId;
    }

    private void changeView(boolean designView){
        // designView only toggles the three action buttons; the query panel is hidden whatever the
        // flag is.
        this.getView().setVisible(designView,BTN_PREVIEW,BTN_ALLSCREEN,BTN_REFRESH);
        this.getView().setVisible(false,FLEXPANELAPQUERY);
    }

    @Override
    protected boolean dimMemberReturn(Object returnData){
        // Returns false at once when the base class rejects the returned member, so nothing is
        // saved.
        if(!super.dimMemberReturn(returnData)){
            return false;
        }
        JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DIM_F7);
        if (Objects.nonNull(jsonObject)) {
            String pageId = jsonObject.getString("pageId");
            // Without a pageId nothing is saved, but the selection is still accepted.
            if (StringUtils.isEmpty(pageId)) {
                return true;
            }
            // The dimension's shortNumber is the key under which the member's id, name and number
            // are stored as a default for the page given by pageId.
            String dimKey = jsonObject.getJSONObject("dim").getString("shortNumber");
            Map<String, Object> memberMap = new HashMap<>(3);
            memberMap.put("id", ((DynamicObject) returnData).getString("id"));
            memberMap.put("name", ((DynamicObject) returnData).getString("name"));
            memberMap.put("number", ((DynamicObject) returnData).getString("number"));
            AnalysisServiceHelper.saveThemeAnlysisDefaultParam(this.getDmModelId(), LongUtil.toLong(pageId), dimKey, memberMap);
        }
        return true;
    }
}
