// Replacement for the supply-chain common library (kd.scm.common): the e-commerce platforms of the admission
// settings (pmm_ecadmit); same values as EcPlatformEnum.
package kd.scm.common.enums;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

public enum PlatformEnums {
    JD(EcPlatformEnum.ECPLATFORM_JD.getVal());

    private final String value;

    PlatformEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
