// Replacement for the supply-chain common library (kd.scm.common): mall (商城) order helpers, called members only.
// Rule used here: a business type (bd_biztype record) is the goods type (商品类采购) when its record has the flag
// "isgoods" set; the flag is read from the object given, else from the stored bd_biztype record of its id.
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class MalNewOrderUtils {

    public static boolean checkIsGoodsBizType(DynamicObject bizType) {
        if (bizType == null) {
            return false;
        }
        if (bizType.containsProperty("isgoods")) {
            return bizType.getBoolean("isgoods");
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bizType.getPkValue(), "bd_biztype");
        return stored != null && stored.getBoolean("isgoods");
    }

    /** The mall platform a supplier sells on: its admission record (pmm_ecadmit: supplier, platform); none: "". */
    public static String getPlatformBySupplierId(Long supplierId) {
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "platform",
                new QFilter("supplier", "=", supplierId).toArray());
        return admit == null ? "" : admit.getString("platform");
    }

    /** The platform of the mall order (mal_order, platform) whose row holds this e-commerce order; none: UNKNOW. */
    public static String getPlatformByEcOrderPk(Long ecOrderPk) {
        DynamicObject malOrder = QueryServiceHelper.queryOne("mal_order", "platform",
                new QFilter("entryentity.order", "=", ecOrderPk).toArray());
        return malOrder == null ? EcPlatformEnum.UNKNOW.getVal() : malOrder.getString("platform");
    }

    /** The entity of a platform's e-commerce orders (JD: pbd_jdorder, ZKH: pbd_order_zkh); other platforms: null. */
    public static String getPlatformId(String platform) {
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)) {
            return "pbd_jdorder";
        }
        return EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(platform) ? "pbd_order_zkh" : null;
    }
}
