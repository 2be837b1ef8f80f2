/*
 * Reads the batch-stock extension registration, resolves the extension interface and collects its
 * extension entry field map through the SDK helper, then uses that map to pull extension values
 * from a row. assembleBatchExtEntryPro builds the mapping once and assembleExtStockData applies it
 * per row, so callers obtain the map first and pass it in.
 */
package kd.scm.pur.business;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.helper.transfer.SRMTransferDataHelper;
import kd.scm.common.helper.transfer.entity.TransferInfo;

/**
 * 批量入库扩展字段的帮助类
 */
public final class PurBatchStockHelper {
    private static final Log log = LogFactory.getLog(PurBatchStockHelper.class.getName());

    /**
     * 通过SDK获取批量入库的扩展实体列的键值map（无扩展实现时为空）
     */
    public static Map<String, String> assembleBatchExtEntryPro() {
        Map<String, String> sdkEntryMap = new LinkedHashMap<>(16);
        TransferInfo transferInfo = SRMTransferDataHelper.getTransferInfo("srmbatchstock");
        Map<String, Object> transferTypeMap = transferInfo.getTransferTypeMap();
        // An empty transfer type map means no extension is registered, and the empty result map is
        // returned.
        if (!transferTypeMap.isEmpty()) {
            // Missing number or interface entries fall back to the standard batch stock extension
            // point values.
            String number = (String) transferTypeMap.getOrDefault("number", "SCM_PUR_BATCHSTOCK_SUPPORT");
            String anInterface = (String) transferTypeMap.getOrDefault("interface",
                    "kd.sdk.scm.pur.extpoint.IBatchStockSupport");
            try {
                Class<?> type = TypesContainer.getOrRegister(anInterface);
                sdkEntryMap.putAll(SDKTransferHelper.getSDKEntryMap(number, type, null));
            } catch (Throwable throwable) {
                log.error(throwable);
            }
        }
        return sdkEntryMap;
    }

    /**
     * 按扩展字段映射取出行上的扩展字段值
     */
    public static Map<String, String> assembleExtStockData(DynamicObject row, Map<String, String> extEntryPro) {
        return SDKTransferHelper.executeTransfer(row, extEntryPro);
    }
}
