/*
 * Builds the result maps handed back to callers after a scheme operation. Each map has three keys:
 * schemeId, a code of "200" or "500", and a message.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.log.oplog.OperationResult;

public class PivotMessageHelper {


	public final static String SUCCESS = "200";

	public final static String FAIL = "500";



	/**
	 * Always reports success with a fixed message for the given scheme id.
	 */
	public static Map<String, Object> buildSuccessMessage(Long schemeId){
		Map<String, Object> param = Maps.newHashMapWithExpectedSize(8);
		param.put("schemeId", schemeId);
		param.put("code", SUCCESS);
		param.put("message", "success!");
		return param;
	}


	public static Map<String, Object> buildMessage(Tuple<String, OperationResult, Long> res){
		Map<String, Object> param = Maps.newHashMapWithExpectedSize(8);
		param.put("schemeId", res.p3);
		// Any result other than OperationResult.SUCCESS, including FAILURE, maps to the "500"
		// code. p1 carries the message and p3 the scheme id.
		param.put("code", res.p2 == OperationResult.SUCCESS ? SUCCESS:FAIL);
		param.put("message", res.p1);
		return param;
	}



}
