package kd.scm.pur.service;

/**
 * 采购发票服务（其类名用作查询的算法标识）
 */
public class PurInvoiceService {
}
