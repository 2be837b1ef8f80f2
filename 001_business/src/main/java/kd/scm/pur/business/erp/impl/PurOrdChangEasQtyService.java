/*
 * Change-order variant of the EAS service: it repeats the parent's loop, computing bounds only for
 * entries with a non-null, non-zero qty that pass the control check, which here simply delegates
 * to the inherited iscontrolqty test.
 */
package kd.scm.pur.business.erp.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 变更采购订单，反向回写EAS关联超发控制数量实现.
 *
 */
public class PurOrdChangEasQtyService extends PurOrderEasQtyService {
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
        return super.checkexcecuteQtyCal(entrydyo);
    }
}
