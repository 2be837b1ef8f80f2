/*
 * This upgrade step follows the same flow as the receipt step but calls
 * LineTypeBussiTypeUpgradePluginUtils.upgradePurReturnData, labelled for purchase returns. The
 * progress buffer is shared with the helper and ends up as the log, and as the error info when the
 * helper reports failure. If ApiConfigUtil.hasCQScmConfig() is false, no data is touched and the
 * result is successful with a skip message.
 */
package kd.scm.pur.opplugin.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pur.common.upgrade.LineTypeBussiTypeUpgradePluginUtils;

public class PurReturnLineTypeBussiTypeUpgradePluginImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PurReturnLineTypeBussiTypeUpgradePluginImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbType, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The warning level applies to every result this method returns.
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();

        try {
            // This early return leaves the data untouched but still reports success, so the
            // upgrade run continues.
            if(!ApiConfigUtil.hasCQScmConfig()){
                result.setSuccess(true);
                pProcessInfo.append(ResManager.loadKDString("只升级星瀚，EAS和星空不升级。", "PurLineTypeBussinessTypeUpgradePlugin_5", "scm-pur-opplugin",
                        new Object[0]));
                result.setLog(pProcessInfo.toString());
                return result;
            }
            pProcessInfo.append(ResManager.loadKDString("入库退货:", "PurLineTypeBussiTypeUpgradePlugin_9", "scm-pur-opplugin",
                    new Object[0]));
            pProcessInfo.append(ResManager.loadKDString("开始执行业务类型/行类型历史数据升级。", "PurLineTypeBussiTypeUpgradePlugin_1", "scm-pur-opplugin",
                    new Object[0]));
            result.setLog(pProcessInfo.toString());

            // A false return from the helper is not thrown; it becomes an unsuccessful result
            // whose error info is everything the helper appended.
            boolean upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradePurReturnData(pProcessInfo, dbType);

            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // The completion text is added whether or not the helper succeeded.
            result.setLog(pProcessInfo.append(
                    ResManager.loadKDString("旧数据升级执行完毕。", "PurLineTypeBussinessTypeUpgradePlugin_2", "scm-pur-opplugin", new Object[0]))
                    .toString());

        } catch (Exception e) {
            // Any exception, including one from the helper, is folded into the error info and
            // rethrown as KDBizException.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }

        return result;
    }

}
