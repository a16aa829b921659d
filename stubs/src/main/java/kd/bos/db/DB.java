/* Stand-in for the host platform's database access: the module's SQL, as written, on the embedded database. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.Database;

/**
 * Every method here that takes a DBRoute ignores it, and queryDataSet also ignores its algoKey.
 * All of them run on the embedded database's connection, unlike the platform, where the route
 * chooses which database runs the SQL.
 */
public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(names, rows);
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement s = prepare(sql, params); ResultSet rs = s.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement s = prepare(sql, params)) {
            return s.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Connection c = Database.connection();
        try (PreparedStatement s = c.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(s, params);
                s.addBatch();
            }
            return s.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static long genLongId(String table) {
        return Database.genLongIds(1)[0];
    }

    public static long[] genLongIds(String table, int count) {
        return Database.genLongIds(count);
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement s = Database.connection().prepareStatement(sql);
        bind(s, params);
        return s;
    }

    private static void bind(PreparedStatement s, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            s.setObject(i + 1, Database.param(params[i]));
        }
    }
}
