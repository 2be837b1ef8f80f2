/*
 * Chooses the IPurOrderQtyService that computes over-delivery bounds for purchase order entries.
 * The deprecated entry point reads the connected ERP setting, maps it to a joint system type and
 * defers to getJointOrderQtyService, which picks a change-order or plain-order variant by entity
 * key. Unrecognised values fall back to PurOrderQtyService, whose calculation does nothing.
 */
package kd.scm.pur.business.erp;

import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pur.business.erp.impl.PurOrdChangEasQtyService;
import kd.scm.pur.business.erp.impl.PurOrdChangXKQtyService;
import kd.scm.pur.business.erp.impl.PurOrderEasQtyService;
import kd.scm.pur.business.erp.impl.PurOrderQtyService;
import kd.scm.pur.business.erp.impl.PurOrderXkQtyService;

/**
 * 采购订单关联数量计算接口实现工厂.
 *
 */
public class OrderQtyServiceFactory {
    @Deprecated
    public static IPurOrderQtyService getOrderQtyService(String entityKey) {
        IPurOrderQtyService qtyService = null;
        String connectErp = ApiConfigUtil.getConnectErp();
        // A null setting makes this switch throw NullPointerException; "k3cloud" is mapped to the
        // "xkcloud" key that the second method expects.
        switch (connectErp) {
            case "eas":
                qtyService = OrderQtyServiceFactory.getJointOrderQtyService("eas", entityKey);
                break;
            case "k3cloud":
                qtyService = OrderQtyServiceFactory.getJointOrderQtyService("xkcloud", entityKey);
                break;
            default:
                qtyService = new PurOrderQtyService();
        }
        return qtyService;
    }

    public static IPurOrderQtyService getJointOrderQtyService(String jointSystemType, String entityKey) {
        IPurOrderQtyService qtyService = null;
        switch (jointSystemType) {
            case "eas":
                // Only the entity key "pur_ordchange" selects the change-order service; any other
                // key, null included, gets the plain order service.
                qtyService =
                        ("pur_ordchange".equals(entityKey) ? new PurOrdChangEasQtyService() : new PurOrderEasQtyService());
                break;
            case "xkcloud":
                qtyService =
                        ("pur_ordchange".equals(entityKey) ? new PurOrdChangXKQtyService() : new PurOrderXkQtyService());
                break;
            default:
                qtyService = new PurOrderQtyService();
        }
        return qtyService;
    }
}
