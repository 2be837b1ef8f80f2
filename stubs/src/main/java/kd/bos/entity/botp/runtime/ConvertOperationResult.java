// Stand-in for the Kingdee Cosmic platform (kd.bos): the target bills a push made (not saved yet) and its reports.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The reports of the source bills, as text. */
    public String getReports() {
        return billReports.toString();
    }

    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targetDataObjects.toArray(), type);
        return targetDataObjects;
    }

    public void release(IRefrencedataProvider provider, MainEntityType type) {
    }
}
