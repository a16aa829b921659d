/*
 * Part of the host stand-in: the one embedded H2 database that serves every DBRoute. Its tables
 * are made from the entity metadata, then the rows of the main code's data.sql put in; each thread
 * has a plain connection and a stack of transactions, each on a connection of its own.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.CommitListener;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

public final class Database {
    private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";
    /** Ids handed out by genLongIds start here; rows that a data file inserts use smaller ids. */
    private static final long FIRST_ID = 1_000_000L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);
    private static final ThreadLocal<Connection> PLAIN = new ThreadLocal<>();
    private static final ThreadLocal<Deque<Tx>> TXS = ThreadLocal.withInitial(ArrayDeque::new);
    private static volatile boolean created;

    private Database() {
    }

    /** A transaction: its connection, whether it must roll back, and the listeners told when it ends. */
    public static final class Tx {
        private final Connection connection;
        private boolean rollback;
        private final List<CommitListener> listeners = new ArrayList<>();

        private Tx(Connection connection) {
            this.connection = connection;
        }

        public void markRollback() {
            rollback = true;
        }

        public void addListener(CommitListener listener) {
            listeners.add(listener);
        }
    }

    /** The connection of the thread's current transaction, or its plain connection. */
    public static Connection connection() {
        Tx tx = current();
        if (tx != null) {
            return tx.connection;
        }
        try {
            Connection c = PLAIN.get();
            if (c == null || c.isClosed()) {
                c = open();
                PLAIN.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Tx current() {
        return TXS.get().peek();
    }

    public static Tx begin() {
        try {
            Connection c = open();
            c.setAutoCommit(false);
            Tx tx = new Tx(c);
            TXS.get().push(tx);
            return tx;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void end(Tx tx) {
        TXS.get().remove(tx);
        try (Connection c = tx.connection) {
            if (tx.rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        for (CommitListener l : tx.listeners) {
            l.onEnded(tx.rollback);
        }
    }

    public static long[] genLongIds(int count) {
        long first = IDS.getAndAdd(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    /** Drops every table and makes them again from the metadata: an empty database. */
    public static synchronized void reset() {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement()) {
            s.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        created = false;
        IDS.set(FIRST_ID);
        create();
    }

    /** Runs a SQL file, one statement after another. */
    public static void runScript(String file) {
        try (PreparedStatement s = connection().prepareStatement("RUNSCRIPT FROM ?")) {
            s.setString(1, file);
            s.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JDBC parameter for a value of the module: booleans are stored as '1' and '0'. */
    public static Object param(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof java.math.BigInteger) {
            return new BigDecimal((java.math.BigInteger) v);
        }
        return v;
    }

    private static Connection open() throws SQLException {
        Connection c = DriverManager.getConnection(URL, "sa", "");
        if (!created) {
            create();
        }
        return c;
    }

    private static synchronized void create() {
        if (created) {
            return;
        }
        created = true;
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (String number : EntityMetadataCache.getEntityNumbers()) {
            collect(EntityMetadataCache.getDataEntityType(number), tables);
        }
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement()) {
            for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
                StringBuilder sql = new StringBuilder("CREATE TABLE ").append(t.getKey()).append(" (");
                String sep = "";
                for (Map.Entry<String, String> col : t.getValue().entrySet()) {
                    sql.append(sep).append(col.getKey()).append(' ').append(col.getValue());
                    sep = ", ";
                }
                s.execute(sql.append(')').toString());
            }
            try (PreparedStatement data = c.prepareStatement("RUNSCRIPT FROM ?")) {
                data.setString(1, "classpath:/data.sql");
                data.execute();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collect(DynamicObjectType type, Map<String, Map<String, String>> tables) {
        Map<String, String> columns = tables.computeIfAbsent(type.getAlias().toLowerCase(), k -> new LinkedHashMap<>());
        DynamicProperty pk = type.getPrimaryKey();
        columns.put(pk.getAlias().toLowerCase(), (pk.getPropertyType() == String.class ? "VARCHAR(64)" : "BIGINT") + " PRIMARY KEY");
        if (type.getParentColumn() != null) {
            columns.putIfAbsent(type.getParentColumn().toLowerCase(), "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                collect(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), tables);
            } else if (!((DynamicProperty) p).isDbIgnore()) {
                columns.putIfAbsent(p.getAlias().toLowerCase(), columnType((DynamicProperty) p));
            }
        }
    }

    private static String columnType(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getComplexType().getPrimaryKey().getPropertyType() == String.class
                    ? "VARCHAR(64) DEFAULT ''" : "BIGINT DEFAULT 0";
        }
        Class<?> t = p.getPropertyType();
        if (t == Long.class) {
            return "BIGINT DEFAULT 0";
        }
        if (t == Integer.class) {
            return "INT DEFAULT 0";
        }
        if (t == BigDecimal.class) {
            return "DECIMAL(28,10) DEFAULT 0";
        }
        if (t == Boolean.class) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (t == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR(2000) DEFAULT ''";
    }
}
