/*
 * Loads a purchase order's business type by id and asks the mall order utility whether it is a
 * goods type; a missing order gives false.
 */
package kd.scm.pur.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 采购发票工具类
 */
public final class PurInvoiceUtil {

    private PurInvoiceUtil() {
    }

    /**
     * 采购订单的业务类型是否为商品类采购
     *
     * @param poBillId 采购订单ID
     */
    public static boolean checkIsGoodsBizTypeId(String poBillId) {
        // Only businesstype is loaded, since nothing else is read.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(poBillId, "pur_order", "businesstype");
        return order != null && MalNewOrderUtils.checkIsGoodsBizType(order.getDynamicObject("businesstype"));
    }
}
