/*
 * Computes over-delivery bounds for change-order entries, visiting only entries with a non-null,
 * non-zero qty that pass a stricter check than the base class.
 */
package kd.scm.pur.business.erp.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 变更采购订单，反向回写星瀚关联超发控制数量实现.
 *
 */
public class PurOrdChangXKQtyService extends PurOrderXkQtyService {
    @Override
    public void qtyCalculate(DynamicObjectCollection entryList) {
        BigDecimal qty;
        for (DynamicObject entrydyo : entryList) {
            qty = entrydyo.getBigDecimal("qty");
            if ((qty != null) && (qty.compareTo(BigDecimal.ZERO) != 0) && checkexcecuteQtyCal(entrydyo)) {
                entryQtyCalculate(entrydyo, qty);
            }
        }
    }

    @Override
    protected boolean checkexcecuteQtyCal(DynamicObject entrydyo) {
        // Controlled entries with both bounds zero are skipped; when exactly one is zero,
        // entryQtyCalculate fills only that one, e.g. down 0 and up 110 on qty 100 with rate 5
        // sets down to 95.00 and keeps 110.
        boolean iscontrolqty = entrydyo.getBoolean("iscontrolqty");
        BigDecimal saloutqtydown = entrydyo.getBigDecimal("saloutqtydown");
        BigDecimal saloutqtyup = entrydyo.getBigDecimal("saloutqtyup");
        // 超收控制，启用超收控制且下限或上限数量不为零时才进行计算
        return iscontrolqty &&
                (saloutqtydown.compareTo(BigDecimal.ZERO) != 0 || saloutqtyup.compareTo(BigDecimal.ZERO) != 0);
    }
}
