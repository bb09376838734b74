/*
 * A dimension tree node that adds a member number and a storage type to the id and name kept by
 * AbstractTreeNode, and keeps its own count of children in step with adds and successful removes.
 */
package kd.epm.far.formplugin.common.base.tree;

import kd.epm.far.business.common.control.tree.AbstractTreeNode;
import kd.epm.far.business.common.control.tree.ITreeNode;

/**
 * description: DM维度树tree node
 */
public class ICEntityTreeNode extends AbstractTreeNode<Object>{

    private static final long serialVersionUID = 1L;

    private String number;
    private String storagetype;
    /**
     * Starts at zero. It goes up by one on each addChild and down only when removeChild reports
     * that a child was removed.
     */
    private int childsize = 0;

    public ICEntityTreeNode(String id, String name, String number, String storagetype) {
        super(id, name);
        this.number = number;
        this.storagetype = storagetype;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public int getChildSize() {
        return childsize;
    }

    @Override
    public void addChild(ITreeNode<Object> child) {
        super.addChild(child);
        childsize += 1;
    }

    @Override
    public boolean removeChild(ITreeNode<Object> child) {
        boolean isremove = super.removeChild(child);
        // A remove that finds nothing leaves the count unchanged, so it never drops below the
        // number actually added.
        if(isremove){
            childsize -= 1;
        }
        return isremove;
    }
}
