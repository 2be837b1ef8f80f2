// Replacement for the supply-chain common library (kd.scm.common): fills the cosmic call that reaches the
// integration platform (ISC) for a facade of the connected EAS / xkcloud: channel, ISC connection and data source,
// facade and the custom data of the call.
package kd.scm.common.helper.multisystemjoint.business;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.scm.common.helper.multisystemjoint.entity.ScDataChannelInfo;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;

public class MultiJointParamServiceProxyHelper {

    public static void modifyIscJointParamArgs(ScMultiCosmicIscParamArgs iscParamArgs, ScDataChannelInfo channelInfo,
            String facadeService) {
        ScMultiCosmicStdParamArgs delegate = iscParamArgs.getStdDelegate();
        delegate.setServiceName("IscFacadeService");
        delegate.setMethodName("invokeFacade");
        Map<String, Object> paramMap = new LinkedHashMap<>(8);
        paramMap.put("channelId", channelInfo.getChannelId());
        paramMap.put("linkNumber", iscParamArgs.getIscLinkNumber());
        paramMap.put("dataSourceNumber", iscParamArgs.getIscSourceNumber());
        paramMap.put("facade", facadeService);
        paramMap.put("params", iscParamArgs.getCustomMap());
        delegate.setParamMap(paramMap);
    }
}
