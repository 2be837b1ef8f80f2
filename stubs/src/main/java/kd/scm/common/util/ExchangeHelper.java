// Replacement for the supply-chain common library (kd.scm.common): exchange rates, from records of "bd_exrate" in the
// store (org, curr, loccurr, excval). The same currency, or a rate nobody set, is 1.
package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExchangeHelper {

    public static BigDecimal getExChangeRateByOrg(Long locCurrId, Long currId, Long orgId) {
        if (locCurrId == null || locCurrId.equals(currId)) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = QueryServiceHelper.queryOne("bd_exrate", "excval",
                new QFilter("org", "=", orgId).and("curr", "=", currId).and("loccurr", "=", locCurrId).toArray());
        return rate == null ? BigDecimal.ONE : rate.getBigDecimal("excval");
    }
}
