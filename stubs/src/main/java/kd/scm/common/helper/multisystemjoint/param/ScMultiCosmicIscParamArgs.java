// Replacement for the supply-chain common library (kd.scm.common): a call through the integration platform (ISC)
// to a facade of EAS / xkcloud: the ISC connection and data source, the cosmic call that reaches ISC (the
// delegate) and the custom data sent.
package kd.scm.common.helper.multisystemjoint.param;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScMultiCosmicIscParamArgs extends ScMultiParamArgs {
    private final ScMultiCosmicStdParamArgs stdDelegate = new ScMultiCosmicStdParamArgs();
    private final Map<String, Object> customMap = new LinkedHashMap<>();
    private String iscLinkNumber;
    private String iscSourceNumber;

    public ScMultiCosmicStdParamArgs getStdDelegate() {
        return stdDelegate;
    }

    public String getIscLinkNumber() {
        return iscLinkNumber;
    }

    public void setIscLinkNumber(String iscLinkNumber) {
        this.iscLinkNumber = iscLinkNumber;
    }

    public String getIscSourceNumber() {
        return iscSourceNumber;
    }

    public void setIscSourceNumber(String iscSourceNumber) {
        this.iscSourceNumber = iscSourceNumber;
    }

    public Map<String, Object> getCustomMap() {
        return customMap;
    }

    public void putCustomMap(String key, Object value) {
        customMap.put(key, value);
    }
}
