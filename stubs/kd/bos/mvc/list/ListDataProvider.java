package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Host stand-in: gives a list (kd.bos.list.BillList) its rows, a page at a time: the stored rows
 * of the list's entity that pass its filters, in its order. A plug-in may hand the list a
 * provider of its own (beforeCreateListDataProvider) that changes or replaces the rows.
 */
public class ListDataProvider {
    private String entityId;
    private QFilter[] filters;
    private String orderBy;
    private final QueryResult queryResult = new QueryResult();

    /** What the list queries; the list sets it before asking for rows. */
    public void setQuery(String entityId, QFilter[] filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** The rows from start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = QueryServiceHelper.sorted(Store.query(entityId, filters), orderBy);
        int from = Math.min(start, rows.size());
        int to = (int) Math.min((long) start + limit, rows.size());
        DynamicObjectCollection page = new DynamicObjectCollection(Store.type(entityId), null, rows.subList(from, to));
        queryResult.setCollection(page);
        queryResult.setBillDataCount(rows.size());
        return page;
    }

    /** The number of rows of all pages. */
    public int getRealCount() {
        return queryResult.getBillDataCount();
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The rows of the last page given and the number of rows of all pages. */
    public static class QueryResult {
        private DynamicObjectCollection collection;
        private int billDataCount;

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }

        public int getBillDataCount() {
            return billDataCount;
        }

        public void setBillDataCount(int billDataCount) {
            this.billDataCount = billDataCount;
        }
    }
}
