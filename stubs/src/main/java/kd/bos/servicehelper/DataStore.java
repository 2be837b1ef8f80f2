// Stand-in for the Kingdee Cosmic platform (kd.bos): the one in-memory store of the process, by entity name.
// The service helpers (load, query, save, delete) work on it; it hands out copies, so a change counts once saved.
// Two forms of one bill over one table share their store: scp_saloutstock is kept with pur_saloutstock.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new ConcurrentHashMap<>();
    private static final Map<String, String> SAME_TABLE = Map.of("scp_saloutstock", "pur_saloutstock");
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final DynamicObjectType QUERY_TYPE = new DynamicObjectType("queryrow");
    private static volatile boolean readOnly;

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** What the store holds now, for an operation to roll back to. */
    public static Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        ENTITIES.forEach((k, v) -> {
            synchronized (v) {
                copy.put(k, new LinkedHashMap<>(v));
            }
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        ENTITIES.clear();
        ((Map<String, Map<Object, DynamicObject>>) snapshot)
                .forEach((k, v) -> ENTITIES.put(k, Collections.synchronizedMap(new LinkedHashMap<>(v))));
    }

    /** Empties the store (a test starts from nothing). */
    public static void clear() {
        ENTITIES.clear();
    }

    /** The name under which the store keeps the bills of an entity (the same for two forms of one table). */
    public static String tableName(String entity) {
        return SAME_TABLE.getOrDefault(entity, entity);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return ENTITIES.computeIfAbsent(tableName(entity), k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** Puts the store in read-only mode, as a database can be: every save fails while it is. */
    public static void setReadOnly(boolean value) {
        readOnly = value;
    }

    /** Stores the bills (new ones get ids, their rows ids and seq); the given objects get the ids too. */
    public static DynamicObject[] save(DynamicObject[] bills) {
        if (readOnly) {
            throw new IllegalStateException("the database is read-only");
        }
        for (DynamicObject bill : bills) {
            assignIds(bill);
            table(bill.getDataEntityType().getName()).put(key(bill.getPkValue()), bill.copy());
        }
        return bills;
    }

    private static void assignIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        }
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (DynamicObject.toLong(row.get("seq")) == 0L) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    private static Object key(Object pk) {
        return pk == null ? null : String.valueOf(pk);
    }

    public static DynamicObject get(String entity, Object pk) {
        DynamicObject bill = table(entity).get(key(pk));
        return bill == null ? null : bill.copy();
    }

    /** The names of the entities the store holds bills of. */
    public static List<String> entities() {
        return new ArrayList<>(ENTITIES.keySet());
    }

    /** Copies of all the bills of an entity. */
    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        snapshot(entity).forEach(b -> result.add(b.copy()));
        return result;
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : snapshot(entity)) {
            String entry = entryOf(bill, null, filters);
            for (Map<String, DynamicObject> ctx : contexts(bill, entry)) {
                if (matches(ctx, filters)) {
                    result.add(bill.copy());
                    break;
                }
            }
        }
        return result;
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> bills = load(entity, filters);
        for (DynamicObject bill : bills) {
            table(entity).remove(key(bill.getPkValue()));
        }
        return bills.size();
    }

    public static boolean remove(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    /** One row per bill, or per entry row when a field or filter reaches into an entry. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        String[][] fields = parseFields(selectFields);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject bill : snapshot(entity)) {
            String entry = entryOf(bill, fields, filters);
            for (Map<String, DynamicObject> ctx : contexts(bill, entry)) {
                if (!matches(ctx, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(QUERY_TYPE);
                for (String[] f : fields) {
                    List<Object> values = resolve(ctx, f[0]);
                    row.set(f[1], values.isEmpty() ? null : values.get(0));
                }
                rows.add(new Object[] {ctx, row});
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(QUERY_TYPE, null);
        for (Object[] r : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) r[1]);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Comparator<Object[]> comparator(String orderBy) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<Object[]> c = Comparator.comparing(r -> {
                List<Object> v = resolve((Map<String, DynamicObject>) r[0], p[0]);
                return v.isEmpty() ? null : v.get(0);
            }, (x, y) -> QFilter.compare(x, y));
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        return cmp;
    }

    /** "a.b alias, c as d" -> {path, name} pairs. */
    public static String[][] parseFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields != null) {
            for (String f : selectFields.split(",")) {
                String s = f.trim();
                if (s.isEmpty()) {
                    continue;
                }
                String[] p = s.split("\\s+");
                String path = p[0];
                String name = p.length > 2 && "as".equalsIgnoreCase(p[1]) ? p[2] : p.length > 1 ? p[1] : path;
                fields.add(new String[] {path, name});
            }
        }
        return fields.toArray(new String[0][]);
    }

    private static List<DynamicObject> snapshot(String entity) {
        Map<Object, DynamicObject> t = table(entity);
        synchronized (t) {
            return new ArrayList<>(t.values());
        }
    }

    /** The entry that the fields or filters reach into first, if any. */
    private static String entryOf(DynamicObject bill, String[][] fields, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (fields != null) {
            for (String[] f : fields) {
                paths.add(f[0]);
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.getProperties());
                }
            }
        }
        for (String p : paths) {
            String first = p.split("\\.")[0];
            if (bill.getValues().get(first) instanceof DynamicObjectCollection) {
                return first;
            }
        }
        return null;
    }

    private static List<Map<String, DynamicObject>> contexts(DynamicObject bill, String entry) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        if (entry == null) {
            Map<String, DynamicObject> ctx = new LinkedHashMap<>();
            ctx.put("", bill);
            result.add(ctx);
            return result;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            Map<String, DynamicObject> ctx = new LinkedHashMap<>();
            ctx.put("", bill);
            ctx.put(entry, row);
            result.add(ctx);
        }
        return result;
    }

    private static boolean matches(Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(path -> resolve(ctx, path))) {
                return false;
            }
        }
        return true;
    }

    /** The values a path reaches from the bill (the entry of the context fixed to its row). */
    private static List<Object> resolve(Map<String, DynamicObject> ctx, String path) {
        String[] segs = path.split("\\.");
        List<Object> current = new ArrayList<>();
        current.add(ctx.get(""));
        for (int i = 0; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object cur : current) {
                if (!(cur instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject obj = (DynamicObject) cur;
                if (i == 0 && ctx.containsKey(segs[0])) {
                    next.add(ctx.get(segs[0]));
                    continue;
                }
                Object v = obj.getValues().get(segs[i]);
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        List<Object> leaves = new ArrayList<>(current.size());
        for (Object v : current) {
            leaves.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return leaves;
    }
}
