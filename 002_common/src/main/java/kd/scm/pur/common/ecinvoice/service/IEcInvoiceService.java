package kd.scm.pur.common.ecinvoice.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitResult;

/**
 * 电商发票服务：电商订单开票报表的开票申请、更新开票信息、查阅发票、确认收货等
 */
public interface IEcInvoiceService {

    /**
     * 电商批量开票申请，一个电商子订单一张发票
     */
    List<EcInvSubmitResult> invoiceBatchSplitSubmit(IDataModel model, IFormView view);

    /**
     * 开票合并，选中的电商子订单合并一次开票申请
     */
    List<EcInvSubmitResult> invoiceMergeSubmit(IDataModel model, IFormView view);

    /**
     * 根据选中的数据，按转换规则自动创建采购发票
     */
    List<DynamicObject> pushPurInvoice(IDataModel model, DynamicObjectCollection reportDyoCol, String ruleId);

    /**
     * 更新开票信息
     */
    void updateInvoice(IFormView view);

    /**
     * 查阅发票
     */
    void viewInvoice(IFormView view);

    /**
     * 发票物流
     */
    void showInvoiceLogistics(IFormView view);

    /**
     * 确认收货
     */
    void confirmReceive(IFormView view);

    /**
     * 修复数据
     */
    void repaireData(IFormView view);
}
