/*
 * Blocks a repeat urge by the same user on the same bill within 24 hours. It reads a map kept in
 * the scm-pur application cache, keyed by user id, whose values map a bill primary key string to
 * an urge time in epoch milliseconds stored as a string. It does not write to that map. When no
 * map exists, or the current user has no entry, every bill passes.
 */
package kd.scm.pur.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 库存看板 - 催交校验：同一用户在限制时间内不能重复催交同一单据
 */
public class PurStockUrgeValidator extends AbstractValidator {

    /**
     * 催交限制时间：24小时
     */
    private static final long URGE_LIMIT_MILLIS = 24L * 60 * 60 * 1000;

    @Override
    @SuppressWarnings("unchecked")
    public void validate() {
        HashMap<String, Map<String, String>> userUrgeLimitMap = AppCache.get("scm-pur").get("userStockUrgeLimit",
                HashMap.class);
        if (userUrgeLimitMap == null) {
            return;
        }
        Map<String, String> urgeBillMap = userUrgeLimitMap.get(RequestContext.get().getUserId());
        if (urgeBillMap == null) {
            return;
        }
        // The time comes from TimeServiceHelper, so it is measured on the same clock used for the
        // stored urge times.
        long now = TimeServiceHelper.now().getTime();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String urgeTime = urgeBillMap.get(String.valueOf(dataEntity.getBillPkId()));
            // The comparison is strict. If a bill was urged at time T, an urge at T plus 23 hours
            // is rejected, while one at exactly T plus 24 hours passes. A stored time that is not
            // a number makes Long.parseLong throw.
            if (urgeTime != null && now - Long.parseLong(urgeTime) < URGE_LIMIT_MILLIS) {
                addErrorMessage(dataEntity, ResManager.loadKDString("您已在24小时内催交过该单据，请勿重复催交。",
                        "PurStockUrgeValidator_0", "scm-pur-opplugin"));
            }
        }
    }
}
