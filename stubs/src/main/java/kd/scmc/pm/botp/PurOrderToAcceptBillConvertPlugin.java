// Stand-in for the scmc purchase-management app (pm): its convert plug-in pm_purorderbill -> pm_puracceptbill for a
// push from purchasing ("ispur"): numbers the acceptance bill and fills each row from the push's custom parameters,
// "<field>_<order row id>"; split by row ("splitrow"): the parameter "<order row id>" holds a JSON list, one
// acceptance row per sales out-stock row.
package kd.scmc.pm.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class PurOrderToAcceptBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    @SuppressWarnings("unchecked")
    public void afterConvert(AfterConvertEventArgs e) {
        OperateOption option = getOption();
        if (!"true".equals(option.getVariableValue("ispur", ""))) {
            return;
        }
        boolean splitRow = "splitrow".equals(option.getVariableValue("splitstrategy", ""));
        for (ExtendedDataEntity target : e.getTargetExtDataEntitySet().FindByEntityKey("pm_puracceptbill")) {
            DynamicObject bill = target.getDataEntity();
            bill.set("billno", "YS-" + bill.getPkValue());
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject row : new ArrayList<>(rows)) {
                String link = row.getString(ConvertServiceHelper.LINK);
                String poEntryId = link.substring(link.lastIndexOf('|') + 1);
                List<Map<String, Object>> infos = splitRow
                        ? SerializationUtils.fromJsonString(option.getVariableValue(poEntryId, "[]"), List.class)
                        : Collections.singletonList(new HashMap<String, Object>(option.getVariables()));
                for (int i = 0; i < infos.size(); i++) {
                    DynamicObject accRow = row;
                    if (i > 0) {
                        accRow = row.copy();
                        accRow.set("id", DataStore.newId());
                        accRow.set("seq", rows.size() + 1);
                        rows.add(accRow);
                    }
                    String suffix = "_" + poEntryId;
                    for (Map.Entry<String, Object> info : infos.get(i).entrySet()) {
                        if (info.getKey().endsWith(suffix)) {
                            accRow.set(info.getKey().substring(0, info.getKey().length() - suffix.length()),
                                    String.valueOf(info.getValue()));
                        }
                    }
                }
            }
        }
    }
}
