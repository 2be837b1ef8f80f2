// Replacement for the supply-chain common library (kd.scm.common): a data-handle plug-in, which assembles the
// cosmic service calls of a data service for the bills it is handed (through its param proxy).
package kd.scm.common.helper.scdatahandle.handleplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.proxy.ScHandleParamProxy;

public abstract class AbstractDataHandlePlugin {
    private ScHandleParamProxy scHandleParamProxy;

    /** The framework's entry: the calls the plug-in assembles for the bills, by the keys it puts them under. */
    public final Map<String, CosmicParamArgs> handle(DynamicObject[] dynamicObjects, String dataServiceId) {
        scHandleParamProxy = new ScHandleParamProxy(dynamicObjects, dataServiceId);
        assembleCosmicHandleArgs(new AssembleHandleArgs());
        return scHandleParamProxy.getDataHandleArgs();
    }

    public abstract void assembleCosmicHandleArgs(AssembleHandleArgs assembleHandleArgs);

    protected ScHandleParamProxy getScHandleParamProxy() {
        return scHandleParamProxy;
    }
}
