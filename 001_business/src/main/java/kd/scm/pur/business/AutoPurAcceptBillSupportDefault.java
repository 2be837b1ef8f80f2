/*
 * Default auto-acceptance stock extension point that adds no extension entry fields, so callers
 * always receive an empty map.
 */
package kd.scm.pur.business;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.scm.scp.extpoint.IAutoStockSupport;

/**
 * 自动验收扩展点的默认实现：标准产品无扩展字段
 */
public class AutoPurAcceptBillSupportDefault implements IAutoStockSupport {

    @Override
    public Map<String, String> getExtEntryPro() {
        return new LinkedHashMap<>(16);
    }
}
