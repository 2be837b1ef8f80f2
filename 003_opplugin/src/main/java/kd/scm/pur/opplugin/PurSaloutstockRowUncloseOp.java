/*
 * Reopens closed rows of a sales outbound bill and reverses the quantity effects that closing them
 * applied. After the row-close validator has run, beforeExecuteOperationTransaction takes only the
 * entities that passed validation. For them it reverses the allocation quantity through
 * PurSaloutstockUtil and the related outbound quantity through PurSalOutStockHelper. Both calls
 * get false, where the row-close operation passes true.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pur.business.PurSalOutStockHelper;
import kd.scm.pur.opplugin.util.PurSaloutstockUtil;
import kd.scm.pur.opplugin.validator.PurSaloutstockRowcloseValidator;

/**
 * 销售出库单行反关闭
 */
public class PurSaloutstockRowUncloseOp extends AbstractOperationServicePlugIn {

    /**
     * Requests the entry fields that the two write-back helpers use: the source bill and entry
     * links, quantities and units, material, cumulative received and stocked quantities, and seq.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("materialentry.srcbillid");
        e.getFieldKeys().add("materialentry.dsentryid");
        e.getFieldKeys().add("materialentry.srcentryid");
        e.getFieldKeys().add("materialentry.qty");
        e.getFieldKeys().add("materialentry.basicqty");
        e.getFieldKeys().add("materialentry.unit");//计量单位
        e.getFieldKeys().add("materialentry.basicunit");//基本单位
        e.getFieldKeys().add("materialentry.material");//物料
        e.getFieldKeys().add("materialentry.dsentryid");
        e.getFieldKeys().add("materialentry.sumreceiptqty");//累计收货数量
        e.getFieldKeys().add("materialentry.suminstockqty");//累计入库数量
        e.getFieldKeys().add("materialentry.seq");
    }


    /**
     * 添加行反关闭操作校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator class named for row close is also registered here, so unclose goes through
        // the same check before the transaction.
        e.addValidator(new PurSaloutstockRowcloseValidator());
    }
    /**
     * 销售出库单反关闭
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Uses only the entities that passed validation, so rejected bills never have their
        // quantities changed.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

        //反写配货数量 false
        PurSaloutstockUtil.reverseWrite(validExtDataEntities,false);

        // The quantity helper takes plain DynamicObjects, so each extended entity is unwrapped
        // into a list presized to the valid count.
        List<DynamicObject> rowList = new ArrayList<>(validExtDataEntities.size());
        validExtDataEntities.forEach(row ->{
            rowList.add(row.getDataEntity());
        });
        //反写出库关联量 false
        PurSalOutStockHelper.writeBackRelateOutStockQty(rowList,Boolean.FALSE);
    }
}
