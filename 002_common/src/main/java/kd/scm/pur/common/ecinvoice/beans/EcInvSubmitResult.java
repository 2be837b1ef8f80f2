/*
 * Mutable result of one e-commerce invoice submission: success flag, affected e-commerce order
 * ids, mark id, invoice type and state, collected error messages, platform and purchase invoice
 * id. The collections start empty so callers can add to them through the getters without null
 * checks, while the setters replace them outright.
 */
package kd.scm.pur.common.ecinvoice.beans;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 电商开票申请结果
 */
public class EcInvSubmitResult {
    /**
     * Stays false until a caller sets it.
     */
    private boolean success;
    private Set<String> ecOrderIds = new HashSet<>();
    private String markId;
    private String invoiceType;
    private String invoiceState;
    private List<String> errorInfo = new ArrayList<>();
    private String platform;
    private Long purInvoiceId;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Set<String> getEcOrderIds() {
        return ecOrderIds;
    }

    public void setEcOrderIds(Set<String> ecOrderIds) {
        this.ecOrderIds = ecOrderIds;
    }

    public String getMarkId() {
        return markId;
    }

    public void setMarkId(String markId) {
        this.markId = markId;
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

    public List<String> getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(List<String> errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPurInvoiceId(Long purInvoiceId) {
        this.purInvoiceId = purInvoiceId;
    }

    @Override
    public String toString() {
        // The text lists success, platform, order ids, markId, invoiceState, purInvoiceId and
        // errorInfo.
        return "EcInvSubmitResult{success=" + success + ", platform=" + platform + ", ecOrderIds=" + ecOrderIds
                + ", markId=" + markId + ", invoiceState=" + invoiceState + ", purInvoiceId=" + purInvoiceId
                + ", errorInfo=" + errorInfo + "}";
    }
}
