/*
 * Immutable result of one e-commerce receipt confirmation, built from a response map whose values
 * are converted to strings, with absent keys staying null.
 */
package kd.scm.pur.common.ecinvoice.beans;

import java.util.Map;

/**
 * 电商确认收货结果：子订单ID、确认状态（1成功，2失败）、失败原因
 */
public class EcConfirmInfo {
    private final String childOrderId;
    private final String confirmState;
    private final String errorMsg;

    public EcConfirmInfo(Map<String, Object> resultMap) {
        this.childOrderId = toStr(resultMap.get("childOrderId"));
        this.confirmState = toStr(resultMap.get("confirmState"));
        this.errorMsg = toStr(resultMap.get("errorMsg"));
    }

    private static String toStr(Object value) {
        // String.valueOf would turn null into the text null, so null is kept as a real null here.
        return value == null ? null : String.valueOf(value);
    }

    public String getChildOrderId() {
        return childOrderId;
    }

    public String getConfirmState() {
        return confirmState;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        // Fields are joined with colons, and null fields print as null.
        return childOrderId + ":" + confirmState + ":" + errorMsg;
    }
}
