package kd.epm.far.business.common.strategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The models of a source product that datasets read (consolidation, report, budgeting or EMR
 * models).
 */
public interface IModel {

    /** The models the current user may use (id, number, shownumber, name), by number. */
    List<DynamicObject> getUseModels();

    /** A model (id, number, shownumber, name); null when there is none. */
    DynamicObject getModel(Long modelId);

    /** Whether the current user administers the model. */
    boolean isAdmin(Long modelId);
}
