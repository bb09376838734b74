package kd.bos.list;

/** Host stand-in: a column of a list, bound to a field (or an "a.b" path); visible unless set to 0. */
public class ListColumn implements IListColumn {
    private String fieldKey;
    private String listFieldKey;
    private int visible = 1;
    private Object context;
    private kd.bos.dataentity.entity.LocaleString caption;
    private String key;
    private int seq;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setListFieldKey(String key) {
        this.listFieldKey = key;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }

    /** The list the column belongs to. */
    @Override
    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The column's place among the columns. */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** Whether the column can be sorted and filtered, the field it shows, and its width. */
    private boolean columnOrderAndFilter;
    private String fieldName;
    private String width;

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
        this.width = width == null ? null : width.getLocaleValue();
    }
}
