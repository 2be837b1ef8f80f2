/*
 * Mutable bean for one line of an electronic-commerce invoice. It ties an order id and a SKU to
 * the line's quantity, price, tax rate, and its taxed, untaxed and tax amounts.
 */
package kd.scm.pur.common.ecinvoice.beans;

import java.math.BigDecimal;

/**
 * 电商发票商品明细（京东发票行）
 */
public class EcInvoiceSkuDetail {
    private String ecOrderId;
    private String skuId;
    private String skuName;
    private String specification;
    private String settleUnit;
    /**
     * Every numeric field starts as null, unlike the zero-defaulted amounts in EcInvoiceInfo, so
     * code that totals lines must check for null first.
     */
    private BigDecimal num;
    private BigDecimal price;
    private BigDecimal taxRate;
    private BigDecimal amount;
    private BigDecimal amountUnTax;
    private BigDecimal taxAmount;

    public String getEcOrderId() {
        return ecOrderId;
    }

    public void setEcOrderId(String ecOrderId) {
        this.ecOrderId = ecOrderId;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    /**
     * Name, specification, settle unit, price, tax rate and amount have setters but no getters in
     * this class.
     */
    public void setSkuName(String skuName) {
        this.skuName = skuName;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public void setSettleUnit(String settleUnit) {
        this.settleUnit = settleUnit;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountUnTax() {
        return amountUnTax;
    }

    public void setAmountUnTax(BigDecimal amountUnTax) {
        this.amountUnTax = amountUnTax;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
