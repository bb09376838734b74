/*
 * Shows a dataset's formula for editing and rebuilds the dataset from the edited text. On
 * creation, the "DataSetDto" custom parameter is parsed and FormulaStrategy splits its formula
 * into parameters. The leading parameters are held in the page cache and the trailing ones are
 * shown in formula_tag. When OK is clicked, the cached prefix and the edited text are joined and
 * parsed back into a new DatasetDto. That DTO's group by, order by, value and columns are then
 * pruned against the "TreeList" nodes and returned to the parent. afterCreateNewData must have
 * stored the prefix, or the click does nothing.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.formulaengine.FormulaStrategy;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

public class DataSetFormulaViewPlugin extends AbstractBaseFormPlugin {
    private static final String formula_tag = "formula_tag";
    private static final String btnok = "btnok";
    private static final String formulaPrefix = "formulaPrefix";
    /**
     * Tree nodes whose icon equals this value are collected as non-numeric extended fields, and
     * only those may stay in group by.
     */
    public static final String Not_NUMTYPE = "kdfont kdfont-qushu2";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btnok);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        Object dataSetDto = this.getView().getFormShowParameter().getCustomParam("DataSetDto");
        if (dataSetDto == null) {
            return;
        }
        DatasetDto dto = JSONObject.parseObject(dataSetDto.toString(), new TypeReference<DatasetDto>() {
        }, new Feature[0]);
        try {
            // Number of trailing formula parameters the user may edit; everything before them is
            // kept out of view.
            int len = getFormulaValue(dto);

            List<String> prefix = new ArrayList<>(12);
            List<String> suffix = new ArrayList<>(12);
            String expression = dto.getExpression();
            // An empty expression falls back to the temporary expression before the formula is
            // parsed.
            if (StringUtils.isEmpty(expression)) {
                dto.setExpression(dto.getTempExpression());
            }
            List<String> formulaParams = new FormulaStrategy().getStrategy(dto).getFormulaParams();
            if (!formulaParams.isEmpty()) {
                int i = 0;
                // Example: 9 parameters with len 6 put the first 3 in prefix and the last 6 in
                // suffix. With fewer parameters than len, size minus len is negative, so all of
                // them go to suffix.
                for (String formulaParam : formulaParams) {
                    if (i < formulaParams.size() - len) {
                        prefix.add(formulaParam);
                    } else {
                        suffix.add(formulaParam);
                    }
                    i++;
                }
            }

            // The prefix is stored as a list's toString, such as "[a, b]". An empty prefix is
            // stored as "[]" rather than an empty string, so click still proceeds with it.
            this.getView().getPageCache().put(formulaPrefix, prefix.toString());
            // The brackets of the list text are stripped so the field shows only the
            // comma-separated parameters.
            getModel().setValue(formula_tag, suffix.toString().replaceAll("^\\[|\\]$", ""));
        } catch (Exception ex) {
            this.getView().showTipNotification(ResManager.loadKDString("公式存在异常，请检查公式。",
                                               "DataSetFormulaViewPlugin_1", "epm-far-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        switch (key) {
            case btnok:
                try {
                    String prefixStr = this.getView().getPageCache().get(formulaPrefix);
                    // An absent cache entry means creation never stored a prefix, so the click
                    // returns without closing the form.
                    if (!StringUtils.isEmpty(prefixStr)) {
                        // "[a, b]" becomes "a,b". All whitespace is removed, including any inside
                        // a parameter.
                        String newFormula = prefixStr.replaceAll("^\\[|\\]$", "")
                            .replaceAll("\\s+", "");
                        String pageFormulaStr = getModel().getValue(formula_tag).toString()
                            .replaceAll("\\s+","")
                            .replace(" ", "")
                            .replace("\n", "");
                        // An empty prefix ("[]" stripped to "") means the edited text alone is the
                        // whole formula; otherwise the prefix is joined with the edited text by a
                        // comma.
                        DatasetDto dto = new FormulaStrategy().getStrategy(newFormula.isEmpty() ? pageFormulaStr : newFormula + "," + pageFormulaStr).getObject();
                        buildDto(dto);
                    } else {
                        return;
                    }
                } catch (InvalidFormulaException e) {
                    this.getView().showTipNotification(e.getMsg());
                } catch (Exception e) {
                    this.getView().showTipNotification(ResManager.loadKDString("公式存在异常，请检查公式。",
                            "DataSetFormulaViewPlugin_1", "epm-far-formplugin", new Object[0]));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only the discmodel id is copied from the original DTO; everything else comes from the
     * reparsed formula. If the custom parameter is missing, nothing is returned and the view stays
     * open.
     */
    public void buildDto(DatasetDto newDto) {
        Object dataSetDto = this.getView().getFormShowParameter().getCustomParam("DataSetDto");
        if (dataSetDto == null) {
            return;
        }
        DatasetDto dto = JSONObject.parseObject(dataSetDto.toString(), new TypeReference<DatasetDto>() {
        }, new Feature[0]);
        newDto.setDiscmodelId(dto.getDiscmodelId());
        buildDataCol(newDto);
        this.getView().returnDataToParent(newDto);
        this.getView().close();
    }

    private void removeFmoney(DatasetDto dto) {
        if (dto != null) {
            String data = dto.getData();
            if (StringUtils.isNotEmpty(data)) {
                DatasetDataVo datasetDataVo = JSONObject.parseObject(data, new TypeReference<DatasetDataVo>() {
                }, new Feature[0]);
                List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
                if (columns != null && !columns.isEmpty()) {
                    List<DatasetPropertyVo> collect = columns.stream().filter(v -> !"FMONEY".equals(v.getNumber())).collect(Collectors.toList());
                    datasetDataVo.setColumns(collect);
                }
                dto.setData(JSONObject.toJSONString(datasetDataVo));
            }
        }
    }

    /**
     * Pruning only runs for a DTO without metadata (id null or 0); otherwise the DTO passes
     * through unchanged.
     */
    private void buildDataCol(DatasetDto dto) {

        if (dto.getMetadataId() == null || dto.getMetadataId() == 0L) {
            Object treeList = this.getView().getFormShowParameter().getCustomParam("TreeList");
            List<TreeNode> treeNodes = new ArrayList<>(12);
            if (treeList != null && StringUtils.isNotEmpty(treeList.toString())) {
                treeNodes = JSONObject.parseObject(treeList.toString(), new TypeReference<List<TreeNode>>() {
                }, new Feature[0]);
            }

            // Keys are the dimensions named in the expression; group by and column pruning below
            // are checked against them.
            Map<String, List<Map<String, String>>> dimAndMember = DataSetDisplayUtil.getExpressionDimInfo(dto);

            Set<String> dims = dimAndMember.keySet();

            Set<String> extendSet = new HashSet<>(12);
            Set<String> extendNotNumSet = new HashSet<>(12);
            StringBuilder extendValue = new StringBuilder();

            // Each comma-separated value is kept only if some tree node id contains it as a
            // substring, and the value is rewritten with just those. An empty value ends up as "".
            if (dto.getExtendsModelId() != null && dto.getExtendsModelId() != 0L) {
                String value = dto.getValue();
                if (StringUtils.isNotEmpty(value)) {
                    String[] split = value.split(",");
                    for (String s : split) {
                        Optional<TreeNode> first = treeNodes.stream().filter(v -> v.getId().contains(s)).findFirst();
                        if (first.isPresent()) {
                            if (extendValue.length() > 0) {
                                extendValue.append(",");
                            }
                            TreeNode treeNode = first.get();

                            if (Not_NUMTYPE.equals(treeNode.getIcon())) {
                                extendNotNumSet.add(s);
                            }
                            extendValue.append(s);
                            extendSet.add(s);
                        }
                    }
                }
                dto.setValue(extendValue.toString());
            }

            // group by 条件
            checkedGroup(dims, dto, extendSet, extendNotNumSet);

            String data = dto.getData();
            if (StringUtils.isEmpty(data)) {
                return;
            }

            DatasetDataVo datasetDataVo = JSONObject.parseObject(data, new TypeReference<DatasetDataVo>() {
            }, new Feature[0]);

            List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
            if (columns == null || columns.isEmpty()) {
                return;
            }
            List<DatasetPropertyVo> clearPo = new ArrayList<>(12);
            // FMONEY columns are skipped rather than added to clearPo, so they always stay.
            for (DatasetPropertyVo column : columns) {
                if ("FMONEY".equals(column.getNumber())) {
                    continue;
                }
                // Columns are matched to tree nodes by substring of the node id, using the key
                // from buildCol.
                String col  = buildCol(column.getNumber(), column.getSource(), column.getType() + "");
                Optional<TreeNode> first = treeNodes.stream().filter(v -> v.getId().contains(col)).findFirst();
                if (first.isPresent()) {
                    String id = first.get().getId();
                    // A matched node must also contain the dimnumber of the first member of some
                    // expression dimension. Otherwise the column belongs to a dimension no longer
                    // in the formula and is dropped.
                    Optional<List<Map<String, String>>> first1 = dimAndMember.values().stream().filter(v -> id.contains(v.get(0).get("dimnumber"))).findFirst();
                    if (!first1.isPresent()) {
                        dto.getTempExpression();
                        clearPo.add(column);
                        continue;
                    }

                    // Surviving columns take their id and display name from the tree node.
                    column.setId(first.get().getId());
                    column.setName(first.get().getText());
                } else {
                    clearPo.add(column);
                }
            }
            if (!clearPo.isEmpty()) {
                columns.removeAll(clearPo);
            }
            dto.setData(JSONObject.toJSONString(datasetDataVo));

        }

    }

    /**
     * Example: groupBy "A,B,X" with dims {A} and extendNotNumSet {X} becomes "A,X". orderBy
     * "B,FMONEY,Y" with extendSet {Y} becomes "FMONEY,Y". B is dropped from both because it is no
     * longer grouped.
     */
    private void checkedGroup(Set<String> dims, DatasetDto dto, Set<String> extendSet, Set<String> extendNotNumSet) {
        StringBuilder sb = new StringBuilder();
        Set<String> gps = new HashSet<>(12);
        String groupBy = dto.getGroupBy();
        if (StringUtils.isNotEmpty(groupBy)) {
            String[] split = groupBy.split(",");
            for (String s : split) {
                if (dims.contains(s) || extendNotNumSet.contains(s)) {
                    gps.add(s);
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(s);
                }
            }
        }
        dto.setGroupBy(sb.toString());

        String orderBy = dto.getOrderBy();
        StringBuilder sb1 = new StringBuilder();
        if (StringUtils.isNotEmpty(orderBy)) {
            String[] split = orderBy.split(",");
            for (String s : split) {
                // Order by keeps kept group fields, FMONEY and any kept extended field, numeric or
                // not.
                if (gps.contains(s) || "FMONEY".equals(s) || extendSet.contains(s)) {
                    if (sb1.length() > 0) {
                        sb1.append(",");
                    }
                    sb1.append(s);
                }
            }
        }
        dto.setOrderBy(sb1.toString());
    }

    private String buildCol(String number, String dim, String type) {
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(number).append("@")
            .append(dim).append("@")
            .append(type);
        return sb.toString();
    }

    /**
     * Returns how many trailing parameters are editable: 6 when metadata is set or the type is
     * "2", otherwise 7.
     */
    private int getFormulaValue(DatasetDto dto) {
        if (dto.getMetadataId() == null || dto.getMetadataId() == 0L) {
            if ("2".equals(dto.getType())) {
                return 6;
            } else {
                return 7;
            }
        } else {
            return 6;
        }
    }
}
