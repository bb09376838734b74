package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;

/**
 * Host stand-in: raw SQL runs on an in-memory H2 database, one a route. A route's tables come
 * from "db/ROUTE.sql" on the class path, run when the route is first used.
 */
public class DB {
    private static final java.util.Set<String> READY = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static Connection connect(DBRoute route) throws Exception {
        String url = "jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1;MODE=MySQL";
        boolean first = READY.add(url);
        Connection conn = DriverManager.getConnection(url);
        if (first) {
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/" + route.getRouteKey() + ".sql");
                 Statement st = conn.createStatement()) {
                if (in != null) {
                    st.execute(IOUtils.toString(in, StandardCharsets.UTF_8));
                }
            }
        }
        return conn;
    }


    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = connect(route); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e instanceof SQLException ? e.getMessage() : e.toString(), e);
        }
    }
}
