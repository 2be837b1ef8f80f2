/*
 * Records, after a stock-panel urge operation, when the current user urged each bill. The records
 * go into the "scm-pur" application cache under "userStockUrgeLimit" as a map from user id to a
 * map from bill id to epoch milliseconds, with all values stored as strings. It reads the whole
 * map, updates it for every data entity and writes it back in one put. PurStockUrgeValidator is
 * registered to run before the operation.
 */
package kd.scm.pur.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pur.opplugin.validator.PurStockUrgeValidator;

/**
 * 库存看板 - 催交操作插件
 */
public class PurStockPanelUrgeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Only the primary key is needed, since the urge record is keyed by bill id alone.
        fieldKeys.add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PurStockUrgeValidator());
    }

    /**
     * 更新用户催单限制用户缓存
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String currUserId = RequestContext.get().getUserId();

        IAppCache cache = AppCache.get("scm-pur");
        // Reads the whole per-user map, which is null when nothing has been cached yet.
        HashMap<String, Map<String, String>> userUrgeLimitMap = cache.get("userStockUrgeLimit", HashMap.class);

        // One timestamp is taken for the batch, so every bill in one urge gets the same time.
        Date now = TimeServiceHelper.now();
        for (DynamicObject dynamicObject : dataEntities) {
            String dynId = String.valueOf(dynamicObject.getPkValue());
            if (null == userUrgeLimitMap) {
                //缓存中无此key  则建立初始缓存
                userUrgeLimitMap = new HashMap<>(1024);
            }
            Map<String, String> urgeBillMap = userUrgeLimitMap.get(currUserId);
            if (null == urgeBillMap) {
                urgeBillMap = new HashMap<>();
            }
            // An earlier time for the same bill is overwritten. For example, if user "7" urges
            // bills 11 and 12 at 1000 ms, the map becomes {"7": {"11": "1000", "12": "1000"}}.
            urgeBillMap.put(dynId, String.valueOf(now.getTime()));
            userUrgeLimitMap.put(currUserId, urgeBillMap);
        }
        // The updated map replaces the whole cached value, including the entries of other users
        // read at the start.
        cache.put("userStockUrgeLimit", userUrgeLimitMap);
    }
}
