// Replacement for the supply-chain common library (kd.scm.common): the mall platforms an order comes from.
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {
    ECPLATFORM_SELF("self"),
    ECPLATFORM_JD("jd"),
    ECPLATFORM_ZKH("zkh"),
    UNKNOW("unknow");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
