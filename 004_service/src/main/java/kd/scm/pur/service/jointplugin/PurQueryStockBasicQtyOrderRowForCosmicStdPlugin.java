/*
 * Builds Cosmic standard call arguments for the im app's PoToReceiveBotpService.getMainSumBaseQty,
 * passing the distinct purchase-order entry ids read from each record's poentryid field as one
 * JSON string; record loading is left to the inherited base behaviour.
 */
package kd.scm.pur.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

public final class PurQueryStockBasicQtyOrderRowForCosmicStdPlugin extends AbstractCustomParamPlugin {

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // 构造调用参数
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        // 本云id
        cosmicStdParamArgs.setCloudId("scmc");
        // 本云下的应用id
        cosmicStdParamArgs.setAppId("im");
        // 对外暴露的接口服务名
        cosmicStdParamArgs.setServiceName("PoToReceiveBotpService");
        // 对内真正调用的服务的方法名
        cosmicStdParamArgs.setMethodName("getMainSumBaseQty");

        // 待用来给实体传递的参数
        // 对内方法对应的参数名
        // 对内方法对应的参数值
        Collection<Long> coreBillEntryIds = new HashSet<>(1024);

        String poEntryId;
        for (DynamicObject bill : dynamicObjects) {
            poEntryId = bill.getString("poentryid");
            // Records with a null or empty poentryid are skipped; a non-numeric value makes
            // Long.parseLong throw NumberFormatException and aborts the whole assembly.
            if (poEntryId == null || poEntryId.isEmpty()) {
                continue;
            }
            // The set drops duplicates: poentryid values "101", "101", "205" yield ids {101, 205},
            // in no guaranteed order.
            coreBillEntryIds.add(Long.parseLong(poEntryId));
        }
        // The ids travel as a serialized JSON string, not as a collection object.
        toStockParamMap.put("coreBillEntryIds", SerializationUtils.toJsonString(coreBillEntryIds));
        // 对内方法对应的参数组装成paramMap
        cosmicStdParamArgs.setParamMap(toStockParamMap);

        return cosmicStdParamArgs;
    }

}
