// Replacement for the supply-chain common library (kd.scm.common): what a data-handle plug-in is handed (the bills
// and the data service id) and the call arguments it puts back, by key.
package kd.scm.common.helper.scdatahandle.proxy;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;

public class ScHandleParamProxy {
    private final MajorDataParamArgs majorDataParamArgs;
    private final Map<String, CosmicParamArgs> dataHandleArgs = new LinkedHashMap<>();

    public ScHandleParamProxy(DynamicObject[] dynamicObjects, String dataServiceId) {
        this.majorDataParamArgs = new MajorDataParamArgs(dynamicObjects, dataServiceId);
    }

    public MajorDataParamArgs getMajorDataParamArgs() {
        return majorDataParamArgs;
    }

    public void putDataHandleArgs(CosmicParamArgs args, String key) {
        dataHandleArgs.put(key, args);
    }

    public Map<String, CosmicParamArgs> getDataHandleArgs() {
        return dataHandleArgs;
    }

    public static class MajorDataParamArgs {
        private final DynamicObject[] dynamicObjects;
        private final String dataServiceId;

        MajorDataParamArgs(DynamicObject[] dynamicObjects, String dataServiceId) {
            this.dynamicObjects = dynamicObjects;
            this.dataServiceId = dataServiceId;
        }

        public DynamicObject[] getDynamicObjects() {
            return dynamicObjects;
        }

        public String getDataServiceId() {
            return dataServiceId;
        }
    }
}
