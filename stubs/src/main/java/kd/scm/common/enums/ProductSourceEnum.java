// Replacement for the supply-chain common library (kd.scm.common): where a mall product comes from.
package kd.scm.common.enums;

public enum ProductSourceEnum {
    PRODUCTSOURCE_JD("jd");

    private final String val;

    ProductSourceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
