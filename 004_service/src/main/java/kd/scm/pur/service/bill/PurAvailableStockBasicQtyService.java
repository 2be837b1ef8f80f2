/*
 * Answers available-stock quantity queries by passing each call to PurAvailableStockBasicQtyHelper
 * and reshaping the result for callers, mostly into maps keyed by entry id with quantities as
 * plain decimal strings. The two query methods reject a null or empty id collection, fetch
 * quantities, and then add "0" for requested ids the helper did not return. getOrderStockBasicQty
 * writes a "valueproperty" entry into the caller's parameter map before delegating. The class
 * keeps no state besides its logger, and it logs inputs and results as JSON at info level.
 */
package kd.scm.pur.service.bill;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pur.business.PurAvailableStockBasicQtyHelper;
import kd.scm.pur.service.IPurAvailableStockBasicQtyService;
import kd.scm.sccore.business.OrderAvailableStockQtyHelper;

/**
 * 可用库存核心组件对外暴露API实现类,获取可用库存基本单位数量
 */
public final class PurAvailableStockBasicQtyService implements IPurAvailableStockBasicQtyService {

    private static final Log log = LogFactory.getLog(PurAvailableStockBasicQtyService.class);

    @Override
    public Map<String, String> queryOrderStockBasicQty(Collection<String> erpOrderEntryIdsParam, Map<String, String> customParamsMap) {
        Map<String, String> orderQtyMap = new HashMap<>(1024);
        // A null or empty collection throws a RuntimeException with a localized message instead of
        // returning an empty map.
        if (erpOrderEntryIdsParam == null || erpOrderEntryIdsParam.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("参数:erpOrderEntryIdsParam不允许为空，请检查入参。", "PurAvailableStockBasicQtyService_0", "scm-pur-mservice"));
        }
        // BigDecimal.ZERO.toPlainString() yields "0", which is the default value for ids that have
        // no quantity.
        String zeroString = BigDecimal.ZERO.toPlainString();
        Map<String, BigDecimal> maxOrderStockBasicQtyMap = PurAvailableStockBasicQtyHelper.queryMaxOrderStockBasicQty(erpOrderEntryIdsParam, customParamsMap);
        if (maxOrderStockBasicQtyMap.isEmpty()) {
            // If the helper found nothing, every requested id maps to "0".
            erpOrderEntryIdsParam.forEach(row -> orderQtyMap.put(row, zeroString));
        } else {
            for (Map.Entry<String, BigDecimal> entry : maxOrderStockBasicQtyMap.entrySet()) {
                // toPlainString avoids scientific notation, so a value such as 1E+3 is returned as
                // "1000".
                orderQtyMap.put(entry.getKey(), entry.getValue().toPlainString());
            }
            Collection<String> maxOrderStockKeys = maxOrderStockBasicQtyMap.keySet();
            // The fill-in loop runs only when the helper returned fewer keys than there are
            // requested ids. For example, with ids a, b and c requested and only a and b returned,
            // c is added as "0".
            if (maxOrderStockKeys.size() < erpOrderEntryIdsParam.size()) {
                erpOrderEntryIdsParam.forEach(row -> {
                    if (!maxOrderStockKeys.contains(row)) {
                        orderQtyMap.put(row, zeroString);
                    }
                });
            }
        }
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#orderQtyMap:{}", SerializationUtils.toJsonString(orderQtyMap));
        }
        return orderQtyMap;
    }

    @Override
    public Map<String, String> querySalOutStockBasicQty(Collection<String> salOutStockEntryIdsParam, Map<String, String> customParamsMap) {
        Map<String, String> salOutStockBasicQtyMap = new HashMap<>(1024);
        if (salOutStockEntryIdsParam == null || salOutStockEntryIdsParam.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("参数:salOutStockEntryIdsParam不允许为空，请检查入参。", "PurAvailableStockBasicQtyService_3", "scm-pur-mservice"));
        }
        // The HashSet removes duplicate ids. Null or blank strings are skipped here, and each
        // remaining string must be a plain decimal number, or Long.parseLong throws
        // NumberFormatException.
        Collection<Long> salOutEntryIds = new HashSet<>(1024);
        salOutStockEntryIdsParam.forEach(row -> {
            if (row != null && !row.trim().isEmpty()) {
                salOutEntryIds.add(Long.parseLong(row));
            }
        });
        Map<Long, BigDecimal> maxOrderStockBasicQtyMap = PurAvailableStockBasicQtyHelper.querySalOutStockBasicQty(salOutEntryIds, customParamsMap);
        String zeroString = BigDecimal.ZERO.toPlainString();
        if (maxOrderStockBasicQtyMap.isEmpty()) {
            // This branch reuses the original strings, so blank ids from the input also receive
            // "0" here.
            salOutStockEntryIdsParam.forEach(row -> salOutStockBasicQtyMap.put(row, zeroString));
        } else {
            for (Map.Entry<Long, BigDecimal> entry : maxOrderStockBasicQtyMap.entrySet()) {
                // Keys come back through Long.toString, so an input id written as "007" appears in
                // the result as "7".
                salOutStockBasicQtyMap.put(entry.getKey().toString(), entry.getValue().toPlainString());
            }
            Collection<Long> maxOrderStockKeys = maxOrderStockBasicQtyMap.keySet();
            // The count is compared against the parsed, deduplicated set rather than the raw
            // input, so duplicates and blanks do not trigger the fill-in loop.
            if (maxOrderStockKeys.size() < salOutEntryIds.size()) {
                salOutEntryIds.forEach(row -> {
                    if (!maxOrderStockKeys.contains(row)) {
                        salOutStockBasicQtyMap.put(row.toString(), zeroString);
                    }
                });
            }
        }
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#orderQtyMap:{}", SerializationUtils.toJsonString(salOutStockBasicQtyMap));
        }
        return salOutStockBasicQtyMap;
    }

    /**
     * Returns, for each order entry id, a map of quantities that is built by the helper.
     * customParamMap must be non-null and mutable because this method adds a key to it, and the
     * caller sees that key after the call returns.
     */
    public Map<Long, Map<String, BigDecimal>> getOrderStockBasicQty(Collection<Long> orderEntryIds, Map<String, String> customParamMap) {
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("参数:orderEntryIds不允许为空，请检查入参。", "PurAvailableStockBasicQtyService_1", "scm-pur-mservice"));
        }
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#orderEntryIds:{},customParamMap:{}", SerializationUtils.toJsonString(orderEntryIds), SerializationUtils.toJsonString(customParamMap));
        }
        // The target bill type from "tgtbilltype" selects which basic-quantity property the helper
        // reads, and the choice is passed along as "valueproperty".
        customParamMap.put("valueproperty", OrderAvailableStockQtyHelper.getTargetWriteBasicQtyProperty(customParamMap.get("tgtbilltype")));
        Map<Long, Map<String, BigDecimal>> orderAvailableDataMap = PurAvailableStockBasicQtyHelper.assembleOrderAvailableBasicQty(orderEntryIds, customParamMap);
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#orderAvailableDataMap:{}", SerializationUtils.toJsonString(orderAvailableDataMap));
        }
        return orderAvailableDataMap;
    }

    /**
     * Checks that the entry-to-quantity map is non-empty, logs it, passes it to
     * assembleOrderVerifyBasicQty, and returns that method's result unchanged.
     */
    @Override
    public Map<String, BigDecimal> getCoreEntityAvailableBasicQty(Map<String, BigDecimal> coreEntryIdBasicQtyMap, Map<String, String> customParamMap) {
        if (coreEntryIdBasicQtyMap == null || coreEntryIdBasicQtyMap.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("参数:coreEntryIdBasicQtyMap不允许为空，请检查入参。", "PurAvailableStockBasicQtyService_2", "scm-pur-mservice"));
        }
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#coreEntryIds:{},customParamMap:{}", SerializationUtils.toJsonString(coreEntryIdBasicQtyMap), SerializationUtils.toJsonString(customParamMap));
        }
        Map<String, BigDecimal> coreEntryBasicQty = PurAvailableStockBasicQtyHelper.assembleOrderVerifyBasicQty(coreEntryIdBasicQtyMap, customParamMap);
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#queryEASMaxOrderStockBasicQty#coreEntryBasicQty:{}", SerializationUtils.toJsonString(coreEntryBasicQty));
        }
        return coreEntryBasicQty;
    }

    /**
     * The fixed "basicqty" argument limits the lookup to basic-unit quantity properties of the
     * target entity.
     */
    @Override
    public Collection<String> getTargetWriteProperty(String targetEntity) {
        return PurAvailableStockBasicQtyHelper.getTargetWriteBasicProperty(targetEntity, "basicqty");
    }

    @Override
    public Map<String, String> getValidatorAvailableOperate(String entityNumber) {
        // Each collection of operations is serialized to a JSON string, so callers receive a flat
        // string-to-string map.
        Map<String, String> availableOperateMap = new HashMap<>(2);
        Map<String, Collection<String>> validatorAvailableOperateMap = PurAvailableStockBasicQtyHelper.getValidatorAvailableOperate(entityNumber);
        for (Map.Entry<String, Collection<String>> entry : validatorAvailableOperateMap.entrySet()) {
            availableOperateMap.put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        return availableOperateMap;
    }

    @Override
    public Collection<String> getAvailableQtyField(String entityNumber) {
        // Uses the same "basicqty" selector as getTargetWriteProperty.
        return PurAvailableStockBasicQtyHelper.getAvailableQtyField(entityNumber, "basicqty");
    }
}
