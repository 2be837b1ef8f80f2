/*
 * Collects e-commerce invoice request fields into one insertion-ordered map keyed by the API
 * parameter names, plus the target platform, and renders them either as a platform-keyed map for
 * the integration call or as a URL-encoded query string. Setters write straight into the map and
 * the getters read back from it, so each name appears once as a key. Null values stay in the map
 * but both renderers drop them.
 */
package kd.scm.pur.common.ecinvoice.beans;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 电商开票申请参数，字段名即电商开票接口的参数名
 */
public class EcInvSubmitParam {
    /**
     * Used only as the outer key of covertToApiParamMap and set through setPlatfrom.
     */
    private String platform;
    /**
     * Order of first put decides the pair order in the query string built by covertToJdUrlParam.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();

    public void setPlatfrom(String platform) {
        this.platform = platform;
    }

    public String getSupplierOrder() {
        // Reads back what setSupplierOrder stored; only Strings are put under this key.
        return (String) params.get("supplierOrder");
    }

    public void setSupplierOrder(String supplierOrder) {
        params.put("supplierOrder", supplierOrder);
    }

    public String getMarkId() {
        return (String) params.get("markId");
    }

    public void setMarkId(String markId) {
        params.put("markId", markId);
    }

    public String getInvoiceType() {
        return (String) params.get("invoiceType");
    }

    public void setInvoiceType(String invoiceType) {
        params.put("invoiceType", invoiceType);
    }

    public void setBizInvoiceContent(String bizInvoiceContent) {
        params.put("bizInvoiceContent", bizInvoiceContent);
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public String getTitleId() {
        return (String) params.get("titleId");
    }

    public void setTitleId(String titleId) {
        params.put("titleId", titleId);
    }

    public void setEnterpriseTaxpayer(String enterpriseTaxpayer) {
        params.put("enterpriseTaxpayer", enterpriseTaxpayer);
    }

    public void setBillToer(String billToer) {
        params.put("billToer", billToer);
    }

    public void setBillToContact(String billToContact) {
        params.put("billToContact", billToContact);
    }

    public void setBillToAddress(String billToAddress) {
        params.put("billToAddress", billToAddress);
    }

    public void setEnterpriseRegAddress(String enterpriseRegAddress) {
        params.put("enterpriseRegAddress", enterpriseRegAddress);
    }

    public void setEnterpriseRegPhone(String enterpriseRegPhone) {
        params.put("enterpriseRegPhone", enterpriseRegPhone);
    }

    public void setEnterpriseBankName(String enterpriseBankName) {
        params.put("enterpriseBankName", enterpriseBankName);
    }

    public void setEnterpriseBankAccount(String enterpriseBankAccount) {
        params.put("enterpriseBankAccount", enterpriseBankAccount);
    }

    public void setRemark(String remark) {
        params.put("remark", remark);
    }

    public void setBillToProvince(String billToProvince) {
        params.put("billToProvince", billToProvince);
    }

    public void setBillToCity(String billToCity) {
        params.put("billToCity", billToCity);
    }

    public void setBillToCounty(String billToCounty) {
        params.put("billToCounty", billToCounty);
    }

    public void setBillToTown(String billToTown) {
        params.put("billToTown", billToTown);
    }

    public void setSettlementId(String settlementId) {
        params.put("settlementId", settlementId);
    }

    public void setInvoiceOrg(String invoiceOrg) {
        params.put("invoiceOrg", invoiceOrg);
    }

    public void setInvoiceDate(String invoiceDate) {
        params.put("invoiceDate", invoiceDate);
    }

    public void setInvoiceNum(String invoiceNum) {
        params.put("invoiceNum", invoiceNum);
    }

    public void setInvoicePrice(String invoicePrice) {
        params.put("invoicePrice", invoicePrice);
    }

    public void setCurrentBatch(String currentBatch) {
        params.put("currentBatch", currentBatch);
    }

    public void setTotalBatch(String totalBatch) {
        params.put("totalBatch", totalBatch);
    }

    public void setTotalBatchInvoiceAmount(String totalBatchInvoiceAmount) {
        params.put("totalBatchInvoiceAmount", totalBatchInvoiceAmount);
    }

    public void setCompanyName(String companyName) {
        params.put("companyName", companyName);
    }

    public void setAmount(BigDecimal amount) {
        // Amount and tax are stored as BigDecimal, so the API map carries numbers while the URL
        // form uses their String.valueOf text.
        params.put("amount", amount);
    }

    public void setTax(BigDecimal tax) {
        params.put("tax", tax);
    }

    /**
     * 集成电商开票接口参数：平台 -> 参数（未设置的不传）
     */
    public Map<String, Object> covertToApiParamMap() {
        // The result has a single entry mapping platform to the non-null parameters, e.g. platform
        // P with title T and markId M gives {P={title=T, markId=M}}; the inner HashMap keeps no
        // order, and a null platform becomes a null key.
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> platformParam = new HashMap<>();
        params.forEach((key, value) -> {
            if (value != null) {
                platformParam.put(key, value);
            }
        });
        paramMap.put(platform, platformParam);
        return paramMap;
    }

    /**
     * 京东开票接口（旧版）的表单参数：key=value&...
     */
    public String covertToJdUrlParam() {
        // Each non-null value is URL-encoded as UTF-8 and pairs are joined with ampersands in
        // insertion order, e.g. title then markId gives title=...&markId=...; keys are written as
        // they are.
        StringBuilder sb = new StringBuilder();
        params.forEach((key, value) -> {
            if (value != null) {
                // The separator is added only once the builder already holds a pair, so there is
                // no leading ampersand.
                sb.append(sb.length() > 0 ? "&" : "").append(key).append('=')
                        .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
            }
        });
        return sb.toString();
    }

    @Override
    public String toString() {
        // Prints the whole parameter map, null entries included.
        return "EcInvSubmitParam{platform=" + platform + ", " + params + "}";
    }
}
