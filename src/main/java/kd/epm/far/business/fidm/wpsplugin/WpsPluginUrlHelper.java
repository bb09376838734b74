/*
 * Builds the address of a form page from the app's URL prefix, the form id and a map of extra
 * query parameters, with each parameter key and value percent-encoded as UTF-8.
 */
package kd.epm.far.business.fidm.wpsplugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kd.epm.far.business.fidm.base.DisclosureFileHelper;

/**
 * The address by which the WPS client opens a document form with its parameters.
 */
public class WpsPluginUrlHelper {

    public static String buildUrl(String formId, Map<String, Object> params) {
        StringBuilder url = new StringBuilder(DisclosureFileHelper.getUrlPrefix()).append("/index.html?formId=").append(formId);
        try {
            // Parameters follow the map's iteration order. An empty map leaves only formId, a null
            // value is written as the text "null", and formId itself goes in unencoded.
            for (Map.Entry<String, Object> param : params.entrySet()) {
                url.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not reached in
            // practice.
            throw new IllegalStateException(e);
        }
        return url.toString();
    }
}
