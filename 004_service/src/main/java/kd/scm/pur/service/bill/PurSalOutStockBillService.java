/*
 * Looks up sales-out stock basic quantities for consignment order entries. It passes the ids to
 * PurSalOutStockHelper as strings and then maps each original Long id back to its quantity.
 */
package kd.scm.pur.service.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.pur.business.PurSalOutStockHelper;

public final class PurSalOutStockBillService {

    /**
     * 获取寄售订单行库存基本单位数量，key：订单物料分录id，值：基本单位数量
     *
     * @param pmOrderEntryIds 寄售订单物料分录id
     * @return 分录id与库存基本单位数量的映射
     */
    public Map<Long, BigDecimal> getPmOrderRowStockBasicQty(List<Long> pmOrderEntryIds) {
        Map<Long, BigDecimal> resultRowQtyMap = new HashMap<>();
        List<String> pmOrderEntryStrings = new ArrayList<>(pmOrderEntryIds.size());
        pmOrderEntryIds.forEach(row -> pmOrderEntryStrings.add(row.toString()));
        Map<String, BigDecimal> salOutStockBasicMap = PurSalOutStockHelper.getSalOutStockBasicQty(pmOrderEntryStrings);
        // When the helper returns nothing, each id maps to BigDecimal.ZERO.
        if(salOutStockBasicMap.isEmpty()) {
            pmOrderEntryIds.forEach(row -> resultRowQtyMap.put(row, BigDecimal.ZERO));
        }else {
            for (Long pmEntryId : pmOrderEntryIds) {
                // Ids that are missing from the helper's result get ZERO, and helper keys that
                // were not requested are dropped.
                resultRowQtyMap.put(pmEntryId, salOutStockBasicMap.getOrDefault(pmEntryId.toString(), BigDecimal.ZERO));
            }
        }
        return resultRowQtyMap;
    }

}
