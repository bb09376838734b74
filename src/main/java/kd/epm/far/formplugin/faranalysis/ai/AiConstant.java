/*
 * Event type codes that FarGPTService compares to route AI requests.
 */
package kd.epm.far.formplugin.faranalysis.ai;

public class AiConstant {

    public static String FAR_CHAT = "FAR_CHAT";

    // 报表解读
    public static String INTERPRET_ITEM = "INTERPRET_ITEM";

}
