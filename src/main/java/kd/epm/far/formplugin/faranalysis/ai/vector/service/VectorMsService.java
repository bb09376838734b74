/*
 * Thin client for the GaiRagService business service of the ai/gai application, called through
 * DispatchServiceHelper.invokeBizService. Each static method forwards a JSON string, a repository
 * id or nothing, and returns the untyped reply cast to a map. Callers such as
 * VectorGptServiceHelper then read its "status" and "data" entries. The two instance methods
 * instead look up a repository id locally in gai_repo_info by number or name.
 */
package kd.epm.far.formplugin.faranalysis.ai.vector.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class VectorMsService {

    public static Map<String, Object> create(String paramsJson) {
        Object invokeResponse = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "createRepo", new Object[]{paramsJson});
        // Unchecked cast: a null reply passes through as null, while a reply that is not a map
        // fails here with ClassCastException. The other forwarding methods cast the same way.
        return (Map<String, Object>) invokeResponse;
    }

    public static Map<String, Object> queryIndexMethod() {
        Object invokeResponse = DispatchServiceHelper
                .invokeBizService("ai", "gai", "GaiRagService", "queryIndexMethod", new Object[]{});
        return (Map<String, Object>) invokeResponse;
    }

    public static Map<String, Object> queryRepoInfo(Long repoId) {
        Object[] params = new Object[]{repoId};
        Object invokeResponse = DispatchServiceHelper
                .invokeBizService("ai", "gai", "GaiRagService", "queryRepoInfo", params);
        return (Map<String, Object>) invokeResponse;
    }

    public static Map<String, Object> queryRepoFilesInfo(Long repoId) {
        Object[] params = new Object[]{repoId};
        Object invokeResponse = DispatchServiceHelper
                .invokeBizService("ai", "gai", "GaiRagService", "queryRepoFilesInfo", params);
        return (Map<String, Object>) invokeResponse;
    }

    public static Map<String, Object> addRepoFiles(String paramsJson) {
        Object invokeResponse = DispatchServiceHelper
                .invokeBizService("ai", "gai", "GaiRagService", "addRepoFiles", new Object[]{paramsJson});
        return (Map<String, Object>) invokeResponse;
    }

    public static Map<String, Object> deleteRepoFiles(String paramsJson) {
        Object[] params = new Object[]{paramsJson};
        Object invokeResponse = DispatchServiceHelper
                .invokeBizService("ai", "gai", "GaiRagService", "deleteRepoFiles", params);
        return (Map<String, Object>) invokeResponse;
    }

    public static Map<String, Object> deleteRepoById(Long repoId) {
        Object[] params = new Object[]{repoId};
        Object invokeResponse = DispatchServiceHelper
                .invokeBizService("ai", "gai", "GaiRagService", "deleteRepoById", params);
        return (Map<String, Object>) invokeResponse;
    }

    public static Map<String, Object> search(String paramsJson) {
        Object[] params = new Object[]{paramsJson};
        Object invokeResponse = DispatchServiceHelper
                .invokeBizService("ai", "gai", "GaiRagService", "search", params);
        return (Map<String, Object>) invokeResponse;
    }

    /**
     * Convenience overload that builds the request body itself: a JSON object with input, a
     * one-element repoIds list and topK. For example, ("revenue", 42L, 3) sends input "revenue",
     * repoIds [42] and topK 3. It then calls the same remote method as search(String).
     */
    public static Map<String, Object> search(String input, Long repoId, int topK) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("input",input);
        List<Long> ids = new ArrayList<>(1);
        ids.add(repoId);
        jsonObject.put("repoIds",ids);
        jsonObject.put("topK",topK);
        Object[] params = new Object[]{jsonObject.toJSONString()};
        Object invokeResponse = DispatchServiceHelper
                .invokeBizService("ai", "gai", "GaiRagService", "search", params);
        return (Map<String, Object>) invokeResponse;
    }

    /**
     * Returns 0L when no row matches, so callers must treat 0 as not found rather than test for
     * null.
     */
    public Long queryRepoIdByNumber(String number){
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("gai_repo_info","id",new QFilter[]
                { new QFilter("number","=", number ) });
        if (dy == null) {
            return 0L;
        }
        return dy.getLong("id");
    }

    /**
     * Same lookup keyed on name, with the same 0L result when nothing matches.
     */
    public Long queryRepoIdByName(String name){
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("gai_repo_info", "id",new QFilter[]
                { new QFilter("name","=", name ) });
        if (dy == null) {
            return 0L;
        }
        return dy.getLong("id");
    }

}
