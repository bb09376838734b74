/*
 * Holds fixed tables of dimension codes mapped to a boolean flag for the CM and EMR F7 panels, and
 * renders each table as a comma-joined expression. In that expression, true becomes "$Curs" and
 * false becomes "$Cur". The tables are HashMaps, so the order of segments in the expression
 * follows hash iteration order, not insertion order.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import java.util.HashMap;
import java.util.Map;

public class F7DimHelper {


	/**
	 * 获取管报F7参数
	 */
	public static Map<String,Boolean> getCMF7Config(){
		Map<String,Boolean> defaultCmDims = new HashMap<>(12);
		defaultCmDims.put("S", true);
		defaultCmDims.put("FY", true);
		defaultCmDims.put("P", true);
		defaultCmDims.put("C", true);
		defaultCmDims.put("E", true);
		// BP and AT are the only CM codes flagged false, so they render as "$Cur" while the other
		// five render as "$Curs".
		defaultCmDims.put("BP", false);
		defaultCmDims.put("AT", false);
		return defaultCmDims;
	}

	/**
	 * 获取EMR F7参数
	 */
	public static Map<String, Boolean> getEMRF7Config() {
		Map<String, Boolean> defaultCmDims = new HashMap<>(12);
		defaultCmDims.put("FY", true);
		defaultCmDims.put("P", true);
		defaultCmDims.put("E", true);
		return defaultCmDims;
	}

	/**
	 * 获取默认参数的数据格式
	 * @return 形如 S.$Curs,BP.$Cur,... 的表达式
	 */
	public static  String getCMExExpression(){
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, Boolean> entry : getCMF7Config().entrySet()) {
			String key = entry.getKey();
			Boolean value = entry.getValue();
			if(key!=null){
				// Example: entry S=true appends "S.$Curs,"; entry BP=false appends "BP.$Cur,".
				sb.append(key).append(".").append(getCurOrCurs(value)).append(",");
			}
		}
		// Drops the trailing comma left by the loop; an empty builder is returned unchanged as an
		// empty string.
		if(sb.length()>1){
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}

	/**
	 * 获取默认参数的数据格式
	 * @return 形如 FY.$Curs,P.$Curs,E.$Curs 的表达式
	 */
	public static  String getEMRExExpression(){
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, Boolean> entry : getEMRF7Config().entrySet()) {
			String key = entry.getKey();
			Boolean value = entry.getValue();
			if(key!=null){
				sb.append(key).append(".").append(getCurOrCurs(value)).append(",");
			}
		}
		if(sb.length()>1){
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}

	/**
	 * Takes a primitive boolean, so the Boolean map values are unboxed when passed in.
	 */
	public static String getCurOrCurs(boolean isCurs){
		return  isCurs?"$Curs":"$Cur";
	}


	/**
	 * Builds the CM expression and discards the result.
	 */
	public static void main(String[] args) {
		getCMExExpression();
	}


}
