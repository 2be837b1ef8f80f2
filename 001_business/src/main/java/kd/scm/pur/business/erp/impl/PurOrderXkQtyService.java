/*
 * Fills each purchase order entry's over-issue quantity limits and back-calculates their
 * percentage rates, writing the results onto the entry. The public method reads each entry's
 * quantity and passes it to the per-entry calculation.
 */
package kd.scm.pur.business.erp.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 采购订单反向回写星瀚关联超发控制数量实现.
 *
 */
public class PurOrderXkQtyService extends PurOrderQtyService {

    @Override
    public void qtyCalculate(DynamicObjectCollection entryList) {
        BigDecimal qty;
        for (DynamicObject entrydyo : entryList) {
            qty = entrydyo.getBigDecimal("qty");
            entryQtyCalculate(entrydyo, qty);
        }
    }

    @Override
    protected void entryQtyCalculate(DynamicObject entrydyo, BigDecimal qty) {
        boolean iscontrolqty = entrydyo.getBoolean("iscontrolqty");
        BigDecimal saloutratedown = entrydyo.getBigDecimal("saloutratedown");
        BigDecimal saloutqtydown = entrydyo.getBigDecimal("saloutqtydown");
        BigDecimal saloutrateup = entrydyo.getBigDecimal("saloutrateup");
        BigDecimal saloutqtyup = entrydyo.getBigDecimal("saloutqtyup");
        log.info("超发控制传入参数:qty=" + qty + ";saloutrateup=" + saloutrateup + ";saloutqtyup=" + saloutqtyup
                + ";saloutratedown=" + saloutratedown + ";saloutqtydown=" + saloutqtydown);
        // 无法设置上限下限值的就直接将上线下限设置为数量值
        if (saloutqtydown == null || saloutqtydown.compareTo(BigDecimal.ZERO) == 0) {
            // A null or zero lower limit falls back to the entry quantity, so the rate calculation
            // below always has a limit to compare against.
            saloutqtydown = qty;
            setQtyPropValue(entrydyo, saloutqtydown, "saloutqtydown", "saloutbaseqtydown");
        }
        if (saloutqtyup == null || saloutqtyup.compareTo(BigDecimal.ZERO) == 0) {
            saloutqtyup = qty;
            setQtyPropValue(entrydyo, saloutqtyup, "saloutqtyup", "saloutbaseqtyup");
        }
        // 未启用超收控制或数量为零的情况下，不反算比例值
        if (!iscontrolqty || qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            // The limit defaults above are still written before this return, but the rates stay as
            // they were.
            return;
        }
        BigDecimal big100 = new BigDecimal("100");
        // 如果下限数量值小于总数量，就需要反算下限百分比
        if (qty.compareTo(saloutqtydown) > 0) {
            // Example: qty 100 (scale 0) and a lower limit of 90 give 10/100 at scale 2, which is
            // 0.10, times 100, which is 10.00.
            saloutratedown =
                    qty.subtract(saloutqtydown).divide(qty, qty.scale() + 2, RoundingMode.HALF_UP).multiply(big100);
            entrydyo.set("saloutratedown", saloutratedown);
        }
        // A limit that was defaulted to qty equals it, so no upper rate is computed.
        if (saloutqtyup.compareTo(qty) > 0) {
            // 如果上限数量值大于总数量，就需要反算上限百分比
            saloutrateup =
                    saloutqtyup.subtract(qty).divide(qty, qty.scale() + 2, RoundingMode.HALF_UP).multiply(big100);
            entrydyo.set("saloutrateup", saloutrateup);
        }
    }
}
