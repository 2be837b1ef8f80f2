/*
 * Default create-order extension point that adds no extension entry fields, returning a fresh
 * empty map on each call.
 */
package kd.scm.pur.business.transfer;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.scm.pur.extpoint.ICreateOrderSupport;

/**
 * 创建订单扩展点的默认实现：标准产品无扩展字段
 */
public class CreateOrderSupportDefault implements ICreateOrderSupport {

    @Override
    public Map<String, String> getExtEntryPro() {
        return new LinkedHashMap<>(16);
    }
}
