package kd.scm.pur.service;

import java.util.List;
import java.util.Map;

/**
 * 收货单对外服务
 */
public interface IPurReceiptBillService {

    /**
     * 按ERP收货行更新收货单行基本数量，并回写订单、发货单的收货数量
     *
     * @param purReceiveRowDataListParam 收货行：billpk、entrypk、basicqty、srcsysbillentryid
     */
    void updateReceiptBasicQty(List<Map<String, String>> purReceiveRowDataListParam);
}
