package kd.bos.algo;

/** Host stand-in: the data types of the platform's data sets, with the Java class of their values. */
public enum DataType {
    /**
     * Only the text type is defined here; the platform's data types also cover numbers and dates.
     */
    StringType(String.class);

    private final Class<?> javaType;

    DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }
}
