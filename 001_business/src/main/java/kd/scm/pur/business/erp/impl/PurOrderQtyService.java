/*
 * Base IPurOrderQtyService implementation whose qtyCalculate is empty, so by itself it changes
 * nothing; subclasses reuse its helpers. entryQtyCalculate derives each missing lower or upper
 * bound from qty and a rate, then hands it to setQtyPropValue, which writes the quantity and a
 * base-unit quantity obtained through getBaseQty. Subclasses override setQtyPropValue or
 * checkexcecuteQtyCal to change those steps.
 */
package kd.scm.pur.business.erp.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.CommonUtil;
import kd.scm.pur.business.erp.IPurOrderQtyService;

/**
 * 采购订单反向回写关联超发控制数量实现（非集成）.<br>
 * 非集成默认不进行超发控制的数量计算.<br>
 * 子类可使用entryQtyCalculate，按比例反向计算未填的上下限数量值，比例未填按0处理.<br>
 * 如果想做非集成的超发数控制，可以通过继承本类，并覆盖qtyCalculate方法来实现，
 * 并在OrderQtyServiceFactory中返回自定义的IPurOrderQtyService实现类.
 *
 */
public class PurOrderQtyService implements IPurOrderQtyService {
    /**
     * getClass() names the logger after the runtime subclass, so entries from the EAS and XK
     * services appear under their own class names.
     */
    protected Log log = LogFactory.getLog(getClass());

    @Override
    public void qtyCalculate(DynamicObjectCollection entryList) {
    }

    /**
     * 设置指定的数量值.<br>
     * qtyPropName 为空时，则不设置数量字段.<br>
     * baseQtyPropName 为空时，则不处理超收控制指定基本数量字段的处理.
     */
    protected void setQtyPropValue(DynamicObject entryDyn, BigDecimal qty, String qtyPropName, String baseQtyPropName) {
        if (StringUtils.isNotEmpty(qtyPropName)) {
            entryDyn.set(qtyPropName, qty);
        }
        if (StringUtils.isNotEmpty(baseQtyPropName)) {
            entryDyn.set(baseQtyPropName, getBaseQty(entryDyn, qty));
        }
    }

    /**
     * 非集成的情况下，将继续判断超发控制的比例和数量，如没有数量值，则根据比例值反算数量值（需要数量值），
     * 如果比例值也是零（或空），就会按原有订单数量来进行付货控制，比例为0.
     */
    protected void entryQtyCalculate(DynamicObject entrydyo, BigDecimal qty) {
        BigDecimal saloutratedown = entrydyo.getBigDecimal("saloutratedown");
        BigDecimal saloutqtydown = entrydyo.getBigDecimal("saloutqtydown");
        BigDecimal saloutrateup = entrydyo.getBigDecimal("saloutrateup");
        BigDecimal saloutqtyup = entrydyo.getBigDecimal("saloutqtyup");
        log.info("超发控制传入参数:qty=" + qty + ";saloutrateup=" + saloutrateup + ";saloutqtyup=" + saloutqtyup
                + ";saloutratedown=" + saloutratedown + ";saloutqtydown=" + saloutqtydown);
        BigDecimal big100 = new BigDecimal("100");
        // A null rate counts as zero, so the missing bound then equals qty itself.
        if (saloutratedown == null) {
            saloutratedown = BigDecimal.ZERO;
        }
        // A bound already holding a non-zero value is kept; only null or zero bounds are derived.
        // Example: qty 100 with saloutratedown 5 gives 100 × 95 / 100 = 95.00, and saloutrateup 10
        // gives 110.00, at qty's scale plus two, rounded half up.
        if (saloutqtydown == null || saloutqtydown.compareTo(BigDecimal.ZERO) == 0) {
            saloutqtydown = qty.multiply(big100.subtract(saloutratedown)).divide(big100, qty.scale() + 2,
                    RoundingMode.HALF_UP);
            setQtyPropValue(entrydyo, saloutqtydown, "saloutqtydown", "saloutbaseqtydown");
        }
        if (saloutrateup == null) {
            saloutrateup = BigDecimal.ZERO;
        }
        if (saloutqtyup == null || saloutqtyup.compareTo(BigDecimal.ZERO) == 0) {
            saloutqtyup = qty.multiply(big100.add(saloutrateup)).divide(big100, qty.scale() + 2, RoundingMode.HALF_UP);
            setQtyPropValue(entrydyo, saloutqtyup, "saloutqtyup", "saloutbaseqtyup");
        }
    }

    /**
     * 根据物料信息、关联单数量，使用数量\基本数量转换关系推导出基本数量值.
     */
    protected final BigDecimal getBaseQty(DynamicObject entryDyn, BigDecimal qty) {
        // The entry's material, unit and basicunit go with qty to CommonUtil.getDesQtyConv, whose
        // result is returned as is; the EAS override treats a null or zero result as a failed
        // conversion.
        DynamicObject materialObj = entryDyn.getDynamicObject("material");
        DynamicObject unitObj = entryDyn.getDynamicObject("unit");
        DynamicObject basicUnitObj = entryDyn.getDynamicObject("basicunit");
        return CommonUtil.getDesQtyConv(materialObj, unitObj, qty, basicUnitObj);
    }

    protected boolean checkexcecuteQtyCal(DynamicObject entrydyo) {
        return entrydyo.getBoolean("iscontrolqty");
    }
}
