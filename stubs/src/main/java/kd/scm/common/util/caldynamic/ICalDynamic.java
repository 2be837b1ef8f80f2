// Replacement for the supply-chain common library (kd.scm.common): the recalculation of a bill's rows and totals.
package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICalDynamic {

    /** Recalculates row rowIndex of the entry after its property changed. */
    void proChanged(DynamicObject bill, String entryKey, String property, int rowIndex);

    /** Recalculates the bill's totals from its entry rows. */
    void calSum(DynamicObject bill, String entryKey);
}
