// Replacement for the supply-chain common library (kd.scm.common): called members only.
package kd.scm.common.enums;

public enum ConfirmStatusEnum {
    UNCONFIRM("A"),
    CONFIRM("B"),
    AUTOCONFIRM("C");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
