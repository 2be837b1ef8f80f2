// Stand-in for the Kingdee Cosmic platform (kd.bos): the rows of a query, read once from the front.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** A new DataSet over the rows not read yet. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public void close() {
        next = rows.size();
    }

    /** Groups the rows by fields; finish() gives one row per group with the group's fields. */
    public static class GroupbyDataSet {
        private final DataSet source;
        private final String[] fields;

        GroupbyDataSet(DataSet source, String[] fields) {
            this.source = source;
            this.fields = fields;
        }

        public DataSet finish() {
            Map<List<Object>, Row> groups = new LinkedHashMap<>();
            while (source.hasNext()) {
                Row row = source.next();
                List<Object> key = new ArrayList<>();
                Map<String, Object> values = new LinkedHashMap<>();
                for (String f : fields) {
                    key.add(row.get(f));
                    values.put(f, row.get(f));
                }
                groups.putIfAbsent(key, new Row(values));
            }
            return new DataSet(new ArrayList<>(groups.values()));
        }
    }
}
