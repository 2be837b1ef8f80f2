package kd.scm.pur.business;

/**
 * 销售发货单帮助类
 */
public final class PurSalOutStockHelper {
}
