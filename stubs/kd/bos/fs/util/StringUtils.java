package kd.bos.fs.util;

/** Host stand-in: the file service's string helpers, the same as the platform's. */
public class StringUtils extends kd.bos.util.StringUtils {
}
