/*
 * Represents one part of a document: its type string plus its child nodes in order. The children
 * are typed Object, so they can be any node class, such as WordTableNode.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A part of a document (body, header or footer) with its nodes (paragraphs and tables).
 */
public class WordRootNode implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Expected to be one of the WordConstants.WordContentType strings, though nothing here
     * enforces that.
     */
    private String type;
    /**
     * Starts as an empty list, so nodes can be added to a new part without a null check, unless
     * setChilds later replaces it with null.
     */
    private List<Object> childs = new ArrayList<>();

    /**
     * Leaves type null; used when the node is created without a part type, for example when it is
     * built from JSON.
     */
    public WordRootNode() {
    }

    public WordRootNode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Object> getChilds() {
        return childs;
    }

    public void setChilds(List<Object> childs) {
        this.childs = childs;
    }
}
