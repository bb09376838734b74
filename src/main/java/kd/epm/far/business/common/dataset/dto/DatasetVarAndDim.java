/*
 * Collects the parameters a dataset needs before its data can be read: its variables, plus the
 * short numbers supplied as one current member or as several.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a dataset: its variables and the short numbers of the dimensions (or columns)
 * given as one current member ($Cur) or several ($Curs) when the data is read.
 */
public class DatasetVarAndDim implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each variable is a loose map of String keys to values of any type, with no fixed shape
     * enforced here.
     */
    private List<Map<String, Object>> variableList = new ArrayList<>();
    /**
     * Both short-number lists start empty and are Lists, so duplicates and order are kept exactly
     * as added.
     */
    private List<String> curShortNumberList = new ArrayList<>();
    private List<String> cursShortNumberList = new ArrayList<>();

    public List<Map<String, Object>> getVariableList() {
        return variableList;
    }

    public void setVariableList(List<Map<String, Object>> variableList) {
        this.variableList = variableList;
    }

    public List<String> getCurShortNumberList() {
        return curShortNumberList;
    }

    public void setCurShortNumberList(List<String> curShortNumberList) {
        this.curShortNumberList = curShortNumberList;
    }

    public List<String> getCursShortNumberList() {
        return cursShortNumberList;
    }

    public void setCursShortNumberList(List<String> cursShortNumberList) {
        this.cursShortNumberList = cursShortNumberList;
    }
}
