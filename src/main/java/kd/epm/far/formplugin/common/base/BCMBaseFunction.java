/*
 * Default methods that a form plugin mixes in by supplying its AbstractFormPlugin through
 * getPlugin(); every method reaches the view, model, page cache and show parameters through that
 * plugin. They gate form opening on license checks, find the current model id and the disclosure
 * model id, and cache both per thread. When the implementer is also a DynamicPage, the value,
 * property-change, entity-type and control hooks route fields through the page's Element objects,
 * so field values live in the page cache alongside the model. They also run permission checks,
 * Excel export through an import template, and JSON temp files for download.
 */
package kd.epm.far.formplugin.common.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.export.ExportUtil;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.Page;
import kd.epm.far.common.common.cache.CacheKey;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.DownFileUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.common.common.util.ThrowableHelper;
import kd.epm.far.formplugin.common.dataset.DatasetSingleTmpModel;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.license.BcmLicenceControl;
import kd.epm.far.formplugin.common.util.BcmBasePluginUtil;
import kd.epm.far.formplugin.common.util.ModelUtil;

import org.apache.commons.collections.CollectionUtils;

public interface BCMBaseFunction {

    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * logger; export and download failures are written to it.
     */
    WatchLogger watchlogger = BcmLogFactory.getWatchLogInstance(true,BCMBaseFunction.class);

    /**
     * The only abstract member. It must return a plugin whose view is attached, because nearly
     * every default method below dereferences getPlugin().getView() without a null check.
     */
    AbstractFormPlugin getPlugin();

    /**
     * Grants the open right, then runs two license checks in order: the version check returns a
     * message, and any non-empty message cancels the open and skips the second check. The
     * per-app/per-form check cancels only when it returns a result without a license, so a null
     * result lets the form open.
     */
    default void bcmPreOpen(PreOpenFormEventArgs e) {
        FormShowParameter fs = (FormShowParameter)e.getSource();
        fs.setHasRight(true);
        String formId = fs.getFormId();
        String appId = e.getFormShowParameter().getAppId();
        String msg = BcmLicenceControl.checkByVersion(fs);
        if(StringUtils.isNotEmpty(msg)){
            e.setCancel(true);
            e.setCancelMessage(msg);
            return;
        }
        LicenseCheckResult re=null;
        re = BcmLicenceControl.check(appId, formId);
        if(re!=null && !re.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(re.getMsg());
        }
    }

    /**
     * The per-thread cache key does not include the view, so every plugin in the same request
     * thread gets the first non-zero id found. Zero is never cached: if the first call finds 123,
     * later calls return 123 from the cache, but a result of 0 is reloaded on every call.
     */
    default long getModelId() {
        Object model = ThreadCache.get(CacheKey.PrefixString + "getModelId");
        if(model != null){
            return LongUtil.toLong(model);
        }
        long modelid = loadModelId();
        if(modelid != 0) {
            ThreadCache.put(CacheKey.PrefixString + "getModelId",modelid);
        }
        return modelid;
    }

    /**
     * Looks for the id in this order: the "model" field, the "modelbd" field, the page cache entry
     * KEY_MODEL_ID, then the form custom parameter of the same name. A field is used only when the
     * entity declares it and its value is a DynamicObject; an empty reference falls through to the
     * next source. A non-numeric cached string makes Long.parseLong throw NumberFormatException.
     */
    default Long loadModelId() {
        if(getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
            Object model = getPlugin().getView().getModel().getValue("model");
            if (model instanceof DynamicObject) {
                return (((DynamicObject) model).getLong("id"));
            }
        }
        if(getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("modelbd")) {
            Object model = getPlugin().getView().getModel().getValue("modelbd");
            if (model instanceof DynamicObject) {
                return (((DynamicObject) model).getLong("id"));
            }
        }
        String modelId=getPlugin().getPageCache().get("KEY_MODEL_ID");
        if(StringUtils.isEmpty(modelId)){
            modelId = getFormCustomParam("KEY_MODEL_ID")==null?"":getFormCustomParam("KEY_MODEL_ID").toString();
        }
        // Empty or the literal "null" both count as absent. Writing "0" back means the next call
        // finds "0" in the page cache and returns 0 from parseLong without reading the custom
        // parameter again.
        if(StringUtils.isEmpty(modelId) || "null".equals(modelId)){
            getPlugin().getPageCache().put("KEY_MODEL_ID","0");
            getPlugin().getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", 0);
            return 0l;
        }else{
            return Long.parseLong(modelId);
        }
    }

    default Long getDMModelId() {
        Object id = getDiscModelId();
        return LongUtil.toLong(id);
    }

    /**
     * Same per-thread caching as getModelId but under the user-memory key: only a non-zero result
     * from getUserSelect is stored, so 0 is recomputed on every call.
     */
    default Long getDiscModelId() {
        Object model = ThreadCache.get(CacheKey.PrefixString + CacheKey.USERMEMORY_KEY);
        if(model != null) {
           return LongUtil.toLong(model);
        }
        long modelid = getUserSelect();
        if(modelid != 0) {
            ThreadCache.put(CacheKey.PrefixString + CacheKey.USERMEMORY_KEY, modelid);
        }
        return modelid;
    }

    /**
     * Reads the far_usermemory row for the current user and the application's sign. It returns 0
     * when there is no row or when the referenced model's status is "0"; otherwise it returns the
     * stored model id.
     */
    default Long getUserMemoryModelId(){
        ApplicationTypeEnum applicationTypeEnum = getApplicationType();
        Long modifier = getUserId();
        String appSign = applicationTypeEnum.getOIndex();
        QFilter[] filters = {new QFilter("modifier", "=", modifier),
                new QFilter("appsign", "=", appSign)};

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_usermemory", "modelid,modelid.status", filters);
        Long dmModelId = 0L;
        if (Objects.nonNull(dynamicObject)) {
            String modelStatus = dynamicObject.getString("modelid.status");
            if("0".equals(modelStatus)){
                return dmModelId;
            }
            dmModelId = dynamicObject.getLong("modelid");
        }
        return dmModelId;
    }
    
    /**
     * The "model" field wins, then the page cache entry "dmmodelid", then the custom parameter of
     * the same name, with "0" treated like absent. Only the user-memory fallback is filtered by
     * the user's fidm_model dimension permission. Full permission returns it as is, otherwise it
     * must be in the permitted set, else 0.
     */
    default Long getUserSelect(){
        if(getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
            Object model = getPlugin().getView().getModel().getValue("model");
            if (model instanceof DynamicObject) {
                return (((DynamicObject) model).getLong("id"));
            }
        }
        String modelId=getPlugin().getPageCache().get("dmmodelid");
        if(StringUtils.isEmpty(modelId)){
            modelId = getFormCustomParam("dmmodelid")==null?"":getFormCustomParam("dmmodelid").toString();
        }
        if(StringUtils.isNotEmpty(modelId) && !"0".equals(modelId)){
            return LongUtil.toLong(modelId);
        }else{
            Long dmmodelId = getUserMemoryModelId();
            if(0 == dmmodelId) {
                return 0L;
            }
            HasPermDimObjResult permresult = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "fidm_model");
            if(permresult.hasAllDimObjPerm()){
                return LongUtil.toLong(dmmodelId);
            }
            if(permresult.getHasPermDimObjs().contains(dmmodelId))
                return dmmodelId;
            else
                return 0L;
        }
    }

    /**
     * Parses the request context's user id string, so a non-numeric id throws
     * NumberFormatException.
     */
    default long getUserId(){
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * A null input returns null. The generic cast is unchecked, so a type mismatch surfaces as a
     * ClassCastException at the caller's assignment, not here.
     */
    default  <T> T deSerializedBytes(String serial){
        return serial==null?null:(T) ObjectSerialUtil.deSerializedBytes(serial);
    }
    default String toByteSerialized(Object t){
        return ObjectSerialUtil.toByteSerialized(t);
    }

    /**
     * The cast is unchecked; a caller that expects the wrong type fails at its own assignment.
     */
    default  <T> T getFormCustomParam(String key){
        return (T)getPlugin().getView().getFormShowParameter().getCustomParam(key);
    }

    default <T> T getFormCustomParam(FormShowParameter showParameter, String key) {
        return (T) showParameter.getCustomParam(key);
    }


    /**
     * Only a DynamicPage with a page has any effect. For a changeable page the model's data entity
     * is fetched before the page binds its control mapping to the view.
     */
    default void bcmInit(){
        if(this instanceof DynamicPage){
            DynamicPage dp = (DynamicPage)this;
            Page page = dp.getPage(getPlugin().getView());
            if(page != null) {
                if(page.isChangeable()) {
                    getPlugin().getView().getModel().getDataEntity();
                }
                ((DynamicPage)this).getPage(getPlugin().getView()).bindCtrlMapping(getPlugin().getView());
            }
        }
    }


    /**
     * Updates the cache only when the page caches and knows the changed property. Only the first
     * entry of the change set is copied into the element's page-cache slot, so for a multi-row
     * change the element keeps row 0's new value. The page is then stored again with setPage.
     */
    default void bcmProChange(PropertyChangedArgs e) {
        if(this instanceof DynamicPage){
            String propertyName = e.getProperty().getName();
            DynamicPage dp = (DynamicPage)this;
            if(dp.needCache()){
                Page page = dp.getPage(getPlugin().getView());
                if(page != null){
                    Element ele = page.findElementBySign(propertyName);
                    if(ele != null){
                        ele.setValue(getPlugin().getPageCache(), e.getChangeSet()[0].getNewValue());
                        dp.setPage(getPlugin().getView(), page);
                    }
                }
            }
        }
    }

    /**
     * 获取实体键值
     */
    default Object getValue(String sign){
        // Reads the cached element value instead of the model when this is a caching DynamicPage
        // and the page has an element for the sign. Otherwise, and whenever the element is
        // missing, the model value is returned. A missing page shows a tip and returns null.
        if(this instanceof DynamicPage){
            DynamicPage dp = (DynamicPage)this;
            if(dp.needCache()){
                Page page = dp.getPage(getPlugin().getView());
                if(null == page) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择情景","BCMBaseFunction_2","epm-far-formplugin"));
                    return null;
                }
                Element ele = page.findElementBySign(sign);
                if(ele != null){
                    Object ori = getPlugin().getView().getModel().getValue(sign);
                    // For a multi-value base-data field the model's own collection is cleared and
                    // refilled: each cached object becomes a new row's fbasedataid. This
                    // overwrites the model with the cache, and a null cached list leaves the model
                    // untouched.
                    if(ori instanceof DynamicObjectCollection){
                        List<DynamicObject> relist = (List<DynamicObject>)ele.getValue(getPlugin().getPageCache());
                        if (relist == null) {
                            return getPlugin().getView().getModel().getValue(sign);
                        }
                        DynamicObjectCollection result = (DynamicObjectCollection)ori;
                        result.clear();
                        for(DynamicObject oo : relist){
                            DynamicObject addnew = result.addNew();
                            addnew.set("fbasedataid", oo);
                        }
                        return result;
                    } else {
                        return ele.getValue(getPlugin().getPageCache());
                    }
                }

            }
        }
        return getPlugin().getView().getModel().getValue(sign);
    }


    /**
     * 设值
     */
    default void setValue(String sign,Object value){
        // Shorthand that always re-stores the page after updating the element.
        setValue(sign,value,true);
    }

    /**
     * 设值
     */
    default void setValue(String sign,Object value,boolean cachePage) {
        // The model is written first and the element then takes the value read back from the
        // model, so the cache holds the model's converted value rather than the raw argument. With
        // cachePage false the element still changes but setPage is not called.
        getPlugin().getView().getModel().setValue(sign, value);
        if(this instanceof DynamicPage){
            DynamicPage dp = (DynamicPage)this;
            if(dp.needCache()) {
                Page page = dp.getPage(getPlugin().getView());
                Element ele = page == null ? null : page.findElementBySign(sign);
                if(ele != null){
                    ele.setValue(getPlugin().getPageCache(), getPlugin().getView().getModel().getValue(sign));
                    if(cachePage){
                        dp.setPage(getPlugin().getView(), page);
                    }
                }
            }
        }
    }


    /**
     * The original entity type is cloned and installed as the new type, and the page caches the
     * clone's properties, so the page works on a copy. A CloneNotSupportedException is rethrown
     * unchecked.
     */
    default void getBcmEntityType(GetEntityTypeEventArgs e){
        if(this instanceof DynamicPage){
            MainEntityType copy = null;
            try {
                copy = (MainEntityType) e.getOriginalEntityType().clone();
                e.setNewEntityType(copy);
                Page page = ((DynamicPage)this).getPage(getPlugin().getView());
                if(page != null) {
                    page.cacheMainProp(getPlugin().getPageCache(), copy.getProperties());
                }
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    /**
     * Supplies the element's control only for keys the page knows; for any other key the event is
     * left unchanged.
     */
    default void getBcmControl(OnGetControlArgs e) {
        if(this instanceof DynamicPage){
            DynamicPage dp = (DynamicPage)this;
            Page page = dp.getPage(getPlugin().getView());
            if(page != null) {
                Element ele = page.findElementBySign(e.getKey());
                if(ele != null){
                    e.setControl(ele.getControl(getPlugin().getView()));
                }
            }
        }
    }


    @Deprecated
    default boolean isEPM(){
        return false ;
    }

    /**
     * Compares the show parameter's app id with the enum's app number; Objects.equals makes a null
     * app id simply not match.
     */
    default boolean isFIDM(){
        String appId = getView().getFormShowParameter().getAppId();
        return Objects.equals(ApplicationTypeEnum.FIDM.appnum, appId);
    }

    default boolean isFAR(){
        String appId = getView().getFormShowParameter().getAppId();
        return Objects.equals(ApplicationTypeEnum.FAR.appnum, appId);
    }

    /**
     * 是否是报告
     */
    default boolean isRPT(){
        // This check and the isCM, isEMR and getApplicationType checks below all ask
        // ModelUtil.queryApp for the application of the current view and compare the enum by
        // identity.
        ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
        if(ApplicationTypeEnum.RPT == sign){
            return true ;
        }
        return false ;
    }

    /**
     * 是否是配置
     */
    default boolean isCM(){
        ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
        if(ApplicationTypeEnum.CM == sign){
            return true ;
        }
        return false ;
    }

    /**
     * 是否是项目
     */
    default boolean isEMR(){
        ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
        if(ApplicationTypeEnum.EMR == sign){
            return true ;
        }
        return false ;
    }


     /**
     * 获取平台类型
     */
    default ApplicationTypeEnum getApplicationType() {
        ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
        return sign;
    }

    /**
     * 获取视图
     */
    default IFormView getView(){
        return getPlugin().getView();
    }

    /**
     * 权限检查（手工写）
     * entitynum 实体标识
     * permItemId  权限码
     * modelId 模型id
     */
    default void doCheckPermission(String entityNum, String permItemId, Long modelId, String curAppId){

        // When the entity's permission control type lists publish apps, the check is skipped
        // entirely unless the current app is the entity's own app or one of those publish apps.
        // Without a control type or publish list the check always runs.
        PermissionControlType pct = EntityMetadataCache.getPermissionControlType(entityNum);
        // 判断实体类适用的云
        if(pct != null){
            List<String> publishApps = pct.getPublishApps();
            if(publishApps != null){
                String appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
                String currAppId = AppMetadataCache.getAppInfo(curAppId).getId();
                if(!currAppId.equals(appId) && !publishApps.contains(currAppId)){
                    return;
                }
            }
        }
        // A result of 0 is a denial, and any other value passes. A denied user who administers the
        // model is still let through; everyone else gets a KDBizException.
        int is =  BcmBasePluginUtil.checkPermission(getUserId(), modelId, AppMetadataCache.getAppInfo(curAppId).getId(), entityNum, permItemId);
        if(is == 0){
            if(isCurModelAdmin(modelId)){
                return;
            }
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_4",
                    "epm-far-formplugin" ));
        }
    }

    /**
     * 是否是当前模型的管理员
     * @param modelId 模型ID
     */
    default boolean isCurModelAdmin(Long modelId) {
        // A blank app id falls back to the FIDM application number before the admin lookup.
        String appId = getView().getFormShowParameter().getAppId();
        if(StringUtils.isBlank(appId)){
            appId = ApplicationTypeEnum.FIDM.appnum;
        }
        return MemberPermHelper.isFidmModelAdmin(modelId, appId);
    }


    /**
     * 数据导出excel
     * @param entityName             查询实体Id
     * @param qFilters               filter
     * @param filename               文件名
     * @param templateNumber         模板编码
     * @param entityNameImp          具体导出templateNumber模板获取数据的实体Id
     */
    default void exportData(String entityName, QFilter[] qFilters, String filename, String templateNumber, String entityNameImp) {
        // An empty filter array exports nothing, so this method never exports an unfiltered
        // entity.
        if (qFilters.length == 0) {
            return;
        }
        if (StringUtils.isEmpty(filename)) {
            filename = ResManager.loadKDString("导出数据","BCMBaseFunction_7","epm-far-formplugin");
        }
        if (StringUtils.isEmpty(entityNameImp)) {
            entityNameImp = entityName;
        }
        // Finds the import template either by its number or, with no number given, by the business
        // object equal to entityNameImp. It accepts type IMPT or no type and takes at most two
        // keys.
        QFBuilder filters = new QFBuilder();
        if (StringUtils.isEmpty(templateNumber)) {
            filters.add(new QFilter("bizobject.number", "=", entityNameImp));
        } else {
            filters.add(new QFilter("number", "=", templateNumber));
        }
        String tempLateType = "templatetype";
        filters.add(new QFilter(tempLateType, "=", "IMPT").or(new QFilter(tempLateType, "is null", null)));
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters.toArray(), StringUtils.getEmpty(), 2);
        try {
            FormView formView = (FormView) getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();

            // Rows pass through the handleDys hook before export, and filename gets ".xlsx"
            // appended. If no template matched, pkIds.get(0) throws inside the try and the generic
            // handler turns it into the "check the export template exists" error.
            DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName,qFilters).values().toArray(new DynamicObject[0]);
            String url = ExportUtil.export(handleDys(dys), pkIds.get(0), routeAppId, entityNameImp, filename + ".xlsx");
            // A non-empty URL is first offered for authorization and then sent to the client as a
            // download action. An empty URL ends the call silently.
            if (StringUtils.isNotEmpty(url)) {
                authorizedDownLoadFileUrl(url);
                getView().getService(IClientViewProxy.class).addAction("download", url);
            }
        } catch (KDBizException bizException) {
            throw new KDBizException(bizException.getMessage());
        } catch (Exception e) {
            watchlogger.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw new KDBizException(e, new ErrorCode(StringUtils.getEmpty(), ResManager.loadKDString("请检查导出模板是否存在。","BCMBaseFunction_8","epm-far-formplugin")));
        }
    }

    /**
     * Rows for which DatasetSingleTmpModel.getInstance returns null are dropped, so the list can
     * be shorter than the input.
     */
    default List<DatasetSingleTmpModel> buildJson(DynamicObject[] dys) {
        List<DatasetSingleTmpModel> arrayList = new ArrayList<>(dys.length);
        for (DynamicObject dy : dys) {
            DatasetSingleTmpModel instance = DatasetSingleTmpModel.getInstance(dy);
            if (instance != null) {
                arrayList.add(instance);
            }
        }
        return arrayList;
    }

    /**
     * The string is encoded as UTF-8 and saved into the common temp-file cache, which returns the
     * URL. The stream is closed in finally even if saving throws.
     */
    default String createJsonFile(String jsonString,String fileName) throws IOException {
        ByteArrayInputStream inStream = null;
        try {
            inStream = new ByteArrayInputStream(jsonString.getBytes(Charset.forName("UTF-8")));
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10*1000);
        } finally {
            if(inStream != null) {
                inStream.close();
            }
        }
    }


    /**
     * Authorization runs only when the show parameter carries authDownloadFileFlag. Failures are
     * logged and swallowed, so the download action in exportData is still sent.
     */
    default void authorizedDownLoadFileUrl(String url) {
        try {
            if (getView().getFormShowParameter().getCustomParam("authDownloadFileFlag") != null) {
                DownFileUtil.authorizedDownLoadFileUrl4CM(url, getView().getEntityId());
            }
        }catch (Exception e){
            watchlogger.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    /**
     * No template number, and the import entity equals the query entity, so the template is picked
     * by business object.
     */
    default void exportData(String entityName, QFilter[] qFilters, String filename) {
        exportData(entityName, qFilters, filename, StringUtils.getEmpty(), entityName);
    }

    /**
     * Returns the rows unchanged by default; implementers can override it to filter or reshape the
     * rows exportData writes.
     */
    default DynamicObject[] handleDys(DynamicObject[] dys){
        return dys;
    }

    /**
     * 设置f7 disable
     */
    default void setF7Disable() {
        // Keys come from the custom parameter f7_disable_list. Keys with no control on the view
        // are skipped, and a null or empty list disables nothing. The raw cast means non-String
        // elements fail in the loop.
        List<String> f7Keys = (List) getPlugin().getView().getFormShowParameter().getCustomParam("f7_disable_list");
        if (CollectionUtils.isNotEmpty(f7Keys)) {
            for (String f7Key : f7Keys) {
                if (null != getPlugin().getView().getControl(f7Key)) {
                    getPlugin().getView().setEnable(false, new String[]{f7Key});
                }
            }
        }
    }

}
