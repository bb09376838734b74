package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Host stand-in: turns the rows of a query into plain data entities. */
public class ORMImpl {

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return new DynamicObjectCollection(null, null, dataSet.getRows());
    }
}
