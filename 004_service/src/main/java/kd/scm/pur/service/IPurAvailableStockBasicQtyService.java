/*
 * Contract for reading available stock in base-unit quantities. The query methods take and return
 * string maps, while the get methods return BigDecimal values keyed by entry id. Each quantity
 * call passes a map of custom parameters through. The last three methods report the properties and
 * operations an entity uses for this feature.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 可用库存核心组件对外暴露API,获取可用库存基本单位数量
 */
public interface IPurAvailableStockBasicQtyService {

    Map<String, String> queryOrderStockBasicQty(Collection<String> erpOrderEntryIdsParam, Map<String, String> customParamsMap);

    Map<String, String> querySalOutStockBasicQty(Collection<String> salOutStockEntryIdsParam, Map<String, String> customParamsMap);

    Map<Long, Map<String, BigDecimal>> getOrderStockBasicQty(Collection<Long> orderEntryIds, Map<String, String> customParamMap);

    Map<String, BigDecimal> getCoreEntityAvailableBasicQty(Map<String, BigDecimal> coreEntryIdBasicQtyMap, Map<String, String> customParamMap);

    Collection<String> getTargetWriteProperty(String targetEntity);

    Map<String, String> getValidatorAvailableOperate(String entityNumber);

    Collection<String> getAvailableQtyField(String entityNumber);
}
