/*
 * Models a document as the editor holds it: one WordRootNode for each part it has.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A document as the editor holds it: its parts (body, header, footer).
 */
public class WordDto implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Has no default value, so it stays null until set; a document without parts may have a null
     * list.
     */
    private List<WordRootNode> rootNodes;

    public List<WordRootNode> getRootNodes() {
        return rootNodes;
    }

    public void setRootNodes(List<WordRootNode> rootNodes) {
        this.rootNodes = rootNodes;
    }
}
