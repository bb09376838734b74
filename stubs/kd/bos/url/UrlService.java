package kd.bos.url;

/** Host stand-in: the web addresses of the stand-in platform (one local address). */
public class UrlService {
    public static String getDomainContextUrl() {
        return "http://localhost/ierp";
    }

    /** The address an attachment path downloads from. */
    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
