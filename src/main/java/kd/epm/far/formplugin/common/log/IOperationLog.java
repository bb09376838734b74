package kd.epm.far.formplugin.common.log;

/**
 * Implemented by plugins that write operation logs bound to a business entity and app.
 */
public interface IOperationLog {

    /**
     * 编码
     * @return
     */
    String getBizEntityNumber();


    /**
     * 应用ID
     * @return
     */
    String getBizAppId();

    /**
     * 写日志
     * @param logType
     * @param content
     */
    void writeLog(String logType,String content);

}
