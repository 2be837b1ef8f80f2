/*
 * Applies close and reopen decisions sent from another system to collaborative purchase orders
 * (pur_order). The parameter map is keyed by order id (pobillid). Each value is an inner map
 * holding closeStatus, alertDate and closer, plus each order line's status keyed by that line's
 * poentryid. doExecute checks the parameter, loads the matching orders, rewrites the close fields
 * on headers and lines, saves every loaded order in one call and reports success in the response.
 * Finding no orders, or a failed save, ends in a KDBizException rather than an error response.
 */
package kd.scm.pur.service.kdtx;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * 协同订单关闭同步接口
 * 入参map,返回是否同步成功的状态及状态信息
 *
 */
public class OrderCloseService extends BaseECService {

    private static Log log = LogFactory.getLog(OrderCloseService.class);

    @Override
    public DtxResponse doExecute(Object o, Object o1) throws Exception {
        log.info("pur微服务接口被调用：OrderCloseService(供应链同步协同订单关闭信息接口) begin：");
        CommonDtxResponse result = new CommonDtxResponse();
        // A parameter that is not a CommonParam, or an empty map, returns an error response with
        // success false instead of throwing.
        if (!(o instanceof CommonParam)) {
            return getErrorInfo(result, ResManager.loadKDString("接口参数异常", "OrderCloseService_3", "scm-pur-mservice", new Object[0]));
        }
        Map<String, Object> map = ((CommonParam) o).getAll();
        log.info("接口参数:" + map);
        if (map == null || map.size() < 1) {
            return getErrorInfo(result, ResManager.loadKDString("接口参数异常为空", "OrderCloseService_4", "scm-pur-mservice", new Object[0]));
        }

        CommonDtxResponse response = new CommonDtxResponse();
        CommonParam param = (CommonParam) o;
        Map<String, Object> paramMap = param.getAll();
        log.info("供应链关闭信息同步参数：" + paramMap);
        Map<String, Object> resultMap = new HashMap<>(8);
        String message = null;
        resultMap.put("success", Boolean.FALSE);
        if (null != paramMap && 0 != paramMap.size()) {
            // Every key of the parameter map is matched against line-level pobillid, so an order
            // is loaded if any of its lines carries a listed id.
            QFilter orderQFilter = new QFilter("materialentry.pobillid", "in", paramMap.keySet());
            // Only these fields are loaded, and they are the fields that are later set and saved.
            DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "billstatus, closer, closereason, closedate, materialentry.pobillid, materialentry.poentryid, materialentry.entrystatus, materialentry.rowcloser, materialentry.rowclosereason, materialentry.rowclosedate", new QFilter[]{orderQFilter});
            // When nothing matches, the caller gets an exception, not a response.
            if (null == orders || 0 == orders.length) {
                resultMap.put("message", "根据入参没有查询到协同订单数据");
                throw new KDBizException(ResManager.loadKDString("根据入参没有查询到协同订单数据", "OrderCloseService_6", "scm-pur-mservice", new Object[0]));
            }

            for (DynamicObject order : orders) {
                DynamicObjectCollection tempMaterialentry = order.getDynamicObjectCollection("materialentry");
                if (null == tempMaterialentry || tempMaterialentry.size() == 0) {
                    continue;
                }
                // The first line's pobillid is the order's key into the parameter map. Orders with
                // no lines, or with no non-empty map value, are left unchanged but still saved.
                String orderId = tempMaterialentry.get(0).getString("pobillid");
                Object mapObj = paramMap.get(orderId);
                Map<String, Object> imOrder = null;

                if (null == mapObj) {
                    continue;
                }
                if (mapObj instanceof Map) {
                    imOrder = (Map) mapObj;
                }

                if (null == imOrder || 0 == imOrder.size()) {
                    continue;
                }

                Object closeStatusObj = imOrder.get("closeStatus");
                Object alertDateObj = imOrder.get("alertDate");
                Object closerObj = imOrder.get("closer");
                Date alertDate = null;
                // closerId stays 0 when closer is absent. A non-numeric closer throws
                // NumberFormatException.
                Long closerId = 0L;
                if (null != closerObj) {
                    closerId = Long.parseLong(closerObj.toString());
                }
                if (null != alertDateObj) {
                    // alertDate must use the yyyy-MM-dd HH:mm:ss pattern. When it is absent, the
                    // date stays null.
                    alertDate = DateUtil.string2date(alertDateObj.toString(), "yyyy-MM-dd HH:mm:ss");
                }
                String closeStatus = "";
                // Without closeStatus neither the header nor any line changes, because the line
                // loop sits inside this branch.
                if (null != closeStatusObj) {
                    closeStatus = closeStatusObj.toString();
                    // Status "0" closes the header: billstatus D, with the closer and date from
                    // the request. Status "1" reopens it: billstatus C, closer 0 and no date. Any
                    // other value leaves the header unchanged but still processes the lines.
                    if ("0".equals(closeStatus)) {
                        order.set("billstatus", "D");
                        order.set("closer_id", closerId);
                        order.set("closedate", alertDate);
                    } else if ("1".equals(closeStatus)) {
                        order.set("billstatus", "C");
                        order.set("closer_id", 0L);
                        order.set("closedate", null);
                    }
                    DynamicObjectCollection materialentry = order.getDynamicObjectCollection("materialentry");
                    if (null != materialentry) {
                        for (DynamicObject entry : materialentry) {
                            String poentryid = entry.getString("poentryid");
                            // Each line's status is read from the same inner map under its
                            // poentryid. A blank or absent value leaves the line alone.
                            Object entryCloseStatusObj = imOrder.get(poentryid);
                            if (StringUtils.isBlank(entryCloseStatusObj)) {
                                continue;
                            }
                            String entryCloseStatus = entryCloseStatusObj.toString();
                            // "0" closes the line (entrystatus B, closer and date from the
                            // request) and "1" reopens it (entrystatus A, closer and date
                            // cleared). For example, {closeStatus:"0", L1:"0"} closes both the
                            // order and line L1.
                            if ("0".equals(entryCloseStatus)) {
                                entry.set("entrystatus", "B");
                                entry.set("rowcloser_id", closerId);
                                entry.set("rowclosedate", alertDate);
                                continue;
                            }
                            if ("1".equals(entryCloseStatus)) {
                                entry.set("entrystatus", "A");
                                entry.set("rowcloser_id", null);
                                entry.set("rowclosedate", null);
                            }
                        }
                    }
                }
            }
            if (StringUtils.isNotBlank(message)) {
                throw new KDBizException(message);
            }
            try {
                // All loaded orders are saved together. Any exception is rethrown as a
                // KDBizException whose text includes the full stack trace.
                SRMStoreDataTraceHelper.saveStoreData(orders);
            } catch (Exception e) {
                resultMap.put("success", Boolean.FALSE);
                resultMap.put("message", e.getMessage());
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString("供应链关闭信息同步异常，异常原因：{0}", "OrderCloseService_2", "scm-pur-mservice", new Object[0]), ExceptionUtil.getStackTrace(e)));
            }
            // Success is reported only after the save returns. The response then carries success
            // true and a fixed message.
            resultMap.put("success", Boolean.TRUE);
            resultMap.put("message", "供应链关闭信息同步成功");
            response.putAll(resultMap);
            return response;
        } else {
            resultMap.put("message", "传入参数为空");
            throw new KDBizException(ResManager.loadKDString("传入参数为空", "OrderCloseService_5", "scm-pur-mservice", new Object[0]));
        }

    }

    /**
     * Logs the message, sets success to false and returns the same object, so callers can return
     * it directly.
     */
    private CommonDtxResponse getErrorInfo(CommonDtxResponse result, String message) {
        log.info(message);
        result.put("success", false);
        result.put("message", message);
        return result;
    }
}
