// Stand-in for the Kingdee Cosmic platform (kd.bos): one row of a DataSet, read by field name or alias;
// an unset text, number or flag reads as the database's default ("", 0, false).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (values.containsKey(field)) {
            return values.get(field);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        return null;
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? "" : String.valueOf(v);
    }

    public Long getLong(String field) {
        return DynamicObject.toLong(get(field));
    }

    public Integer getInteger(String field) {
        return (int) DynamicObject.toLong(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return DynamicObject.toBigDecimal(get(field));
    }

    public Boolean getBoolean(String field) {
        return DynamicObject.toBoolean(get(field));
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
