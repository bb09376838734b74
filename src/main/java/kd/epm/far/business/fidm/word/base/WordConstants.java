/*
 * Holds the constants for documents held by the editor; the enum gives each document part the
 * lowercase string used as a part's type.
 */
package kd.epm.far.business.fidm.word.base;

/**
 * Constants of the documents the editor holds.
 */
public class WordConstants {

    /** The parts of a document. */
    public enum WordContentType {
        /**
         * The constants are capitalised and their type strings are lowercase, so look up a part by
         * getType, not by name().
         */
        Content("content"), Header("header"), Footer("footer");

        private final String type;

        WordContentType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
