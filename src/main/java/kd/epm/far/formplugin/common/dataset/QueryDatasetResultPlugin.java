/*
 * Runs a dataset query from the dataset display form and opens a form with the result. Pressing
 * the query button runs the base handling and checks, then shows the table panel and sends a
 * cascade-query request to the custom control. customEvent handles the cascade-query event and
 * routes its JSON arguments by "typeselect" and "sourcefrom". The routes are CSV, integration, ISC
 * metadata and voucher, which go through a DatasetDto and DatasetUtil.getResult, and a formula
 * route that first builds a member expression. When a result is found, the dto, the result and the
 * dataset type go to the form from setFormShowParameter as custom params. An empty result clears
 * that custom param and shows a "no match" tip instead.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

/**
 * Form plugin for the query step; shared helpers such as createDataSetDao, setFormShowParameter
 * and toByteSerialized come from the base display plugin.
 */
public class QueryDatasetResultPlugin extends AbstractDatasetDisplayPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        String opKey = evt.getItemKey();
        //点击查询
        if ("querybutton".equals(opKey)) {
            // Base item handling and checkExist run first. Only a Boolean.FALSE from beforeSave
            // stops the query; null or TRUE goes on.
            super.itemClick(evt);
            checkExist();
            if (Objects.equals(Boolean.FALSE, beforeSave())) {
                return;
            }
            //在布局中显示出来
            this.getView().setVisible(Boolean.TRUE, "datasettableflexpanelap");
            CustomControl custom = this.getView().getControl("customcontrolap");
            // Only sends the request; the query itself runs in customEvent when the
            // EVENT_CASCADER_DATA_QUERY event comes back with its arguments.
            DataSetDisplayUtil.sendToVue(AbstractDatasetDisplayPlugin.PropsDataType.CASCADER_DATA_QUERY.toString(), custom);
        }
    }

    /**
     * Left empty so that plain click events do nothing on this form.
     */
    @Override
    public void click(EventObject evt) {
    }

    /**
     * 绑定数据
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        //暂时不用
    }


    @Override
    public void customEvent(CustomEventArgs evt) {
        // Base event handling always runs before the query routing below.
        super.customEvent(evt);
        String eventName = evt.getEventName();
        // An event with no name is logged and ignored.
        if (StringUtils.isEmpty(eventName)) {
            log.info("customEvent eventName is empty");
            return;
        }
        String eventArgs = evt.getEventArgs();
        //联动节点后，获取需要查询的数据
        if (CallBackType.EVENT_CASCADER_DATA_QUERY.toString().equals(eventName)) {
            // "sourcefrom" picks the route whenever "typeselect" is empty.
            String sourceFrom = (String) this.getModel().getValue("sourcefrom");
            //普通数据集  CSV
            if (Objects.nonNull(this.getModel().getValue("typeselect"))) {
                String typeSelect = (String) this.getModel().getValue("typeselect");
                //融合绑定
                if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
                    DatasetDto datasetDto = createDataSetDao(eventArgs);
                    queryMetadataResult(eventArgs, datasetDto);
                    return;
                }
            } else if (DataSrcTypeEnum.CSV.getType().equals(sourceFrom)) {
                queryCSVResult(eventArgs);
                return;
            }
            //分录
            if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)) {
                DatasetDto datasetDto = createDataSetDao(eventArgs);
                if (queryMetaResultCheck(datasetDto)) {
                    queryMetadataResult(eventArgs, datasetDto);
                }
            } else {
                //执行公式
                queryCustomResult(eventArgs);
            }
        }
    }

    /**
     * 查询CSV表单
     *
     * @param eventArgs
     */
    private void queryCSVResult(String eventArgs) {
        //处理数据
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        //字段
        List<DatasetPropertyVo> datas = JSON.parseObject(jsonObject.getString("custom"), new TypeReference<List<DatasetPropertyVo>>() {
        });
        // The "custom" field list must not be empty; with no fields, no query is made and the "no
        // match" tip is shown.
        if (datas.size() > 0) {
            DatasetDto datasetDto = createDataSetDao(eventArgs);
            // Conditions are checked on the dto before getResult runs.
            DatasetUtil.checkCondition(datasetDto);

            Object result = DatasetUtil.getResult(datasetDto);
            if (result != null) {
                List<Map<String, Object>> queryResult = new ArrayList<>(10);
                String datasetType = (String) this.getFormCustomParam("dataset_type");
                // A single-valued dataset returns one value, wrapped here as a one-row list keyed
                // by the "singlevalselect" field; for example key "amount" and result 12.5 give
                // [{amount=12.5}]. With no key chosen the list stays empty and the "no match" tip
                // follows.
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
                    Map<String, Object> map = new HashMap<>(1);
                    //是单值
                    String key = (String) this.getModel().getValue("singlevalselect");
                    if (Objects.nonNull(key)) {
                        map.put(key, result);
                        queryResult.add(map);
                    }
                } else {
                    // Any other dataset type must return a list of row maps for this cast.
                    queryResult = (List<Map<String, Object>>) result;
                }

                if (queryResult.size() > 0) {
                    FormShowParameter formShowParameter = setFormShowParameter();
                    try {
                        // Dto and rows go to the result form in serialized form. A failure in
                        // serializing or opening the form is logged and shown as a general error
                        // tip.
                        formShowParameter.setCustomParam("datasetDto", toByteSerialized(datasetDto));
                        formShowParameter.setCustomParam("result", toByteSerialized(queryResult));
                        formShowParameter.setCustomParam("type", datasetType);
                        this.getView().showForm(formShowParameter);
                    } catch (Exception exception) {
                        log.error(exception);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("查询出错，请联系管理员。", "DataSetPreviewPlugin_12", "epm-far-formplugin", new Object[0])));
                    }
                } else {
                    //自定义返回不存在
                    setFormShowCustomParam("");
                    this.getView().showTipNotification(ResManager.loadKDString("无匹配查询数据。", "DataSetDisplayPlugin_14", "epm-far-formplugin", new Object[0]));
                }
            } else {
                //自定义返回不存在
                setFormShowCustomParam("");
                this.getView().showTipNotification(ResManager.loadKDString("无匹配查询数据。", "DataSetDisplayPlugin_14", "epm-far-formplugin", new Object[0]));
            }
        } else {
            //自定义返回不存在
            setFormShowCustomParam("");
            this.getView().showTipNotification(ResManager.loadKDString("无匹配查询数据。", "DataSetDisplayPlugin_14", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 查询实体元数据
     *
     * @param eventArgs
     * @param datasetDto
     */
    private void queryMetadataResult(String eventArgs, DatasetDto datasetDto) {
        //处理数据
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        //字段
        List<DatasetPropertyVo> datas = JSON.parseObject(jsonObject.getString("custom"), new TypeReference<List<DatasetPropertyVo>>() {
        });
        // Same flow as the CSV query, except the caller builds the dto, so the integration and
        // metadata routes share this code.
        if (datas.size() > 0) {
            DatasetUtil.checkCondition(datasetDto);
            Object result = DatasetUtil.getResult(datasetDto);
            if (result != null) {
                List<Map<String, Object>> queryResult = new ArrayList<>(10);
                String datasetType = (String) this.getFormCustomParam("dataset_type");
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
                    Map<String, Object> map = new HashMap<>(1);
                    //是单值
                    String key = (String) this.getModel().getValue("singlevalselect");
                    if (Objects.nonNull(key)) {
                        map.put(key, result);
                        queryResult.add(map);
                    }
                } else {
                    queryResult = (List<Map<String, Object>>) result;
                }

                if (queryResult.size() > 0) {
                    FormShowParameter formShowParameter = setFormShowParameter();
                    try {
                        formShowParameter.setCustomParam("datasetDto", toByteSerialized(datasetDto));
                        formShowParameter.setCustomParam("result", toByteSerialized(queryResult));
                        formShowParameter.setCustomParam("type", datasetType);
                        this.getView().showForm(formShowParameter);
                    } catch (Exception exception) {
                        log.error(exception);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("查询出错，请联系管理员。", "DataSetPreviewPlugin_12", "epm-far-formplugin", new Object[0])));
                    }
                } else {
                    //自定义返回不存在
                    setFormShowCustomParam("");
                    this.getView().showTipNotification(ResManager.loadKDString("无匹配查询数据。", "DataSetDisplayPlugin_14", "epm-far-formplugin", new Object[0]));
                }
            } else {
                //自定义返回不存在
                setFormShowCustomParam("");
                this.getView().showTipNotification(ResManager.loadKDString("无匹配查询数据。", "DataSetDisplayPlugin_14", "epm-far-formplugin", new Object[0]));
            }
        } else {
            //自定义返回不存在
            setFormShowCustomParam("");
            this.getView().showTipNotification(ResManager.loadKDString("无匹配查询数据。", "DataSetDisplayPlugin_14", "epm-far-formplugin", new Object[0]));
        }

    }

    /**
     * 查询自定义公式
     *
     * @param eventArgs
     */
    private void queryCustomResult(String eventArgs) {
        //先校验
        if (!commonCheck()) {
            // When commonCheck fails, this method stops without a tip of its own.
            return;
        }
        //处理数据
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        //维度
        List<Map<String, String>> sm = JSON.parseObject(jsonObject.getString("dim"),
                new TypeReference<List<Map<String, String>>>() {
                });

        // SourceEntity entries are left out of the list used for the empty check, default members
        // and the expression. The full list is still kept in the JSON.
        List<Map<String, String>> sources = sm.stream().filter(v -> !"SourceEntity".equals(v.get("dimNumber"))).collect(Collectors.toList());
        // 多行数据集的模糊查询 100行  (启用模糊查询  且  未选择拓展模型 且 数据集是多行数据集 时提示)
        Boolean limitCount = jsonObject.getBoolean("limitCount");
        String datasetType = (String) this.getFormCustomParam("dataset_type");
        // The tip only warns: it shows for a fuzzy query on a multi-row dataset with no extend
        // model chosen, and the query still runs.
        if (null != limitCount && limitCount && StringUtils.isBlank(getModel().getValue("extendmodelselect")) && DataSetTypeEnum.MULTIPLE_ROW.getType().equals(datasetType)) {
            this.getView().showTipNotification(ResManager.loadKDString("多行数据集进行模糊查询时，未选择维度成员的维度默认填入$All，且最多返回100行数据。",
                    "DataSetDisplayPlugin_39", "epm-far-formplugin", new Object[0]));
        }
        // Whether the model is a CM template changes how buidExpression writes the expression.
        boolean isTemplate = DataSetDisplayUtil.isCMTemplate(this.getModel());

        // Only the parent ids of the non-SourceEntity dimensions are checked for empty members.
        checkDimEmpty(sources.stream().map(t -> t.get("parentid")).collect(Collectors.toSet()));
        //组装
        buildDefaultMember(sources);
        // The expression is built after the default members are filled in, so dimensions with no
        // chosen member still appear in it.
        String queryData = DataSetDisplayUtil.buidExpression(sources, isTemplate);
        // The full dimension list, with its SourceEntity entries, is written back, so showResult
        // and buildSE get it in the JSON. The maps in sources are the same objects as in sm, so
        // any change made to them above shows here too.
        jsonObject.put("dim", sm);
        // A blank expression means nothing to query. Otherwise the expression is written into
        // "textareafield" so the user sees what ran.
        if (StringUtils.isNotBlank(queryData)) {
            //表达式回写
            this.getModel().setValue("textareafield", queryData);
            FormShowParameter formShowParameter = setFormShowParameter();
            showResult(formShowParameter, jsonObject.toJSONString());
        } else {
            //自定义返回不存在
            setFormShowCustomParam("");
            this.getView().showTipNotification(ResManager.loadKDString("无匹配查询数据。", "DataSetDisplayPlugin_14", "epm-far-formplugin", new Object[0]));
        }

    }

    /**
     * 得到结果值
     *
     * @param formShowParameter
     * @param eventArgs
     */
    private void showResult(FormShowParameter formShowParameter, String eventArgs) {
        // The dto is rebuilt from the JSON that queryCustomResult rewrote, so it holds the newly
        // built temporary expression.
        DatasetDto datasetDto = createDataSetDao(eventArgs);
        if (StringUtils.isEmpty(datasetDto.getTempExpression())) {
            // A missing temporary expression stops the query with a business exception instead of
            // a tip.
            throw new KDBizException(ResManager.loadKDString("请构建正确表达式。", "DataSetDisplayPlugin_15", "epm-far-formplugin", new Object[0]));
        }

        TreeView treeView = this.getView().getControl("treeviewap");
        List<Map<String, Object>> selectNodeList = treeView.getTreeState().getSelectedNodes();
        // The nodes selected in the tree are passed with the JSON to buildSE, which fills in the
        // dto before the details are built.
        SaveDatasetDisplayPlugin.buildSE(eventArgs, datasetDto, selectNodeList);

        DatasetUtil.buildDetails(datasetDto);
        // Details are built and shown in "detailfield" before the condition check, so the field is
        // filled even if the check then throws.
        this.getModel().setValue("detailfield", datasetDto.getDetails());
        String dataSetType = (String) this.getView().getFormShowParameter().getCustomParam("dataset_type");
        DatasetUtil.checkCondition(datasetDto);
        //使用临时表达式替换实际表达式
        datasetDto.setExpression(datasetDto.getTempExpression());
        Object result;
        try {
            result = DatasetUtil.getResult(datasetDto);
            formShowParameter.setCustomParam("type", dataSetType);
            // A single value is wrapped as [{FMONEY=value}] so the result form gets a list of rows
            // as with multi-row data. Other types set only "type" and no dto or result.
            if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                //将结果组装成ds一样的集合
                Map<String, Object> element = Maps.newHashMapWithExpectedSize(1);
                element.put("FMONEY", result);
                List<Map<String, Object>> dataList = Lists.newArrayListWithExpectedSize(1);
                dataList.add(element);
                //存放值
                formShowParameter.setCustomParam("datasetDto", toByteSerialized(datasetDto));
                formShowParameter.setCustomParam("result", toByteSerialized(dataList));
            } else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
                formShowParameter.setCustomParam("datasetDto", toByteSerialized(datasetDto));
                formShowParameter.setCustomParam("result", toByteSerialized(result));
            }
        } catch (Exception exception) {
            // A failed query is shown as a tip and logged. The result form still opens below, with
            // only the params set before the failure.
            this.getView().showTipNotification(exception.getMessage());
            LOGGER.error(exception);
        }
        this.getView().showForm(formShowParameter);
    }
}
