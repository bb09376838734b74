/*
 * Copies theme analysis records together with the boards stored against them, and checks whether a
 * suffixed copy number is already taken within a model. For each source record, a deep clone gets
 * a freshly generated global id, the given or suffixed number and name, and the current user and
 * time. The source's boards are queried by model and source id in sequence order. Each is rebuilt
 * as a new record pointing at the clone's id. All clones and boards are collected first and then
 * saved inside one transaction, so a failure in either save rolls back both.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class ThemeAnalysisServiceHelper {

    public static void copyThemeAnalysisToNew(List<DynamicObject> dyList, String number, String name, boolean isEmr){
        List<DynamicObject>  saveList = new ArrayList(2);
        List<DynamicObject>  saveBoardList = new ArrayList(2);
        for(DynamicObject dynamicObject : dyList){
            //新复制的，只复制主要信息，看板重新创建
            CloneUtils cloneUtils = new CloneUtils(true,true);
            DynamicObject clone = (DynamicObject) cloneUtils.clone(dynamicObject);
            long analysisId = GlobalIdUtil.genGlobalLongId();
            clone.set("id", analysisId);
            // A null argument falls back to the source value plus a suffix, so number TA01 becomes
            // TA01_copy and the name is treated the same way.
            clone.set("number", Objects.nonNull(number) ? number : clone.getString("number") + "_copy");
            clone.set("name", Objects.nonNull(name) ? name : clone.getString("name") + "_copy");
            clone.set("creator", RequestContext.get().getCurrUserId());
            clone.set("createtime", new Date());
            clone.set("sourcefrom",dynamicObject.get("sourcefrom"));
            saveList.add(clone);
            //看板复制
            QFilter boardfilter = new QFilter("model", "=", dynamicObject.get("model.id"));
            boardfilter.and("themeanalysis","=", dynamicObject.getLong("id"));
            // Boards are read as plain query rows sorted by sequence; only the EMR board entity
            // also selects bizmodel, which is copied further down only when isEmr is true.
            DynamicObjectCollection boardAnlysisList = isEmr ? QueryServiceHelper.query("far_themeanalysiboard_emr","name,viewdata,defaultparam,sequence,bizmodel", new QFilter[]{boardfilter}, "sequence") : QueryServiceHelper.query("far_themeanalysisboard","name,viewdata,defaultparam,sequence", new QFilter[]{boardfilter}, "sequence");
            for(DynamicObject board: boardAnlysisList){
                DynamicObject newBoard = BusinessDataServiceHelper.newDynamicObject(isEmr ?  "far_themeanalysiboard_emr" : "far_themeanalysisboard");
                newBoard.set("id", GlobalIdUtil.genGlobalLongId());
                // The board number is not taken from the source but set to another generated id,
                // separate from both the record id and masterid.
                newBoard.set("number",GlobalIdUtil.genGlobalLongId());
                newBoard.set("name",board.getString("name"));
                newBoard.set("themeanalysis",analysisId);
                newBoard.set("viewdata",board.getString("viewdata"));
                newBoard.set("defaultparam",board.getString("defaultparam"));
                // The model comes from the clone, which carries over the source record's model.
                newBoard.set("model",clone.getLong("model.id"));
                newBoard.set("status","C");
                newBoard.set("enable","1");
                newBoard.set("masterid",GlobalIdUtil.genGlobalLongId());
                newBoard.set("createtime", TimeServiceHelper.now());
                newBoard.set("creator", RequestContext.get().getCurrUserId());
                newBoard.set("modifier", RequestContext.get().getCurrUserId());
                newBoard.set("modifytime", TimeServiceHelper.now());
                newBoard.set("sequence", board.getInt("sequence"));
                if(isEmr){
                    newBoard.set("bizmodel",board.get("bizmodel"));
                }
                saveBoardList.add(newBoard);
            }
        }
        // TX.required joins an open transaction or starts one; on any exception the transaction is
        // marked for rollback and the error is rethrown as a KDBizException carrying the original
        // message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[]{}));
                // A source with no boards leaves this list empty, and the second save is skipped.
                if(saveBoardList.size() > 0){
                    SaveServiceHelper.save(saveBoardList.toArray(new DynamicObject[]{}));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }

    }

    /**
     * 判断主题分析编码在该模型下是否存在
     */
    public static boolean isExistNumberThemeAnalysis(Long modelId, String number) {
        // The number passed in gets the same _copy suffix that copyThemeAnalysisToNew adds when no
        // number is given, so TA01 is checked as TA01_copy within the given model.
        return QueryServiceHelper.exists("far_themeanalysis", new QFilter("number", "=", number + "_copy").and(new QFilter("model", "=", modelId)).toArray());
    }

}
