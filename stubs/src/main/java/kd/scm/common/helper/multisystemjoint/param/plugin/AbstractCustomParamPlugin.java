// Replacement for the supply-chain common library (kd.scm.common): a joint plug-in, which assembles the call that
// sends bills to the connected system. The framework loads the bills by pk, asks verifyEnable and returns what
// assembleJointParam gives; null there means "use the standard parameters".
package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.entity.ScDataChannelInfo;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

public abstract class AbstractCustomParamPlugin {
    protected Log logger = LogFactory.getLog(getClass());
    private String entityNumber;
    private ScDataChannelInfo scDataChannelInfo;
    private Map<String, Object> multiCustomParam;

    /** The framework's entry: the call for the bills of the entity through the channel (blank: default channel). */
    public final ScMultiParamArgs assembleCustomParam(String entityNumber, Long[] pkIds, Object channelId,
            Map<String, Object> customParam) {
        this.entityNumber = entityNumber;
        this.scDataChannelInfo = ScDataChannelInfo.of(channelId);
        this.multiCustomParam = customParam;
        List<DynamicObject> dynamicObjects = getDynamicObjects(pkIds);
        if (!Boolean.TRUE.equals(verifyEnable(dynamicObjects))) {
            ScMultiParamArgs refused = new ScMultiParamArgs();
            refused.setEnable(false);
            return refused;
        }
        return assembleJointParam(dynamicObjects);
    }

    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        return loadDynamicObjects(pkIds);
    }

    protected List<DynamicObject> loadDynamicObjects(Long[] pkIds) {
        return Arrays.asList(BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType(entityNumber)));
    }

    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        return Boolean.TRUE;
    }

    protected abstract ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects);

    protected Map<String, Object> getMultiCustomParam() {
        return multiCustomParam;
    }

    protected ScDataChannelInfo getScDataChannelInfo() {
        return scDataChannelInfo;
    }
}
