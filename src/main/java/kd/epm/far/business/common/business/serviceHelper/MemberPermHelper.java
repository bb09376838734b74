/*
 * Answers model-administrator questions from bcm_modelperm rows, each of which ties a model
 * (fidmmodel) and an app to the users in its entry. Most checks take the current user from the
 * request context; the super-administrator check asks the platform permission service instead.
 */
package kd.epm.far.business.common.business.serviceHelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Model administrators: rows of bcm_modelperm, a model and app with the users in its entry.
 */
public class MemberPermHelper {

    /**
     * Whether the current user administers the model in the app.
     */
    public static boolean isFidmModelAdmin(Long modelId, String appId) {
        // Any row of the model and app with the current user in its entry makes that user an
        // administrator.
        return QueryServiceHelper.exists("bcm_modelperm", new QFilter[]{
                new QFilter("fidmmodel", "=", modelId),
                new QFilter("app", "=", appId),
                new QFilter("entryentity.user", "=", RequestContext.get().getCurrUserId())});
    }

    /**
     * The models the current user administers in the app.
     */
    public static Set<Long> getDisModelAdmin(String appId) {
        // A set, so a model that appears in several rows is listed once.
        Set<Long> modelIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_modelperm", "fidmmodel", new QFilter[]{
                new QFilter("app", "=", appId),
                new QFilter("entryentity.user", "=", RequestContext.get().getCurrUserId())})) {
            modelIds.add(row.getLong("fidmmodel"));
        }
        return modelIds;
    }

    /**
     * Whether the current user administers the model in the app.
     */
    public static boolean isDiscModelAdmin(Long modelId, String appId) {
        // Gives the same answer as isFidmModelAdmin.
        return isFidmModelAdmin(modelId, appId);
    }

    /**
     * Whether the current user is a super administrator of the app's models: an administrator
     * of the platform.
     */
    public static boolean isDiscModelSuperAdmin(String appId) {
        return kd.bos.servicehelper.permission.PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    }

    /**
     * The administrator records (fidmmodel.id, username) of the models in the app.
     */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getDiscModelAdmin(Set<Long> modelIds, String appId) {
        // Rows are filtered only by the model set and the app, not by user.
        return QueryServiceHelper.query("bcm_modelperm", "fidmmodel.id,username", new QFilter[]{
                new QFilter("fidmmodel", "in", modelIds), new QFilter("app", "=", appId)});
    }

    /**
     * The models a user (id as text; blank: the current user) administers in any app.
     */
    public static Set<Long> getUserModelListByUser(String userId) {
        // Null or blank means the current user; other text is trimmed and parsed as a long, so
        // non-numeric text throws NumberFormatException.
        long user = userId == null || userId.trim().isEmpty() ? RequestContext.get().getCurrUserId() : Long.parseLong(userId.trim());
        Set<Long> modelIds = new HashSet<>();
        // No app filter is applied, so models from every app are gathered.
        for (DynamicObject row : QueryServiceHelper.query("bcm_modelperm", "fidmmodel", new QFilter[]{
                new QFilter("entryentity.user", "=", user)})) {
            modelIds.add(row.getLong("fidmmodel"));
        }
        return modelIds;
    }
}
