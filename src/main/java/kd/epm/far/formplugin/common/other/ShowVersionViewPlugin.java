/*
 * Shows build information for a jar when the query toolbar item is clicked. After a FIDM model
 * permission check, it reads the app id and jar name from the form, falling back to epm and
 * epm-far-formplugin. It then reads that jar's manifest from the local class path. When that
 * yields too little text, it asks the app's DebugMetadataService instead. The result is split onto
 * lines before known manifest keys and written to the version field.
 */
package kd.epm.far.formplugin.common.other;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.formplugin.common.util.ModelUtil;

import org.apache.commons.beanutils.MethodUtils;

/**
 * @description:版本信息述插件
 **/
public class ShowVersionViewPlugin extends AbstractFormPlugin  {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();
        if ("query".equals(key)){
            ModelUtil.checkModelPerm(ApplicationTypeEnum.FIDM);
            String appId = getOrDefault("appid", "epm");
            String jarname = getOrDefault("jarname", "epm-far-formplugin");

            String jarInfo = getJarInfo(jarname);

            // getJarInfo always prefixes the app name and a colon, so its result is never empty.
            // The 20-character threshold is what sends a local lookup that found little to the
            // remote service.
            if (StringUtils.isEmpty(jarInfo) || jarInfo.length() < 20) {
                jarInfo = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "DebugMetadataService", "getJarInfo", new Object[]{jarname});
            }

            if (!StringUtils.isEmpty(jarInfo)) {
                // Manifest lines are joined without separators, so a newline is put before each
                // known key to restore one entry per line.
                List<String> commitId = Arrays.asList("Manifest-Version:", "BuildNum:", "ProjectName:", "CloudName:", "UserName:", "BuildTool:", "CommitId:", "Branch:", "Release:", "BuildImage:", "AppName:", "jarId:", "Builddate:", "BuildJDK:");
                for (String s : commitId) {
                    jarInfo = formatVersion(jarInfo, s);
                }
            }
            getView().getModel().setValue("version", StringUtils.isEmpty(jarInfo) ? "no message" : jarInfo);

        }

    }

    /**
     * Takes the first class path entry whose path contains jarname as a substring, opens it and
     * concatenates the lines of META-INF/MANIFEST.MF. It then appends the jar path, with
     * backslashes replaced by two asterisks, between br tags. When no entry matches, the result
     * ends in the text null. Any failure, including an unreadable jar, is rethrown as a
     * KDBizException carrying the original message.
     */
    private String getJarInfo(String jarname) {
        String ret = null;

        try {
            String findJarname = null;
            // The class path and its separator are read through System.getProperty called by
            // reflection.
            Object jars = MethodUtils.invokeStaticMethod(Class.forName("java.lang.".concat("System")), "getProperty", new Object[]{"java.class.path"}, new Class[]{String.class});
            Object spit = MethodUtils.invokeStaticMethod(Class.forName("java.lang.".concat("System")), "getProperty", new Object[]{"path.separator"}, new Class[]{String.class});
            String[] jarArray = jars.toString().split(spit.toString());

            // 在类路径中查找第一个名称包含 jarname 的 jar
            for (String jarFileName : jarArray) {
                if (jarFileName.contains(jarname)) {
                    findJarname = jarFileName;
                    break;
                }
            }

            if (jarname != null && findJarname != null) {
                Class jarFileClass = Class.forName("java.util.jar.".concat("JarFile"));
                Constructor constructor = jarFileClass.getConstructor(String.class);

                try (JarFile jarFile = (JarFile) constructor.newInstance(findJarname)) {
                    Enumeration<JarEntry> jarEntrys = jarFile.entries();

                    while (jarEntrys.hasMoreElements()) {
                        JarEntry jarEntry = jarEntrys.nextElement();
                        if (!jarEntry.isDirectory() && "META-INF/MANIFEST.MF".equals(jarEntry.getName())) {
                            InputStream in = jarFile.getInputStream(jarEntry);
                            BufferedReader br = new BufferedReader(new InputStreamReader(in));

                            String s = "";
                            StringBuilder sb = new StringBuilder();
                            while ((s = br.readLine()) != null) {
                                sb.append(s);
                            }
                            sb.append("<br>").append("p:").append(findJarname.replaceAll("\\\\", "**")).append("<br>");
                            ret = sb.toString();
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }

        return Instance.getAppName() + ":" + ret;
    }

    /**
     * Example: for the field BuildNum:, the text Manifest-Version: 1.0BuildNum: 7 becomes
     * Manifest-Version: 1.0 followed by a new line starting with BuildNum: 7.
     */
    private String formatVersion(String jarInfo, String field) {
        return jarInfo.replace(field, "\n" + field);
    }

    /**
     * A null field value gives the default; any other value is used through toString.
     */
    public String getOrDefault(String name, String defaultValue) {
        Object o = getView().getModel().getValue(name);
        return Objects.nonNull(o) ? o.toString() : defaultValue;
    }

}
