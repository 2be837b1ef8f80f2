package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * 采购订单服务
 */
public interface IPurOrderService {

    /**
     * 收退货单调用，按采购单分录id统计已退货数量及对应的金额、税额、本位币金额。
     */
    Map<String, Map<String, BigDecimal>> collectDataForReceiptAndReturn(Set<String> poEntryIds);
}
