/*
 * Runs a stock-organization data upgrade before the upgrade SQL executes and returns its progress
 * text as a warning-level log. On any exception, it stores that text plus the error message as
 * error info, marks the result unsuccessful, and rethrows it as a business exception.
 */
package kd.scm.pur.opplugin.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.pur.common.upgrade.DataUpgradePluginUtils;

public class PurStockListUpgradePluginImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbType, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            // The helper receives pProcessInfo, so whatever it writes there appears in both the
            // success log and the error text.
            DataUpgradePluginUtils.upgradePurStockOrg(dbType, pProcessInfo);
            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级执行完毕。", "PurStockListUpgradePluginImpl_1", "scm-pur-opplugin",
                            new Object[0]))
                    .toString());
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }
}
