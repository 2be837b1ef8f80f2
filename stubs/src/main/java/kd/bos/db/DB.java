// Stand-in for the Kingdee Cosmic platform (kd.bos): raw SQL on one H2 database in memory (PostgreSQL mode) for
// every DBRoute; its first connection runs each classpath resource named schema.sql.
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {
    private static Connection connection;

    private static synchronized Connection connection() throws Exception {
        if (connection == null) {
            Connection conn = DriverManager.getConnection(
                    "jdbc:h2:mem:cosmic;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
            Enumeration<URL> scripts = DB.class.getClassLoader().getResources("schema.sql");
            try (Statement st = conn.createStatement()) {
                while (scripts.hasMoreElements()) {
                    try (InputStream in = scripts.nextElement().openStream()) {
                        st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
            connection = conn;
        }
        return connection;
    }

    private static PreparedStatement prepare(String sql) throws Exception {
        return connection().prepareStatement(sql);
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) {
                p = new Timestamp(((Date) p).getTime());
            } else if (p instanceof Character) {
                p = p.toString();
            }
            ps.setObject(i + 1, p);
        }
    }

    private static KDException error(String sql, Exception e) {
        return new KDException(e, new ErrorCode("db.sql", e.getMessage() + " [" + sql + "]"));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
        return queryDataSet(algoKey, dbRoute, sql, null);
    }

    /** The rows of the query, each value under the column name the SQL gives it. */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql)) {
            bind(ps, params);
            List<Row> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (Exception e) {
            throw error(sql, e);
        }
    }

    public static boolean execute(DBRoute dbRoute, String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (Exception e) {
            throw error(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> params) {
        try (PreparedStatement ps = prepare(sql)) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (Exception e) {
            throw error(sql, e);
        }
    }
}
