/*
 * Defines what a tree control needs of a serializable node: its id, name, data and children, which
 * can be added or removed.
 */
package kd.epm.far.business.common.control.tree;

import java.io.Serializable;
import java.util.List;

/**
 * A node of a tree control, with its data and children.
 */
public interface ITreeNode<T> extends Serializable {

    String getId();

    String getName();

    T getData();

    List<ITreeNode<T>> getChildren();

    void addChild(ITreeNode<T> child);

    boolean removeChild(ITreeNode<T> child);
}
