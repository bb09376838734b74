package kd.epm.far.business.common.helper;

import kd.epm.far.business.common.control.BaseEditElement;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.control.TextEditElement;

/**
 * Lays out the elements of dynamic pages.
 */
public class ElementHelper {

    /** A member field of a preview, at its place among the preview's fields. */
    public static void buildF7StyleForPreview(BaseEditElement element, int index) {
        element.setLayout("preview", index);
    }

    /** A member field of a generate (filter) form, at its place among the form's fields. */
    public static void buildF7StyleForGenrate(Element element, int index) {
        element.setLayout("generate", index);
    }

    /** A single-member field of a list's filter bar. */
    public static void buildF7StyleList(BaseEditElement element) {
        element.setLayout("list", 0);
    }

    /** A multi-member (text) field of a list's filter bar. */
    public static void buildF7StyleListForMutil(TextEditElement element) {
        element.setLayout("list-multi", 0);
    }
}
