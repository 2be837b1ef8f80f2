// Replacement for the supply-chain common library (kd.scm.common): the cosmic service call a data-handle plug-in
// assembles for a data service, with the bills it handles.
package kd.scm.common.helper.scdatahandle.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;

public class CosmicParamArgs extends ScMultiCosmicStdParamArgs {
    private String dataServiceId;
    private DynamicObject[] dynamicObjects;

    public String getDataServiceId() {
        return dataServiceId;
    }

    public void setDataServiceId(String dataServiceId) {
        this.dataServiceId = dataServiceId;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }
}
