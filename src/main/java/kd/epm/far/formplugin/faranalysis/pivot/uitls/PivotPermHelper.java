/*
 * Fetches a user's category permission map for an entity, model and application. One method copies
 * the forbidden ids (key "1") and the other the read-only ids (key "2") into a new list. The user
 * id string is converted to Long, and the app number comes from the application type.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.LongUtil;

public class PivotPermHelper {

	/**
	 * 获取无权限id
	 */
	public static List<Long> getNoPermIds(String entityName, Long modelId,String userId, ApplicationTypeEnum appType) {
		// The ids are copied into a fresh list, so callers can change the result without touching
		// the list returned by the permission map.
		List<Long> noPermIds = Lists.newArrayListWithCapacity(10);
		// 禁止结点,结果都是长整型
		noPermIds.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId,
				LongUtil.toLong(userId), appType.getAppnum()).get("1"));
		return noPermIds;
	}


	/**
	 * 获取只读权限id
	 */
	public static List<Long> getOnlyReadIds(String entityName, Long modelId,String userId, ApplicationTypeEnum appType) {
		// 只读结点
		List<Long> readOnlyPerms = Lists.newArrayListWithCapacity(10);
		// Same lookup as getNoPermIds, reading key "2" instead of "1".
		readOnlyPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId,LongUtil.toLong(userId), appType.getAppnum()).get("2"));
		return readOnlyPerms;
	}


}
