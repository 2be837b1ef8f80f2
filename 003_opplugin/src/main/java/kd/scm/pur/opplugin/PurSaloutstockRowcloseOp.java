/*
 * Closes rows of a sales outbound bill and applies the matching quantity write-backs before the
 * operation's transaction runs. For the entities that passed validation, it calls
 * PurSaloutstockUtil.reverseWrite and then PurSalOutStockHelper.writeBackRelateOutStockQty, each
 * with true. The row-unclose operation runs the same two steps with false, so the two operations
 * undo each other.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pur.business.PurSalOutStockHelper;
import kd.scm.pur.opplugin.util.PurSaloutstockUtil;

/**
 * 销售出库单行关闭
 */
public class PurSaloutstockRowcloseOp extends AbstractOperationServicePlugIn {

    /**
     * Preloads the entry fields the write-back helpers need, including the unit, base unit and
     * material for quantity handling.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("materialentry.srcbillid");
        e.getFieldKeys().add("materialentry.srcentryid");
        e.getFieldKeys().add("materialentry.dsentryid");
        e.getFieldKeys().add("materialentry.qty");
        e.getFieldKeys().add("materialentry.basicqty");
        e.getFieldKeys().add("materialentry.unit");//计量单位
        e.getFieldKeys().add("materialentry.basicunit");//基本单位
        e.getFieldKeys().add("materialentry.material");//物料
        e.getFieldKeys().add("materialentry.dsentryid");
        e.getFieldKeys().add("materialentry.sumreceiptqty");//累计收货数量
        e.getFieldKeys().add("materialentry.suminstockqty");//累计入库数量
    }
    /**
     * 销售出库单行关闭
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Works only on the valid extended entities handed over after validation.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        //反写配货数量 true
        PurSaloutstockUtil.reverseWrite(validExtDataEntities,true);

        // Unwraps each extended entity into its DynamicObject for the helper, which takes a List
        // of DynamicObject.
        List<DynamicObject> rowList = new ArrayList<>(validExtDataEntities.size());
        validExtDataEntities.forEach(row ->{
            rowList.add(row.getDataEntity());
        });
        //反写出库关联量 true
        PurSalOutStockHelper.writeBackRelateOutStockQty(rowList,Boolean.TRUE);
    }
}
