// Replacement for the supply-chain common library (kd.scm.common): the confirm states of a mall return request
// (mal_returnreq.cfmstatus) that are still open.
package kd.scm.common.enums;

public enum ReturnStatusEnum {
    TO_BE_CONFIRM("A", "待确认"),
    CONFIRMED("B", "已确认"),
    AUTO_CONFIRMED("D", "自动确认");

    private final String val;
    private final String name;

    ReturnStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }
}
