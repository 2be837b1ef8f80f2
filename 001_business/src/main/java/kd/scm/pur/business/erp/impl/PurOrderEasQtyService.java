/*
 * Fills over-delivery bounds for EAS-integrated purchase orders. qtyCalculate runs the inherited
 * entryQtyCalculate on each entry with a non-null, non-zero qty whose iscontrolqty flag is set,
 * and that method calls back into the setQtyPropValue override here for each bound it fills.
 * Unlike the base, the override derives the base-unit bound from basicqty and the rate when unit
 * conversion returns null or zero.
 */
package kd.scm.pur.business.erp.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 采购订单反向回写EAS关联超发控制数量实现.
 *
 */
public class PurOrderEasQtyService extends PurOrderQtyService {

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
    protected void setQtyPropValue(DynamicObject entryDyn, BigDecimal qty, String qtyPropName, String baseQtyPropName) {
        if (StringUtils.isNotEmpty(qtyPropName)) {
            entryDyn.set(qtyPropName, qty);
        }
        if (StringUtils.isNotEmpty(baseQtyPropName)) {
            BigDecimal calBasicQty = getBaseQty(entryDyn, qty);
            // 单位换算得不到有效的基本数量时，改按基本数量和超发比例推算
            if (calBasicQty == null || calBasicQty.compareTo(BigDecimal.ZERO) == 0) {
                BigDecimal big100 = new BigDecimal("100");
                BigDecimal salOutRate = BigDecimal.ZERO;
                BigDecimal basicQty = entryDyn.getBigDecimal("basicqty");
                // With no usable base quantity either, the bound cannot be derived, so a
                // KDException with code SYSTEMJOINTEXECEPTION001 stops the whole calculation.
                if (basicQty == null || basicQty.compareTo(BigDecimal.ZERO) == 0) {
                    throw new KDException(new ErrorCode("SYSTEMJOINTEXECEPTION001",
                            ResManager.loadKDString("参与集成的数据包无法计算出有效的结果，请检查基本数量字段或者物料基本信息的单位换算关系。", "PurOrderEasQtyService_0", "scm-pur-business", new Object[0])));
                }
                if ("saloutbaseqtydown".equals(baseQtyPropName)) {
                    salOutRate = entryDyn.getBigDecimal("saloutratedown");
                } else if ("saloutbaseqtyup".equals(baseQtyPropName)) {
                    // 上限按增加的比例计算
                    salOutRate = entryDyn.getBigDecimal("saloutrateup").negate();
                }
                // Example: basicqty 200 and saloutratedown 5 give 200 × 95 / 100 = 190.00; for the
                // upper bound the negated rate 10 gives 200 × 110 / 100 = 220.00, at basicqty's
                // scale plus two, rounded half up.
                calBasicQty = basicQty.multiply(big100.subtract(salOutRate)).divide(big100, basicQty.scale() + 2,
                        RoundingMode.HALF_UP);
            }
            entryDyn.set(baseQtyPropName, calBasicQty);
        }
    }

}
