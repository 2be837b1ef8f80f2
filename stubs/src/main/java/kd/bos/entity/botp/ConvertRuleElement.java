// Stand-in for the Kingdee Cosmic platform (kd.bos): a conversion (BOTP) rule from a source to a target entity.
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private String id;
    private String sourceEntityNumber;
    private String targetEntityNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }
}
