/*
 * Mutable value object for one payable verification entry, carrying the entity name, bill id,
 * entry key, verify relation, a written-off flag and the quantity plus base quantity verified this
 * time.
 */
package kd.scm.pur.common.consts;

import java.math.BigDecimal;

/**
 * 应付核销分录：核销的单据、分录、核销关系及本次核销数量
 */
public class APVerifyEntryVo {

    private String entity;
    private Long entityId;
    private Long entryPk;
    private String verifyRelation;
    /**
     * Starts as FALSE rather than null.
     */
    private Boolean iswrittenoffverify = Boolean.FALSE;
    /**
     * Both quantities start at zero, so an object whose quantities were never set reads as zero
     * instead of null and can be added to directly.
     */
    private BigDecimal verifyQty = BigDecimal.ZERO;
    private BigDecimal verifyBaseQty = BigDecimal.ZERO;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getEntryPk() {
        return entryPk;
    }

    public void setEntryPk(Long entryPk) {
        this.entryPk = entryPk;
    }

    public String getVerifyRelation() {
        return verifyRelation;
    }

    public void setVerifyRelation(String verifyRelation) {
        this.verifyRelation = verifyRelation;
    }

    public void setIswrittenoffverify(Boolean iswrittenoffverify) {
        this.iswrittenoffverify = iswrittenoffverify;
    }

    public BigDecimal getVerifyQty() {
        return verifyQty;
    }

    public void setVerifyQty(BigDecimal verifyQty) {
        this.verifyQty = verifyQty;
    }

    public BigDecimal getVerifyBaseQty() {
        return verifyBaseQty;
    }

    public void setVerifyBaseQty(BigDecimal verifyBaseQty) {
        this.verifyBaseQty = verifyBaseQty;
    }
}
