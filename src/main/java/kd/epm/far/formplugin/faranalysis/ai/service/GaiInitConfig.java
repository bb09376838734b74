/*
 * Holds start-up settings for the gai side panel: icon visibility, side locking and switching, the
 * selected and start process ids with their parameters, the chat session id and the side
 * environment. Booleans are boxed, so null stands for a setting that was not given. toString
 * serializes the object to JSON through fastjson, which reads the getters and by default leaves
 * null values out.
 */
package kd.epm.far.formplugin.faranalysis.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GaiInitConfig {



    /**
     * 是否显示gai iCON
     */
    private Boolean showIcon;

    private Boolean lockSide;

    /**
     *     是否进行侧边切换
     */
    private Boolean switchSide;
    private String selectedProcessId;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    private String chatSessionId;
    private SIDEENV slideEnv;

    private String startProcessId;

    /**
     * Starts as an empty map so getStartParams returns a usable map until the setter replaces it.
     */
    private Map<String,String> startParams=new HashMap<>();


    public GaiInitConfig(){

    }

    /**
     * Defaults a null slideEnv to MAIN. lockSide, startProcessId and startParams keep their field
     * defaults.
     */
    public GaiInitConfig(Boolean showIcon, Boolean switchSide, String selectedProcessId, SIDEENV slideEnv, String chatSessionId){
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.selectedProcessId = selectedProcessId;
        this.slideEnv = slideEnv==null?SIDEENV.MAIN:slideEnv;
        this.chatSessionId=chatSessionId;
    }


    /**
     * Sets only the chat session id. Unlike the full constructor, slideEnv is left null here and
     * every Boolean stays null.
     */
    public GaiInitConfig(String chatSessionId){
        this.chatSessionId=chatSessionId;
        this.switchSide=null;
    }

    public Boolean getShowIcon() {
        return showIcon;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public Boolean getSwitchSide() {
        return switchSide;
    }

    public void setSwitchSide(Boolean switchSide) {
        this.switchSide = switchSide;
    }

    public String getSelectedProcessId() {
        return selectedProcessId;
    }

    public void setSelectedProcessId(String selectedProcessId) {
        this.selectedProcessId = selectedProcessId;
    }

    public SIDEENV getSlideEnv() {
        return slideEnv;
    }

    public void setSlideEnv(SIDEENV slideEnv) {
        this.slideEnv = slideEnv;
    }

    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

    public Boolean getLockSide() {
        return lockSide;
    }

    public void setLockSide(Boolean lockSide) {
        this.lockSide = lockSide;
    }
    public String getStartProcessId() {
        return startProcessId;
    }

    public void setStartProcessId(String startProcessId) {
        this.startProcessId = startProcessId;
    }

    public Map<String, String> getStartParams() {
        return startParams;
    }

    public void setStartParams(Map<String, String> startParams) {
        this.startParams = startParams;
    }
}
