// Replacement for the supply-chain common library (kd.scm.common): the statuses of a quality rectification
// (inspection, checking and verification status), called members only.
package kd.scm.common.enums;

public enum QualityRectificEnum {
    PENDINGFEEDBACK("A"),
    CONFIRMED("C"),
    PENDINGREFEEDBACK("D");

    private final String value;

    QualityRectificEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
