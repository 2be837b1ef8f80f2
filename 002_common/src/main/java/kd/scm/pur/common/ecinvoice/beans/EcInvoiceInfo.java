/*
 * Holds the result of one electronic-commerce invoice request together with the invoice header and
 * its line details. It is a plain mutable bean: callers fill it through setters and read it back
 * through getters. The header amounts start at zero and the two collections start empty, so a
 * freshly built object can be read without null checks on those fields. Each line is an
 * EcInvoiceSkuDetail, and the related order ids are kept as a set of strings.
 */
package kd.scm.pur.common.ecinvoice.beans;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 电商发票信息：开票结果、发票号码、代码、日期、金额、发票商品明细
 */
public class EcInvoiceInfo {
    /**
     * success, resultCode and resultMessage describe the outcome of the request, while the fields
     * after them describe the invoice itself.
     */
    private boolean success;
    private String resultCode;
    private String resultMessage;
    private String platform;
    private String invoiceType;
    private String invoiceState;
    private String invoiceId;
    private String invoiceCode;
    private Date invoiceDate;
    /**
     * The four amount fields start at BigDecimal.ZERO, so an amount that was never set reads as
     * zero rather than null. The setters accept null, and passing null removes that default.
     */
    private BigDecimal invoiceNakedAmount = BigDecimal.ZERO;
    private BigDecimal invoiceTaxRate = BigDecimal.ZERO;
    private BigDecimal invoiceTaxAmount = BigDecimal.ZERO;
    private BigDecimal invoiceAmount = BigDecimal.ZERO;
    private String invoiceFileUrl;
    /**
     * Both collections start empty and mutable. Their getters return the live instance, so callers
     * can add to it directly. A setter replaces the instance, so a reference obtained before the
     * call no longer tracks this object.
     */
    private List<EcInvoiceSkuDetail> ecInvoiceSkuDetails = new ArrayList<>();
    /**
     * Because this is a HashSet, an order id added twice is stored once, and the order in which
     * toString prints the ids is not fixed.
     */
    private Set<String> ecOrders = new HashSet<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    /**
     * platform has no getter in this class; toString is the only place that reads it.
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceState() {
        return invoiceState;
    }

    public void setInvoiceState(String invoiceState) {
        this.invoiceState = invoiceState;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getInvoiceNakedAmount() {
        return invoiceNakedAmount;
    }

    public void setInvoiceNakedAmount(BigDecimal invoiceNakedAmount) {
        this.invoiceNakedAmount = invoiceNakedAmount;
    }

    /**
     * The tax rate can only be written through this class, and toString does not print it.
     */
    public void setInvoiceTaxRate(BigDecimal invoiceTaxRate) {
        this.invoiceTaxRate = invoiceTaxRate;
    }

    public BigDecimal getInvoiceTaxAmount() {
        return invoiceTaxAmount;
    }

    public void setInvoiceTaxAmount(BigDecimal invoiceTaxAmount) {
        this.invoiceTaxAmount = invoiceTaxAmount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getInvoiceFileUrl() {
        return invoiceFileUrl;
    }

    public void setInvoiceFileUrl(String invoiceFileUrl) {
        this.invoiceFileUrl = invoiceFileUrl;
    }

    public List<EcInvoiceSkuDetail> getEcInvoiceSkuDetails() {
        return ecInvoiceSkuDetails;
    }

    public void setEcInvoiceSkuDetails(List<EcInvoiceSkuDetail> ecInvoiceSkuDetails) {
        this.ecInvoiceSkuDetails = ecInvoiceSkuDetails;
    }

    public Set<String> getEcOrders() {
        return ecOrders;
    }

    public void setEcOrders(Set<String> ecOrders) {
        this.ecOrders = ecOrders;
    }

    @Override
    public String toString() {
        // toString prints the outcome fields, the id, the code, the total amount and the order
        // set. It leaves out the date, the untaxed and tax figures, the file URL and the line
        // details.
        return "EcInvoiceInfo{platform=" + platform + ", success=" + success + ", invoiceState=" + invoiceState
                + ", resultCode=" + resultCode + ", resultMessage=" + resultMessage + ", invoiceId=" + invoiceId
                + ", invoiceCode=" + invoiceCode + ", invoiceAmount=" + invoiceAmount + ", ecOrders=" + ecOrders + "}";
    }
}
