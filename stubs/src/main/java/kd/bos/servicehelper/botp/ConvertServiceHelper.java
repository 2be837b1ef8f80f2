// Stand-in for the Kingdee Cosmic platform (kd.bos): push (BOTP conversion). Target bills grouped as the rule's groupmode
// says (one per source bill by default, "row": one per selected row, "all": one for all selected rows), made
// from the selected rows by copying the fields the two entities share and those the rule's fieldmap names (head, and
// the selected entry into the target entry of the rule, by default the entry of the same name); runs the convert plug-ins registered as
// "<source>-><target>" (afterBuildQueryParemeter, beforeBuildGroupMode, afterConvert). Each target row (and bill)
// keeps its link to the source row in "bf_src", which BFTrackerServiceHelper reads once the target is saved.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.PlugInRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConvertServiceHelper {
    /** The link value kept on target rows and bills: "entity|billId|entryKey|rowId". */
    public static final String LINK = "bf_src";

    public static ConvertOperationResult push(PushArgs args) {
        String src = args.getSourceEntityNumber();
        String tgt = args.getTargetEntityNumber();
        ConvertOperationResult result = new ConvertOperationResult();
        OperateOptionPrivate option = new OperateOptionPrivate();
        args.getCustomParams().forEach(option::setVariableValue);
        List<AbstractConvertPlugIn> plugins = PlugInRegistry.create(src + "->" + tgt);
        plugins.forEach(p -> p.setOption(option));
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        plugins.forEach(p -> p.afterBuildQueryParemeter(query));
        BeforeBuildGroupModeEventArgs group = new BeforeBuildGroupModeEventArgs();
        plugins.forEach(p -> p.beforeBuildGroupMode(group));

        Map<String, Set<String>> rowsByBill = new LinkedHashMap<>();
        String entryKey = null;
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<String> rows = rowsByBill.computeIfAbsent(String.valueOf(row.getPrimaryKeyValue()),
                    k -> new LinkedHashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                rows.add(String.valueOf(row.getEntryPrimaryKeyValue()));
                entryKey = row.getEntryEntityKey();
            }
        }
        DynamicObject rule = rule(src, tgt, args.getRuleId());
        String ruleEntry = rule == null ? null : rule.getString("targetentry");
        String targetEntry = ruleEntry == null || ruleEntry.trim().isEmpty() ? entryKey : ruleEntry;
        // the rule's "fieldmap" ("source:target,..."): fields copied to target fields of another name
        String map = rule == null ? null : rule.getString("fieldmap");
        String[] fieldMap = map == null || map.trim().isEmpty() ? new String[0] : map.split(",");
        // the rule's "groupmode": one target per source bill (default), "row": one per selected row, "all": one for all
        String groupMode = rule == null ? "" : rule.getString("groupmode");
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        DynamicObject target = null;
        for (Map.Entry<String, Set<String>> e : rowsByBill.entrySet()) {
            DynamicObject source = DataStore.get(src, e.getKey());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(e.getKey(), "source bill not found: " + e.getKey()));
                continue;
            }
            if (target == null || !"all".equals(groupMode)) {
                target = newTarget(tgt, src, source, fieldMap, targets, result);
            }
            if (entryKey != null) {
                for (DynamicObject srcRow : source.getDynamicObjectCollection(entryKey)) {
                    if (e.getValue().isEmpty() || e.getValue().contains(String.valueOf(srcRow.getPkValue()))) {
                        if ("row".equals(groupMode) && !target.getDynamicObjectCollection(targetEntry).isEmpty()) {
                            target = newTarget(tgt, src, source, fieldMap, targets, result);
                        }
                        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetEntry);
                        DynamicObject row = targetRows.addNew();
                        copyFields(srcRow, row);
                        mapFields(fieldMap, srcRow, row);
                        row.set("seq", targetRows.size());
                        row.set("id", DataStore.newId());
                        row.set(LINK, link(src, source, entryKey, srcRow));
                    }
                }
            }
        }
        AfterConvertEventArgs converted = new AfterConvertEventArgs(targets);
        plugins.forEach(p -> p.afterConvert(converted));
        if (result.getTargetDataObjects().isEmpty()) {
            result.setSuccess(false);
            result.setMessage("no target bill was made");
        }
        return result;
    }

    private static DynamicObject newTarget(String tgt, String src, DynamicObject source, String[] fieldMap,
            ExtendedDataEntitySet targets, ConvertOperationResult result) {
        DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(tgt));
        copyFields(source, target);
        mapFields(fieldMap, source, target);
        target.set(LINK, link(src, source, null, null));
        target.set("id", DataStore.newId());
        targets.add(tgt, target);
        result.getTargetDataObjects().add(target);
        return target;
    }

    private static DynamicObject rule(String src, String tgt, String ruleId) {
        QFilter filter = new QFilter("sourceentitynumber", "=", src).and("targetentitynumber", "=", tgt);
        if (ruleId != null) {
            filter.and("id", "=", ruleId);
        }
        return QueryServiceHelper.queryOne(ConvertMetaServiceHelper.RULE_ENTITY, "targetentry,fieldmap,groupmode",
                filter.toArray());
    }

    private static void mapFields(String[] fieldMap, DynamicObject from, DynamicObject to) {
        for (String pair : fieldMap) {
            String[] p = pair.trim().split(":");
            if (from.containsProperty(p[0])) {
                to.set(p[1], from.get(p[0]));
            }
        }
    }

    private static void copyFields(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> v : new ArrayList<>(from.getValues().entrySet())) {
            String key = v.getKey();
            if (v.getValue() instanceof DynamicObjectCollection || "id".equals(key) || "billno".equals(key)
                    || "billstatus".equals(key) || "seq".equals(key) || LINK.equals(key)) {
                continue;
            }
            to.set(key, v.getValue());
        }
    }

    private static String link(String entity, DynamicObject bill, String entryKey, DynamicObject row) {
        return entity + "|" + bill.getPkValue() + "|" + (entryKey == null ? "" : entryKey) + "|"
                + (row == null ? "" : row.getPkValue());
    }
}
