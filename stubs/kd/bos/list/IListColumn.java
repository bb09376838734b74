package kd.bos.list;

/** Host stand-in: a column of a list. */
public interface IListColumn {
    String getListFieldKey();

    void setListFieldKey(String key);

    Object getContext();

    /** 0 hides the column. */
    void setVisible(int visible);
}
