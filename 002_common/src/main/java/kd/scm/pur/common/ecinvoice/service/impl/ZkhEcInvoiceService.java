/*
 * Adapts the generic e-commerce invoice service to the ZKH platform. It builds submit parameters
 * from an invoice application, reshapes them into the ZKH request form, submits them through
 * EcGroupApiUtil and maps the replies onto local invoice states. On submission,
 * packageEcSubmitParam feeds doSubmit, which converts the parameter to a map keyed by platform.
 * addSkuInfo and addAddressInfo then edit the ZKH entry of that map in place before the API call.
 * getFullAddress joins address segments with "_" and addAddressInfo splits on the same separator,
 * so the two must stay in step. Receipt confirmation calls the platform once per order and then
 * refreshes the stored state of the orders that succeeded.
 */
package kd.scm.pur.common.ecinvoice.service.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.EmalStatus;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.helper.apiconnector.api.ApiResult;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmInfo;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmRecParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitResult;
import kd.scm.pur.common.ecinvoice.beans.EcInvoiceInfo;

import net.sf.json.JSONObject;

/**
 * ZKH 电商平台开票服务实现
 */
public class ZkhEcInvoiceService extends GenericEcInvoiceService {
    private final static Log log = LogFactory.getLog(ZkhEcInvoiceService.class.getName());
    private final static String ORDERITEM = "9";

    /**
     * 拼装基础城市信息
     *
     * @param model         开票申请单DataModel
     * @param reportDyoCol  开票申请单业务对象
     * @return 提交参数
     */
    @Override
    public  EcInvSubmitParam packageEcSubmitParam(IDataModel model, DynamicObjectCollection reportDyoCol) {
        // The base class fills the default fields. Only the first row of reportDyoCol supplies the
        // company name, so the collection must not be empty.
        EcInvSubmitParam ecInvSubmitParam = super.packageEcSubmitParam(model, reportDyoCol);
        DynamicObject reportDyo = reportDyoCol.get(0);
        ecInvSubmitParam.setCompanyName(reportDyo.getString("invoiceorg.ffirmname.zh_CN").trim());
        // The settlement id reuses the mark id already set by the base class.
        ecInvSubmitParam.setSettlementId(ecInvSubmitParam.getMarkId());
        // revaddress must refer to an existing bd_admindivision row, because its fullname is used
        // directly below.
        DynamicObject addrDyn = QueryServiceHelper.queryOne("bd_admindivision",
                "fullname", new QFilter[]{
                        new QFilter("id", "=", model.getDataEntity().getLong("revaddress"))
                });
        String addr = getFullAddress(addrDyn.getString("fullname"), model.getDataEntity().getString("revaddressdetail"));
        ecInvSubmitParam.setBillToAddress(addr);
        // The invoice date is the current server time, formatted in the default time zone.
        ecInvSubmitParam.setInvoiceDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // toPlainString keeps the amount out of scientific notation, so a value of 1E+3 is sent as
        // "1000".
        ecInvSubmitParam.setInvoicePrice(getInvoiceAmount(reportDyoCol).toPlainString());
        ecInvSubmitParam.setAmount(getAmount(reportDyoCol));
        ecInvSubmitParam.setTax(getTax(reportDyoCol));
        log.info("@@packageEcSubmitParam:" + ecInvSubmitParam);
        return ecInvSubmitParam;
    }

    /**
     * Produces "seg_seg_..._detail". For a municipality the label is prepended so that province
     * and city both hold it, which gives addAddressInfo its province_city_county layout. For
     * example, "北京市_朝阳区_三里屯" with detail "X" becomes "北京_北京市_朝阳区_三里屯_X".
     */
    private String getFullAddress(String wholeAddress, String revaddressdetail) {
        StringBuilder addrDetail = new StringBuilder();
        String[] addr = wholeAddress.split("_");
        // The labels are localized resources, and matching uses contains on the first segment
        // only. A first segment that holds none of them passes through unchanged.
        String beijing = ResManager.loadKDString("北京","ZkhEcInvoiceService_1", "scm-pur-common");
        String tianjin = ResManager.loadKDString("天津","ZkhEcInvoiceService_2","scm-pur-common");
        String shanghai = ResManager.loadKDString("上海","ZkhEcInvoiceService_3","scm-pur-common");
        String chongqing = ResManager.loadKDString("重庆","ZkhEcInvoiceService_4","scm-pur-common");
        // 北京
        if (addr[0].contains(beijing)) {
            addr = addrLoopDeal(addr, beijing);
            // 天津
        } else if (addr[0].contains(tianjin)) {
            addr = addrLoopDeal(addr, tianjin);
            //上海
        } else if (addr[0].contains(shanghai)) {
            addr = addrLoopDeal(addr, shanghai);
            //重庆
        } else if (addr[0].contains(chongqing)){
            addr = addrLoopDeal(addr, chongqing);
        }
        // Each segment gets a trailing "_", so the street detail becomes the last segment. An "_"
        // inside the detail would add extra segments when the address is split later.
        for (String address : addr) {
            addrDetail.append(address).append("_");
        }
        addrDetail.append(revaddressdetail);
        return addrDetail.toString();
    }

    /**
     * Returns a new array one element longer, with the label at index 0 and the original segments
     * shifted right. The input array is left untouched.
     */
    private String[] addrLoopDeal(String[] addr, String address) {
        String[] newAddr = new String[addr.length + 1];
        newAddr[0] = address;
        for (int i = 0; i < addr.length; i++) {
            newAddr[i + 1] = addr[i];
        }
        return newAddr;
    }


    /**
     * 执行提交
     *
     * @param ecInvSubmitParam    EcInvSubmitParam
     * @return EcInvSubmitResult
     */
    @Override
    public EcInvSubmitResult doSubmit(EcInvSubmitParam ecInvSubmitParam) {
        log.info("@@ecInvSubmitParam:" + ecInvSubmitParam);
        // The map is keyed by platform value. The two helpers below read and modify only the ZKH
        // entry, and they must run before addInvoice sees the map.
        Map<String, Object> paraMap = ecInvSubmitParam.covertToApiParamMap();
        addSkuInfo(paraMap);
        addAddressInfo(paraMap);
        // The reply is also keyed by platform, and parseResult reads the ZKH entry from it.
        Map<String, Map<String, Object>> res = EcGroupApiUtil.addInvoice(paraMap);
        log.info("@@res:" + res);

        return parseResult(ecInvSubmitParam, res);
    }

    /**
     * 解析平台api返回结果
     *
     * @param ecInvSubmitParam 提交参数
     * @param res              提交结果
     * @return EcInvSubmitResult
     */
    @Override
    protected EcInvSubmitResult parseResult(EcInvSubmitParam ecInvSubmitParam, Map<String, Map<String, Object>> res) {
        // 默认值
        EcInvSubmitResult ecInvSubmitResult = super.parseResult(ecInvSubmitParam, res);
        Map<String, Object> resultMap = res.get(EcPlatformEnum.ECPLATFORM_ZKH.getVal());

        // The "success" value is cast to Boolean, so the platform must return a boolean rather
        // than a string here.
        ecInvSubmitResult.setSuccess((Boolean) resultMap.get("success"));
        // Success moves the invoice to pre-audit. Failure marks it as invoice-failed and records
        // one error line, the current time followed by the platform message.
        if (ecInvSubmitResult.isSuccess()) {
            ecInvSubmitResult.setInvoiceState(PurEcInvoiceEnum.PREAUDIT.getVal());
        } else {
            ecInvSubmitResult.setInvoiceState(PurEcInvoiceEnum.INVOICEFAILED.getVal());
            List<String> errorInfos = new ArrayList<>();
            errorInfos.add(now() + ":" + resultMap.get("resultMessage"));
            ecInvSubmitResult.setErrorInfo(errorInfos);
        }

        ecInvSubmitResult.setPlatform(EcPlatformEnum.ECPLATFORM_ZKH.getVal());
        return ecInvSubmitResult;
    }

    /**
     * sku信息
     * 每多一条订单就要加一条orderid，同一订单多sku，也在一个orderid内显示
     *
     * @param paraMap
     */
    private void addSkuInfo(Map<String, Object> paraMap) {
        Map<String, Object> paraDetailMap = (Map<String, Object>) paraMap.get(EcPlatformEnum.ECPLATFORM_ZKH.getVal());
        // supplierOrder is a comma-separated list of platform order ids, used as the "in" filter
        // on pbd_order_zkh.
        String[] supplierOrders = ((String) paraDetailMap.get("supplierOrder")).split(",");
        // 订单的所有物料
        Map<Long, Map<String, Object>> ecOrderMap = new HashMap<>();
        // 总商品数和总订单金额
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pbd_order_zkh",
                "id,orderid,orderamount," +
                        "entryentity.goods.number goods,entryentity.qty qty,entryentity.price price",
                new QFilter[]{
                        new QFilter("orderid", "in", supplierOrders)}, null)) {
            dataSet.forEach(row -> {
                // The query returns one row per entry line, so rows are grouped by local order id.
                // Order-level fields are rewritten on each row with the same values. If an order
                // repeats a goods number, the later row's qty and price replace the earlier ones.
                Map<String, Object> infoMap = ecOrderMap.computeIfAbsent(row.getLong("id"), k -> new HashMap<>());
                Map<String, Map<String, Object>> goodsMap = (Map) infoMap.computeIfAbsent("goods", k -> new HashMap<>());
                // 物料的数量和单价
                Map<String, Object> priceMap = new HashMap<>(8);
                priceMap.put("qty", row.getInteger("qty"));
                priceMap.put("price", row.getBigDecimal("price"));
                goodsMap.put(row.getString("goods"), priceMap);
                infoMap.put("orderid", row.getString("orderid"));
                infoMap.put("orderamount", row.getBigDecimal("orderamount"));
            });
        }
        // 计算订单的售后金额和售后数量
        QFilter qFilter = new QFilter("cfmstatus", "in", Arrays.asList("B", "F"));
        qFilter.and("entryentity.ecorder", "in", ecOrderMap.keySet());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mal_returnreq",
                "entryentity.ecorder ecorder,entryentity.goods.number goods,entryentity.qty qty," +
                        "entryentity.taxamount taxamount", qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                Map<String, Object> infoMap = ecOrderMap.get(row.getLong("ecorder"));
                // Return lines for orders outside ecOrderMap are ignored.
                if (infoMap != null) {
                    Map<String, Map<String, Object>> goodsMap = (Map) infoMap.get("goods");
                    Map<String, Object> priceMap = goodsMap.get(row.getString("goods"));
                    // The returned qty is converted with intValue, which drops any fraction, so
                    // 2.5 subtracts 2.
                    priceMap.put("qty", (int) priceMap.get("qty") - row.getBigDecimal("qty").intValue());
                    infoMap.put("orderamount", ((BigDecimal) infoMap.get("orderamount")).subtract(row.getBigDecimal("taxamount")));
                }
            }
        }
        // 组装
        List<Map<String, Object>> supplierOrderList = new ArrayList<>(ecOrderMap.size());
        // Builds one supplierOrder per local order: the platform order id, the settlement amount
        // net of returns, and one skuInfo per goods number with its remaining qty and unit price.
        ecOrderMap.forEach((ecOrder, infoMap) -> {
            Map<String, Object> supplierOrder = new HashMap<>();
            supplierOrder.put("orderId", infoMap.get("orderid"));
            supplierOrder.put("settleAmt", infoMap.get("orderamount"));
            List<Map<String, Object>> skuInfos = new ArrayList<>();
            Map<String, Map<String, Object>> goodsMap = (Map) infoMap.get("goods");
            goodsMap.forEach((sku, priceMap) -> {
                Map<String, Object> SKU = new HashMap<>(goodsMap.size());
                SKU.put("skuId", sku);
                SKU.put("skuNum", priceMap.get("qty"));
                SKU.put("sellPrice", priceMap.get("price"));
                skuInfos.add(SKU);
            });
            supplierOrder.put("skuInfos", skuInfos);
            supplierOrderList.add(supplierOrder);
        });

        // The list is written into the ZKH entry of the caller's map, and doSubmit sends it
        // unchanged.
        paraDetailMap.put("supplierOrderList", supplierOrderList);
    }

    /**
     * 城镇地址
     *
     * @param paraMap
     */
    private void addAddressInfo(Map<String, Object> paraMap) {
        Map<String, Object> paraDetailMap = (Map<String, Object>) paraMap.get(EcPlatformEnum.ECPLATFORM_ZKH.getVal());
        String billToAddress = (String) paraDetailMap.get("billToAddress");
        // At least three segments are required, because province, city and county are read
        // unconditionally.
        String[] addr = billToAddress.split("_");
        Map<String, Object> region = new HashMap<>(8);
        int size = addr.length;
        // 超过四段时第四段为乡镇
        region.put("province", addr[0]);
        region.put("city", addr[1]);
        region.put("county", addr[2]);
        // getFullAddress always appends the detail as the last segment, so a fourth segment is a
        // town only when there are more than four. "P_C_D_T_detail" yields town T, while
        // "P_C_D_detail" yields none.
        if (size > 4) {
            region.put("town", addr[3]);
        }
        paraDetailMap.put("billToRegion", region);
        // The "_" form is replaced by the segments concatenated with no separator, so the
        // structured parts now live only in billToRegion.
        StringBuilder addressDetail = new StringBuilder();
        for (String address : addr) {
            addressDetail.append(address);
        }
        paraDetailMap.put("billToAddress", addressDetail.toString());
    }

    /**
     * 获取电商单据实体
     *
     * @return 电商订单实体标识
     */
    @Override
    public String getEcOrderEntityKey() {
        return "pbd_order_zkh";
    }

    /**
     * 根据响应数据 封装重新 ecInvoiceInfo 发票
     * 电商已经开票存在之前的返回字段中，自行重写补充
     *
     * @param res
     * @param ecOrder
     */
    @Override
    public ApiResult<List<EcInvoiceInfo>> parseQueryRes(Map<String, Map<String, Object>> res, DynamicObject ecOrder) {
        ApiResult<List<EcInvoiceInfo>> apiResult = super.parseQueryRes(res, ecOrder);
        List<EcInvoiceInfo> ecInvoiceInfos = apiResult.getResult();
        // The fallback entry is added only when the API result code equals the emalstatusnumber of
        // ZKH's invoice status row numbered "2". A blank code or a missing row leaves the list
        // empty.
        if (ecInvoiceInfos.isEmpty()) {
            // ZKH同一订单号，在第一次开票失败后，再次使用该订单号查询，查到的是开票失败的电商状态，需要在此补充一条数据传递给后端
            // 获取开票失败的电商状态
            QFilter filter = new QFilter("statustypenumber", "=", STATUSTYPE_OF_INVOICE);
            filter.and(new QFilter("emaltype", "=", EcPlatformEnum.ECPLATFORM_ZKH.getVal()));
            filter.and("number", "=", "2");
            DynamicObject failStatus = QueryServiceHelper.queryOne("pbd_emalstatus", "number,emalstatusnumber,emalstatusname", new QFilter[]{filter});
            String resultCode = apiResult.getResultCode();
            if (StringUtils.isNotBlank(resultCode) && failStatus != null && resultCode.equals(failStatus.getString("emalstatusnumber"))) {
                EcInvoiceInfo ecInvoiceInfo = new EcInvoiceInfo();
                ecInvoiceInfo.setResultMessage(apiResult.getResultMessage());
                ecInvoiceInfo.setResultCode(apiResult.getResultCode());
                ecInvoiceInfo.setInvoiceType(ecOrder.getString("invoicetype"));
                ecInvoiceInfo.setPlatform(EcPlatformEnum.ECPLATFORM_ZKH.getVal());
                //ZKH开票进度信息查询时，开票失败也是success
                ecInvoiceInfo.setSuccess(true);
                // The entry is marked pre-audit, and the failure detail travels in resultMessage
                // and resultCode. It is added to the list returned by getResult, so apiResult
                // carries it.
                ecInvoiceInfo.setInvoiceState(PurEcInvoiceEnum.PREAUDIT.getVal());
                ecInvoiceInfos.add(ecInvoiceInfo);
            }
        }
        return apiResult;
    }

    /**
     * 根据返回信息，重新拼装 ecInvoiceInfo 发票
     *
     * @param ecInvoiceInfo
     * @param invoiceJo
     * @param emalStatusMap
     * @return 拼装后的发票信息
     */
    @Override
    public EcInvoiceInfo packageEcInvoiceInfo(EcInvoiceInfo ecInvoiceInfo, JSONObject invoiceJo,
                                                 Map<String, EmalStatus> emalStatusMap) {
        ecInvoiceInfo = super.packageEcInvoiceInfo(ecInvoiceInfo, invoiceJo, emalStatusMap);
        // The platform's state code is kept as the result code and looked up in emalStatusMap. An
        // unmapped code falls back to pre-audit.
        String ecInvState = invoiceJo.getString("state");
        ecInvoiceInfo.setResultCode(ecInvState);
        EmalStatus emalStatus = emalStatusMap.get(ecInvState);
        if (emalStatus != null) {
            ecInvoiceInfo.setInvoiceState(emalStatus.getNumber());
        } else {
            ecInvoiceInfo.setInvoiceState(PurEcInvoiceEnum.PREAUDIT.getVal());
        }
        String invoiceUrl = invoiceJo.getString("invoiceUrl");
        // The file URL is set only when the reply has a non-blank one. Otherwise any value set by
        // the base class is kept.
        if (StringUtils.isNotBlank(invoiceUrl)) {
            ecInvoiceInfo.setInvoiceFileUrl(invoiceUrl);
        }
        return ecInvoiceInfo;
    }

    /**
     * 返回平台标识
     *
     * @return String
     */
    @Override
    public String getPlatform() {
        return EcPlatformEnum.ECPLATFORM_ZKH.getVal();
    }

    /**
     * 确认收货逻辑
     *
     * @param ecConfirmRecParam
     * @return 确认收货失败的订单信息
     */
    @Override
    protected ApiResult<List<EcConfirmInfo>> doConfirmRec(EcConfirmRecParam ecConfirmRecParam) {
        // Both maps are reused across iterations. Each pass overwrites orderId before the call, so
        // every request carries exactly one order.
        Map<String, Object> params = new HashMap<>(ecConfirmRecParam.getEcChildOrderIds().size());
        Map<String, Object> platformParams = new HashMap<>(ecConfirmRecParam.getEcChildOrderIds().size());
        ApiResult<List<EcConfirmInfo>> apiResult = new ApiResult<>();
        List<EcConfirmInfo> ecConfirmInfos = new ArrayList<>();

        // 接口逐个请求，需要记录处理成功的id，更新本地电商订单状态
        Set<String> successEcIds = new HashSet<>(ecConfirmRecParam.getEcChildOrderIds().size());
        for (String orderId : ecConfirmRecParam.getEcChildOrderIds()) {
            platformParams.put("orderId", orderId);
            params.put(getPlatform(), platformParams);
            Map<String, Map<String, String>> res = EcGroupApiUtil.confirmOrderReceive(params);
            Map<String, Object> confirmMap = new HashMap<>();
            Map<String, String> resMap = res.get(getPlatform());
            // The success flag arrives as a string. Anything other than "true", ignoring case,
            // counts as failure, and that includes a missing value.
            if (!Boolean.parseBoolean(resMap.get("success"))) {
                // 处理失败的全部返回，确认收货异常2
                confirmMap.put("errorMsg", resMap.get("resultMessage"));
                // Confirm state "2" marks a failed confirmation and is returned for the caller to
                // report per child order.
                confirmMap.put("confirmState", "2");
                confirmMap.put("childOrderId", orderId);
                EcConfirmInfo ecConfirmInfo = new EcConfirmInfo(confirmMap);
                ecConfirmInfos.add(ecConfirmInfo);
            } else {
                successEcIds.add(orderId);
            }
        }

        updateZkhStatus(successEcIds);

        // The overall result is always success. Per-order failures are reported only through the
        // returned list.
        apiResult.setSuccess(true);
        apiResult.setResult(ecConfirmInfos);
        return apiResult;
    }

    /**
     * ZKH确认收货后更新电商状态
     *
     * @param successEcIds
     */
    private void updateZkhStatus(Set<String> successEcIds) {
        if (successEcIds == null || successEcIds.isEmpty()) {
            return;
        }
        Map<String, String> orderIdStateMap = new HashMap<>(successEcIds.size() * 2);
        for (String ecOrderId : successEcIds) {
            //根据返回的电商订单状态，更新现有的电商订单状态
            Map<String, Object> data = (Map) EcGroupApiUtil.getEcOrderDetail(ecOrderId,
                    EcPlatformEnum.ECPLATFORM_ZKH.getVal()).get(EcPlatformEnum.ECPLATFORM_ZKH.getVal());
            // Ids whose reply has no data or no state are left out of the map, so their local
            // orders are neither loaded nor changed.
            if (null != data && null != data.get("state")) {
                orderIdStateMap.put(ecOrderId, String.valueOf(data.get("state")));
            }
        }
        QFilter filter = new QFilter("orderid", "in", orderIdStateMap.keySet());
        DynamicObject[] zkhOrders = BusinessDataServiceHelper.load("pbd_order_zkh", "id,orderid,orderstate,submitstate,state", new QFilter[]{filter});
        for (DynamicObject zkhOrder : zkhOrders) {
            // 获取当前电商状态
            String orderId = zkhOrder.getString("orderid");
            // Only the state field is overwritten. The other loaded fields are read so the saved
            // object stays complete.
            zkhOrder.set("state", orderIdStateMap.get(orderId));
        }
        SaveServiceHelper.save(zkhOrders);
    }
}
