package kd.bos.db;

import java.sql.ResultSet;

/** Host stand-in: reads a query's rows. */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
