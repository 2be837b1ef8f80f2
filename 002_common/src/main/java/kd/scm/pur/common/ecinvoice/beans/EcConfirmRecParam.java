/*
 * Holds the child order ids to confirm; the insertion-ordered set drops duplicates and callers add
 * ids through the getter.
 */
package kd.scm.pur.common.ecinvoice.beans;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 确认收货参数：电商子订单ID
 */
public class EcConfirmRecParam {
    private final Set<String> ecChildOrderIds = new LinkedHashSet<>();

    public Set<String> getEcChildOrderIds() {
        return ecChildOrderIds;
    }
}
