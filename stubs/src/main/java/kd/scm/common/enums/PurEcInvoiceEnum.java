// Replacement for the supply-chain common library (kd.scm.common): the invoice states of a mall (e-commerce) order:
// 1 to apply, 2 in hand, 3 failed, 4/5 issued, 6 cancelled, 7 awaiting the platform's review, 8 partly failed,
// 9 rejected.
package kd.scm.common.enums;

public enum PurEcInvoiceEnum {
    PREREQUEST("1"),
    HANDLING("2"),
    INVOICEFAILED("3"),
    CANCEL("6"),
    PREAUDIT("7"),
    REJECT("9");

    private final String val;

    PurEcInvoiceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
