/*
 * Validator run before rows of a sales outbound bill are reopened. It groups every row's source
 * entry id under its source bill id and makes one batch call to PurOrderBillHelper, which answers
 * per source entry id. Any row whose entry is not confirmed as able to ship gets an error naming
 * its sequence number.
 */
package kd.scm.pur.opplugin.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.pur.business.PurOrderBillHelper;

/**
 * 销售出库单行反关闭校验：源采购订单行须可继续出库（订单已审核且行未关闭）
 */
public class PurSaloutstockRowcloseValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, Collection<Long>> checkMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject row = dataEntity.getDataEntity();
            // Rows that share a source bill add to the same list, so a bill with three rows
            // produces one key with three entry ids.
            checkMap.computeIfAbsent(row.getLong("srcbillid"), k -> new ArrayList<>()).add(row.getLong("srcentryid"));
        }
        Map<Long, Boolean> canOutStock = PurOrderBillHelper.verifyCanSalOutStock(checkMap);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject row = dataEntity.getDataEntity();
            // A missing answer counts the same as false, so an entry that the helper leaves out
            // also blocks the row.
            if (!Boolean.TRUE.equals(canOutStock.get(row.getLong("srcentryid")))) {
                addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString(
                        "第{0}行的源采购订单行已关闭或未审核，不能反关闭。", "PurSaloutstockRowcloseValidator_0",
                        "scm-pur-opplugin"), row.get("seq")));
            }
        }
    }
}
