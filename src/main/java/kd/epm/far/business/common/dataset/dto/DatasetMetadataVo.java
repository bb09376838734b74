/*
 * Names the integration metadata a dataset reads, by id and by a type code. The nested enum maps
 * that code to the metadata kind.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * The integration metadata (or CSV source) a dataset reads.
 */
public class DatasetMetadataVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long metadataId;
    private String metadataType;

    public Long getMetadataId() {
        return metadataId;
    }

    public void setMetadataId(Long metadataId) {
        this.metadataId = metadataId;
    }

    public String getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(String metadataType) {
        this.metadataType = metadataType;
    }

    /**
     * The kinds of integration metadata: the metadataType code ("metadatatype" combo) and the
     * type of isc_metadata_schema.
     */
    public enum MetadataTypeEnum {
        ENTITY("1", "ENTITY"),
        TABLE("2", "TABLE");

        private final String type;
        /**
         * Each kind carries two values: type is the code stored in metadataType, and number is the
         * kind's name as the metadata schema uses it.
         */
        private final String number;

        MetadataTypeEnum(String type, String number) {
            this.type = type;
            this.number = number;
        }

        public String getNumber() {
            return number;
        }

        /** The kind of a metadataType code; null when none has it. */
        public static MetadataTypeEnum getMetaEnumByType(String type) {
            for (MetadataTypeEnum value : values()) {
                // Comparison is exact and case-sensitive, with the constant's code on the left, so
                // a null argument simply matches nothing. For example, "2" gives TABLE and "3"
                // gives null.
                if (value.type.equals(type)) {
                    return value;
                }
            }
            // Callers must handle a null result for any code not listed.
            return null;
        }
    }
}
