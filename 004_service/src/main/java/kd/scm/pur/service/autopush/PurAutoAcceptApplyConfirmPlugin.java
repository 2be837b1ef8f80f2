/*
 * Builds the remote-call arguments for confirming automatic purchase acceptance applications. The
 * applications passed in as major data are handed to PurAutoAcceptApplyStdAssmbleUtil, which
 * supplies the cloud, app, service, method and parameter map. These are copied into a
 * CosmicParamArgs and registered with the handle-param proxy.
 */
package kd.scm.pur.service.autopush;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractDataHandlePlugin;

/**
 * 采购自动验收申请确认插件
 */
public final class PurAutoAcceptApplyConfirmPlugin extends AbstractDataHandlePlugin {
    @Override
    public void assembleCosmicHandleArgs(final AssembleHandleArgs assembleHandleArgs) {
        // 传递的采购自动验收申请集合
        final DynamicObject[] dynamicObjects =
                this.getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
        // A fixed-size view backed by the same array, so the util works on the very objects later
        // set on the arguments.
        final List<DynamicObject> list = Arrays.asList(dynamicObjects);
        final ScMultiCosmicStdParamArgs cosmicStdParamArgs =
                PurAutoAcceptApplyStdAssmbleUtil.assembleCosmucStdParamArgs(list);

        final CosmicParamArgs cosmicParamArgs = new CosmicParamArgs();
        cosmicParamArgs.setDataServiceId(this.getScHandleParamProxy().getMajorDataParamArgs().getDataServiceId());
        cosmicParamArgs.setCloudId(cosmicStdParamArgs.getCloudId());
        cosmicParamArgs.setAppId(cosmicStdParamArgs.getAppId());
        cosmicParamArgs.setServiceName(cosmicStdParamArgs.getServiceName());
        cosmicParamArgs.setMethodName(cosmicStdParamArgs.getMethodName());
        cosmicParamArgs.setParamMap(cosmicStdParamArgs.getParamMap());
        // 赋值传递的单据集合
        cosmicParamArgs.setDynamicObjects(dynamicObjects);
        // Needs at least one application; the whole batch is registered under the first
        // application's id.
        this.getScHandleParamProxy().putDataHandleArgs(cosmicParamArgs, dynamicObjects[0].getString("id"));
    }
}
