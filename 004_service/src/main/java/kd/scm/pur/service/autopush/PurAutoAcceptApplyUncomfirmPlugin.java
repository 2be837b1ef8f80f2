/*
 * Prepares a remote service call for a batch of documents handed to this data-handling plugin. It
 * reads the batch from the shared param proxy and has PurAutoAcceptApplyStdAssmbleUtil build the
 * delete-call parameters from it. It then copies those into a CosmicParamArgs and registers the
 * result back on the proxy.
 */
package kd.scm.pur.service.autopush;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractDataHandlePlugin;

/**
 * @Description 到货通知单删除处理插件
 */
public final class PurAutoAcceptApplyUncomfirmPlugin extends AbstractDataHandlePlugin {
    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";
    protected Log logger = LogFactory.getLog(PurAutoAcceptApplyUncomfirmPlugin.class);
    /**
     * Comma-separated field list covering header fields and materialentry row fields, with some
     * row fields given aliases through "as".
     */
    protected final String filed = "billno,billstatus,logstatus,srctype,cfmstatus," + "materialentry.qty," + "materialentry.srcentryid,"
            + "materialentry.srcbillid," + "materialentry.suminstockretqty," + "materialentry.sumrecretqty," + "materialentry" +
            ".poentryid," + "materialentry.sumoutstockqty," + "materialentry.sumreceiptqty," + "materialentry.suminstockqty," +
            "materialentry.suminstockqty," + "materialentry.entrystatus," + "materialentry.pobillid," + "materialentry" +
            ".rowlogstatus," + "materialentry.taxamount as taxamount," + "materialentry.iscontrolamountup as iscontrolamountup," + "materialentry.sumapaccepttaxamount as sumapaccepttaxamount," + "materialentry.autorecbillno as autorecbillno";

    @Override
    public void assembleCosmicHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        // The batch is read from the proxy, so the major data must be set before this method runs.
        DynamicObject[] dynamicObjects = getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
        List<DynamicObject> list = Arrays.asList(dynamicObjects);
        // The helper supplies the cloud, app, service, method and parameter map used below.
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = PurAutoAcceptApplyStdAssmbleUtil.assembleDeleteCosmucStdParamArgs(list);
        CosmicParamArgs cosmicParamArgs = new CosmicParamArgs();
        // The data service id comes from the major data args, not from the helper result.
        cosmicParamArgs.setDataServiceId(getScHandleParamProxy().getMajorDataParamArgs().getDataServiceId());
        cosmicParamArgs.setCloudId(cosmicStdParamArgs.getCloudId());
        cosmicParamArgs.setAppId(cosmicStdParamArgs.getAppId());
        cosmicParamArgs.setServiceName(cosmicStdParamArgs.getServiceName());
        cosmicParamArgs.setMethodName(cosmicStdParamArgs.getMethodName());
        cosmicParamArgs.setParamMap(cosmicStdParamArgs.getParamMap());
        cosmicParamArgs.setDynamicObjects(dynamicObjects);
        // The whole batch is stored under the first object's id, so the batch must hold at least
        // one object.
        getScHandleParamProxy().putDataHandleArgs(cosmicParamArgs,dynamicObjects[0].getString("id"));
    }
}
