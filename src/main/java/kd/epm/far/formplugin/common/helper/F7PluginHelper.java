/*
 * Stores a map from F7 control key to DimMemberInfo in the page cache under one key, serialized to
 * a string with ObjectSerialUtil. addTempMember reads the map, puts one entry and writes the whole
 * map back.
 */
package kd.epm.far.formplugin.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.common.common.util.ObjectSerialUtil;

public class F7PluginHelper {

    private static final String DimMemberExtendsList ="DimMemberExtendsList";

    public static void addTempMember(AbstractFormPlugin plugin , String f7, DimMemberInfo memberInfo ){
        // A second call with the same f7 key replaces the earlier member.
        Map<String, DimMemberInfo> dimMap = getTempMemberMap(plugin);
        if (dimMap == null){
            dimMap  = new HashMap<>(1);
        }
        if (dimMap != null){
            dimMap.put(f7 ,  memberInfo);
        }
        setTempMemberMap( plugin , dimMap);
    }


    public static Map<String, DimMemberInfo> getTempMemberMap(AbstractFormPlugin plugin){
        String data = plugin.getPageCache().get(DimMemberExtendsList);
        // Both an absent cache entry and a null deserialization result give a new empty map, so
        // callers get no null from this method.
        if(StringUtils.isEmpty(data)){
            return new HashMap<>(1);
        }else {
            Map<String, DimMemberInfo> dimMap = deSerializedBytes(data);
            if(dimMap == null){
                return new HashMap<>(1);
            }else {
                return dimMap;
            }
        }
    }


    public static void setTempMemberMap(AbstractFormPlugin plugin , Map<String, DimMemberInfo> dimMap){
        // The whole map is written, replacing whatever was cached before.
        plugin.getPageCache().put(DimMemberExtendsList,toByteSerialized(dimMap));
    }


    /**
     * 反序列化
     */
    private static  <T> T deSerializedBytes(String serial){
        // The result is cast without a check to whatever type the caller expects.
        return  serial == null ? null :(T)ObjectSerialUtil.deSerializedBytes(serial);
    }

    /**
     * 序列化
     */
    private static String toByteSerialized(Object t) {
        return ObjectSerialUtil.toByteSerialized(t);
    }

}
