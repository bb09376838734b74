/*
 * Joins the model ids returned by MemberPermHelper for an app into one comma-separated string.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.stream.Collectors;

import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;

/**
 * Model scope of the permission forms.
 */
public class ModelPermCommon {

    /**
     * The models a permission form of the app may assign on: those the current user administers
     * in the app, as comma-joined ids. The scope is the same for every form of the app.
     */
    public static String getModelScop(String appId, String formId) {
        // formId takes no part: ids 11 and 12 give "11,12", and no ids give an empty string.
        return MemberPermHelper.getDisModelAdmin(appId).stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
