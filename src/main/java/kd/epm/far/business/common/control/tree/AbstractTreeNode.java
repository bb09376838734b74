/*
 * Base for tree nodes: id and name are fixed at construction, while data can be set later.
 * Children keep their insertion order in a mutable list returned as it is, so changes made through
 * getChildren alter the node. Subclasses supply only a constructor.
 */
package kd.epm.far.business.common.control.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree node with an id, a name, data and child nodes.
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T> {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private T data;
    private final List<ITreeNode<T>> children = new ArrayList<>();

    protected AbstractTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public List<ITreeNode<T>> getChildren() {
        return children;
    }

    @Override
    public void addChild(ITreeNode<T> child) {
        children.add(child);
    }

    @Override
    public boolean removeChild(ITreeNode<T> child) {
        // Removes the first child equal to the given one and reports whether one was found;
        // equality is the node's equals, which is identity unless a subclass overrides it.
        return children.remove(child);
    }
}
