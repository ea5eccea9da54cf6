/*
 * Stores orders and their delivery records in a SQLite file or a MySQL database, chosen from the
 * plugin config, and loads them back as OrderItem objects. The constructor picks the backend,
 * fills a queue of open connections and then creates both tables, in that order, because table
 * creation borrows from that queue. Each public method borrows a connection with getConn, runs one
 * prepared statement and hands the connection back with returnConn in a finally block. SQL errors
 * are logged and swallowed, so failed writes change nothing and failed reads give an empty list or
 * zero. Enchantment maps are flattened into one text column and rebuilt through EnchantHelper on
 * load.
 */
package me.torvirel.frozenorders.manager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.torvirel.frozenorders.FrozenOrders;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

/**
 * DataManager
 *
 * Keeps a small pool of open connections to either SQLite or MySQL, held in
 * a LinkedBlockingQueue. Pool size is 4.
 */
public class DataManager {

    private final FrozenOrders plugin;
    private final Logger       logger;

    /**
     * Read once in the constructor. It decides the JDBC URL, whether credentials are passed and
     * how the deliveries DDL is spelled.
     */
    private final boolean mysql;
    private final String  jdbcUrl;
    /**
     * dbUser and dbPass are set only for MySQL and stay null for SQLite, where openConnection
     * calls the URL-only overload.
     */
    private final String  dbUser;
    private final String  dbPass;

    // ── Connection pool ────────────────────────────────────────────────────
    private final LinkedBlockingQueue<Connection> pool = new LinkedBlockingQueue<>();
    /**
     * Only sets how many connections initPool opens at startup. A borrower that finds the queue
     * empty opens its own, and returnConn queues that one too.
     */
    private static final int POOL_SIZE = 4;
    /**
     * Volatile, so that returnConn running on another thread sees the flag that close sets and
     * closes returned connections instead of queueing them.
     */
    private volatile boolean closed;

    // ── Schema ─────────────────────────────────────────────────────────────
    private static final String CREATE_ORDERS =
            "CREATE TABLE IF NOT EXISTS frozen_orders (\n" +
            "    uuid            VARCHAR(36)   NOT NULL PRIMARY KEY,\n" +
            "    creator_uuid    VARCHAR(36)   NOT NULL,\n" +
            "    item_id         VARCHAR(200)  NOT NULL,\n" +
            "    material        VARCHAR(100)  NOT NULL,\n" +
            "    item_type       VARCHAR(50),\n" +
            "    sub_type        VARCHAR(500),\n" +
            "    enchantments    TEXT,\n" +
            "    price_per_item  DOUBLE        NOT NULL,\n" +
            "    requested       INTEGER       NOT NULL,\n" +
            "    delivered       INTEGER       NOT NULL DEFAULT 0,\n" +
            "    collected       INTEGER       NOT NULL DEFAULT 0,\n" +
            "    paid_amount     DOUBLE        NOT NULL DEFAULT 0,\n" +
            "    active          INTEGER       NOT NULL DEFAULT 1,\n" +
            "    was_delivered   INTEGER       NOT NULL DEFAULT 0,\n" +
            "    created_at      BIGINT        NOT NULL,\n" +
            "    expire_at       BIGINT        NOT NULL,\n" +
            "    delete_at       BIGINT        NOT NULL\n" +
            ")";

    /**
     * Delivery rows point at an order only through the order_uuid text. There is no foreign key,
     * so deleteOrder leaves those rows in place.
     */
    private static final String CREATE_DELIVERIES =
            "CREATE TABLE IF NOT EXISTS frozen_deliveries (\n" +
            "    id              INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "    order_uuid      VARCHAR(36) NOT NULL,\n" +
            "    deliverer_uuid  VARCHAR(36) NOT NULL,\n" +
            "    amount          INTEGER     NOT NULL,\n" +
            "    delivered_at    BIGINT      NOT NULL\n" +
            ")";

    // =========================================================================

    public DataManager(FrozenOrders plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.mysql  = plugin.getConfig().getBoolean("mysql.enabled", false);

        if (mysql) {
            String host = plugin.getConfig().getString("mysql.host", "localhost");
            int    port = plugin.getConfig().getInt("mysql.port", 3306);
            String db   = plugin.getConfig().getString("mysql.database", "frozenorders");
            this.dbUser = plugin.getConfig().getString("mysql.username", "root");
            this.dbPass = plugin.getConfig().getString("mysql.password", "");
            this.jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + db
                    + "?useSSL=false&autoReconnect=true&characterEncoding=UTF-8"
                    + "&allowPublicKeyRetrieval=true";
        } else {
            // The SQLite database is the file orders.db inside the plugin's data folder. An
            // absolute path keeps the URL independent of the server's working directory.
            String path  = new File(plugin.getDataFolder(), "orders.db").getAbsolutePath();
            this.jdbcUrl = "jdbc:sqlite:" + path;
            this.dbUser  = null;
            this.dbPass  = null;
        }

        // initPool must run before createTables, which borrows a connection. Neither one throws,
        // so the constructor completes even when the database is unreachable. The success message
        // is logged either way.
        initPool();
        createTables();
        logger.info("[FrozenOrders] Database connected ("
                + (mysql ? "MySQL" : "SQLite") + ").");
    }

    // =========================================================================
    // POOL MANAGEMENT
    // =========================================================================

    private void initPool() {
        try {
            // A missing driver class only logs a warning. DriverManager can still locate a JDBC 4
            // driver through the service loader when the connection is opened.
            if (mysql) Class.forName("com.mysql.cj.jdbc.Driver");
            else       Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            logger.warning("[FrozenOrders] JDBC driver class not found explicitly: " + e.getMessage());
        }
        for (int i = 0; i < POOL_SIZE; i++) {
            try {
                // Each failed open is logged and skipped. The queue may therefore start with fewer
                // than four connections, or none, and getConn then opens them on demand.
                pool.put(openConnection());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "[FrozenOrders] Failed to open DB connection #" + i, e);
            }
        }
    }

    private Connection openConnection() throws SQLException {
        return mysql
                ? DriverManager.getConnection(jdbcUrl, dbUser, dbPass)
                : DriverManager.getConnection(jdbcUrl);
    }

    /** Borrow a connection from the pool. Caller MUST return it in a finally. */
    private Connection getConn() throws SQLException {
        try {
            // poll never waits. When every connection is borrowed, the caller gets a fresh one
            // rather than blocking.
            Connection c = pool.poll();   // non-blocking
            // A queued connection that the server or driver has closed is replaced here rather
            // than handed out.
            if (c == null || c.isClosed()) c = openConnection();
            return c;
        } catch (Exception e) {
            // Any failure, including the isClosed check, becomes an SQLException, so callers need
            // to handle only that type.
            throw new SQLException("Could not obtain DB connection", e);
        }
    }

    /** Return a connection to the pool. */
    private void returnConn(Connection c) {
        if (c == null) return;
        try {
            // A closed connection is dropped rather than queued. One returned after close() is
            // closed, as is one that offer refuses, which it does not while the queue is unbounded.
            if (!c.isClosed() && (closed || !pool.offer(c))) c.close();
        } catch (SQLException ignored) {}
    }

    /** Closes all pooled connections. */
    public void close() {
        // Connections sitting in the queue are closed here. One that is borrowed at this point is
        // closed by returnConn when it comes back.
        closed = true;
        for (Connection c : pool) {
            try { c.close(); } catch (SQLException ignored) {}
        }
        pool.clear();
    }

    // =========================================================================
    // SCHEMA
    // =========================================================================

    private void createTables() {
        Connection c = null;
        try {
            c = getConn();
            try (Statement st = c.createStatement()) {
                // IF NOT EXISTS leaves an existing table as it is, so columns added to this DDL
                // later are not applied to an existing database.
                st.execute(CREATE_ORDERS);
                // MySQL spells SQLite's AUTOINCREMENT as AUTO_INCREMENT.
                st.execute(mysql ? CREATE_DELIVERIES.replace("AUTOINCREMENT", "AUTO_INCREMENT") : CREATE_DELIVERIES);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[FrozenOrders] Failed to create tables!", e);
        } finally {
            returnConn(c);
        }
    }

    // =========================================================================
    // WRITE
    // =========================================================================

    public void insertOrder(OrderItem o) {
        // A missing id is generated here and written back onto the order object, so after the call
        // the caller holds the same uuid that was stored.
        if (o.getOrderUuid() == null) o.setOrderUuid(UUID.randomUUID());
        final String sql =
                "INSERT INTO frozen_orders "
                + "(uuid,creator_uuid,item_id,material,item_type,sub_type,enchantments,"
                + "price_per_item,requested,delivered,collected,paid_amount,"
                + "active,was_delivered,created_at,expire_at,delete_at) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        Connection c = null;
        try {
            c = getConn();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                // Placeholders are filled by a running index whose order must match the 17-column
                // list above. Booleans are stored as 1 or 0, and dates as epoch milliseconds.
                int i = 1;
                ps.setString(i++, o.getOrderUuid().toString());
                ps.setString(i++, o.getCreator().toString());
                ps.setString(i++, o.getItemId());
                ps.setString(i++, o.getMaterial().name());
                ps.setString(i++, o.getItemType());
                ps.setString(i++, o.getSubType());
                // An order with no enchantments gets SQL NULL here, because encodeEnchants returns
                // null for an empty or null map.
                ps.setString(i++, encodeEnchants(o.getEnchantments()));
                ps.setDouble(i++, o.getPricePerItem());
                ps.setInt(i++,    o.getRequestedAmount());
                ps.setInt(i++,    o.getDeliveredAmount());
                ps.setInt(i++,    o.getCollectedAmount());
                ps.setDouble(i++, o.getPaidAmount());
                ps.setInt(i++,    o.isActive()            ? 1 : 0);
                ps.setInt(i++,    o.wasFullyDelivered()   ? 1 : 0);
                ps.setLong(i++,   o.getCreationDate().getTime());
                ps.setLong(i++,   o.getExpireDate().getTime());
                ps.setLong(i,     o.getDeletionDate().getTime());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[FrozenOrders] insertOrder failed!", e);
        } finally {
            returnConn(c);
        }
    }

    public void updateOrder(OrderItem o) {
        // Only progress, payment, state and the two later timestamps are rewritten. Item, price,
        // creator and creation time are fixed once the order is inserted. An unknown uuid updates
        // zero rows without any error.
        final String sql =
                "UPDATE frozen_orders SET "
                + "delivered=?,collected=?,paid_amount=?,active=?,"
                + "was_delivered=?,expire_at=?,delete_at=? WHERE uuid=?";
        Connection c = null;
        try {
            c = getConn();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setInt(1,    o.getDeliveredAmount());
                ps.setInt(2,    o.getCollectedAmount());
                ps.setDouble(3, o.getPaidAmount());
                ps.setInt(4,    o.isActive()         ? 1 : 0);
                ps.setInt(5,    o.wasFullyDelivered() ? 1 : 0);
                ps.setLong(6,   o.getExpireDate().getTime());
                ps.setLong(7,   o.getDeletionDate().getTime());
                ps.setString(8, o.getOrderUuid().toString());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[FrozenOrders] updateOrder failed!", e);
        } finally {
            returnConn(c);
        }
    }

    /**
     * Removes only the order row. Its delivery rows in frozen_deliveries remain.
     */
    public void deleteOrder(UUID orderUuid) {
        Connection c = null;
        try {
            c = getConn();
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM frozen_orders WHERE uuid=?")) {
                ps.setString(1, orderUuid.toString());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[FrozenOrders] deleteOrder failed!", e);
        } finally {
            returnConn(c);
        }
    }

    /**
     * The delivery time is taken from the clock at insert, not from the caller. id is assigned by
     * the database.
     */
    public void insertDelivery(UUID orderUuid,
                               UUID delivererUuid,
                               int amount) {
        final String sql =
                "INSERT INTO frozen_deliveries "
                + "(order_uuid,deliverer_uuid,amount,delivered_at) VALUES (?,?,?,?)";
        Connection c = null;
        try {
            c = getConn();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, orderUuid.toString());
                ps.setString(2, delivererUuid.toString());
                ps.setInt(3,    amount);
                ps.setLong(4,   System.currentTimeMillis());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[FrozenOrders] insertDelivery failed!", e);
        } finally {
            returnConn(c);
        }
    }

    // =========================================================================
    // READ
    // =========================================================================

    public List<OrderItem> loadAllOrders() {
        List<OrderItem> result = new ArrayList<>();
        Connection c = null;
        try {
            c = getConn();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT * FROM frozen_orders WHERE delete_at > ?")) {
                ps.setLong(1, System.currentTimeMillis());
                // The ResultSet is not closed on its own. JDBC closes it together with its
                // PreparedStatement when the try block ends.
                ResultSet rs = ps.executeQuery();
                // Rows that fromResultSet cannot map come back as null and are left out, so one
                // bad row does not stop the rest from loading.
                while (rs.next()) { OrderItem o = fromResultSet(rs); if (o != null) result.add(o); }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[FrozenOrders] loadAllOrders failed!", e);
        } finally {
            returnConn(c);
        }
        return result;
    }

    /**
     * Counts rows with active=1 for the creator, whatever their expiry time. COUNT always yields a
     * row, so 0 means no active orders. The fallback 0 below is also returned when the query
     * fails.
     */
    public int countActiveByPlayer(UUID playerUuid) {
        Connection c = null;
        try {
            c = getConn();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT COUNT(*) FROM frozen_orders WHERE creator_uuid=? AND active=1")) {
                ps.setString(1, playerUuid.toString());
                ResultSet rs = ps.executeQuery();
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[FrozenOrders] countActiveByPlayer failed!", e);
        } finally {
            returnConn(c);
        }
        return 0;
    }

    // =========================================================================
    // DESERIALIZATION
    // =========================================================================

    private OrderItem fromResultSet(ResultSet rs) {
        try {
            String matName = rs.getString("material");
            // The stored value is the enum name written by insertOrder. A name this server does
            // not know drops the whole row.
            Material mat   = Material.getMaterial(matName);
            if (mat == null) {
                logger.warning("[FrozenOrders] Unknown material '" + matName + "' — skipping.");
                return null;
            }
            UUID creator = UUID.fromString(rs.getString("creator_uuid"));
            double price       = rs.getDouble("price_per_item");
            int    requested   = rs.getInt("requested");
            String itemType    = rs.getString("item_type");
            String subType     = rs.getString("sub_type");
            String enchantsStr = rs.getString("enchantments");
            String itemId      = rs.getString("item_id");

            // Unknown or malformed enchantment entries are dropped silently here, so an order can
            // load with fewer enchantments than it was saved with.
            Map<Enchantment, Integer> enchants = decodeEnchants(enchantsStr);
            OrderItem order = new OrderItem(mat, itemId, price, creator, requested,
                    itemType, subType, enchants);
            // The constructor receives only the item definition. The persisted uuid, progress,
            // flags and the three timestamps are applied afterwards through setters.
            order.setOrderUuid(UUID.fromString(rs.getString("uuid")));
            order.setDeliveredAmount(rs.getInt("delivered"));
            order.setCollectedAmount(rs.getInt("collected"));
            order.setPaidAmount(rs.getDouble("paid_amount"));
            order.setActive(rs.getInt("active") == 1);
            order.setWasFullyDelivered(rs.getInt("was_delivered") == 1);
            order.setCreationDate(new Date(rs.getLong("created_at")));
            order.setExpireDate(new Date(rs.getLong("expire_at")));
            order.setDeletionDate(new Date(rs.getLong("delete_at")));
            return order;
        } catch (Exception e) {
            logger.log(Level.WARNING,
                    "[FrozenOrders] Failed to map order row: " + e.getMessage());
            return null;
        }
    }

    // =========================================================================
    // ENCHANTMENT SERIALISATION
    // Format: "key;level,key;level" using the enchantment's namespaced key name
    // =========================================================================

    private String encodeEnchants(Map<Enchantment, Integer> enchants) {
        // Returns null rather than "" so the enchantments column stays NULL, which decodeEnchants
        // turns back into an empty map.
        if (enchants == null || enchants.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            // Writes only the key part of the namespaced key, without the namespace. For example,
            // Sharpness 5 and Unbreaking 3 become "sharpness;5,unbreaking;3", in the map's
            // iteration order.
            sb.append(e.getKey().getKey().getKey()).append(';').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Always returns a map, never null. For example, "sharpness;5,bad,unbreaking;x" yields only
     * sharpness at 5: "bad" lacks a level and "x" is not a number.
     */
    private Map<Enchantment, Integer> decodeEnchants(String raw) {
        Map<Enchantment, Integer> map = new HashMap<>();
        if (raw == null || raw.isBlank()) return map;
        for (String part : raw.split(",")) {
            String[] kv = part.split(";");
            if (kv.length < 2) continue;
            // Lookup goes through EnchantHelper's cache. A name unknown to this server gives null,
            // and the entry is skipped.
            Enchantment ench = EnchantHelper.getEnchantment(kv[0].trim());
            if (ench != null) {
                try { map.put(ench, Integer.parseInt(kv[1].trim())); } catch (NumberFormatException ignored) {}
            }
        }
        return map;
    }
}
