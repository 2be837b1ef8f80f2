/*
 * Runs the distributed-transaction PurEntityUnAuditService, which unaudits and deletes bills of a
 * named entity by id. It covers one success, one failed delete and one call with no ids.
 */
package kd.scm.pur.service.kdtx;

import static kd.scm.pur.service.StoredBills.obj;
import static kd.scm.pur.service.StoredBills.param;
import static kd.scm.pur.service.StoredBills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pur.servicehelper.ServiceFactory;

class PurEntityUnAuditServiceTest {

    @Test
    void unauditsAndDeletesTheBillsAndReportsAFailedDelete() {
        DataStore.clear();
        Object id1 = save(obj("pur_instock", "billstatus", "C")).getPkValue();
        Object id2 = save(obj("pur_instock", "billstatus", "C")).getPkValue();
        BaseECService service = (BaseECService) ServiceFactory.getService("PurEntityUnAuditService");

        // The ids of both audited bills go in a JSON array, and success means both are gone
        // afterwards.
        CommonDtxResponse response = (CommonDtxResponse) service.execute(param("entityName", "pur_instock", "ids", new JSONArray(List.of(id1, id2))));
        assertEquals(Boolean.TRUE, response.get("success"));
        assertFalse(QueryServiceHelper.exists("pur_instock", id1) || QueryServiceHelper.exists("pur_instock", id2));

        // The first bill is already deleted and its id is passed as text. The failure comes back
        // in the response, with success false and a fixed message prefix, and is not thrown.
        response = (CommonDtxResponse) service.execute(param("entityName", "pur_instock", "ids", List.of(id1.toString())));
        assertEquals(false, response.get("success"));
        assertTrue(((String) response.get("message")).startsWith("反审核删除失败："));

        // Without ids the service throws a business exception instead of answering.
        assertThrows(KDBizException.class, () -> service.execute(param("entityName", "pur_instock")));
    }
}
