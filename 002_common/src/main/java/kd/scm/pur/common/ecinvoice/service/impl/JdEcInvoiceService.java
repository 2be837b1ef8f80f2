/*
 * Adapts the generic e-commerce invoice service to the JD platform for four stages: applying for
 * an invoice, repairing child-order links, updating status and confirming receipt, and signing
 * received invoices. Submission adds billing address, invoice org code, date, count and amount to
 * the parent's parameter. It is sent either through the grouped API when the default mall version
 * flag is on, or by a direct HTTPS post, and the reply becomes an EcInvSubmitResult. Several calls
 * find an access token by going from an invoice or order number to a pbd_jdorder id, then to the
 * settlement org of the mal_order that references it. During signing, packageEcInvoiceInfo
 * attaches per-SKU invoice lines, and updateMaterialEntry checks the invoice's material rows
 * against them.
 */
package kd.scm.pur.common.ecinvoice.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.EmalStatus;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JDAccessTokenUtil;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.enums.PlatformEnums;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;
import kd.scm.common.helper.apiconnector.api.ApiResult;
import kd.scm.common.helper.apiconnector.api.parser.JdApiParser;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JDOrderUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmInfo;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmRecParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitResult;
import kd.scm.pur.common.ecinvoice.beans.EcInvoiceInfo;
import kd.scm.pur.common.ecinvoice.beans.EcInvoiceSkuDetail;
import kd.scm.pur.common.ecinvoice.exception.KDEcInvoiceException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 京东电子发票服务
 */
public class JdEcInvoiceService extends GenericEcInvoiceService {

    private static final Log log = LogFactory.getLog(JdEcInvoiceService.class.getName());

    /************************************  电子发票申请部分 *****************************************/

    @Override
    public EcInvSubmitParam packageEcSubmitParam(IDataModel model, DynamicObjectCollection reportDyoCol) {
        // The parent fills the shared fields, including the mark id and the comma-separated
        // supplier order string that doSubmit later splits.
        EcInvSubmitParam ecInvSubmitParam = super.packageEcSubmitParam(model, reportDyoCol);
        BigDecimal invoiceAmount = getInvoiceAmount(reportDyoCol);
        // The revaddress value must parse as a long, or this throws before any fallback is tried.
        // An empty or non-numeric value fails here.
        String ecAddressNum =
                AddressUtil.getLongNumber(Long.parseLong((model.getValue("revaddress")).toString()), this.getPlatform());
        // At least three address levels are needed. If fewer come back, the jdaddressnum field is
        // split on underscores instead, so "1_72_2799" gives province 1, city 72 and county 2799.
        String[] ecAddress = this.getEcAddress(ecAddressNum);
        if (ecAddress == null || ecAddress.length < 3) {
            ecAddressNum = (String) model.getValue("jdaddressnum");
            ecAddress = ecAddressNum == null ? null : ecAddressNum.split("_");
        }
        // Both sources failed, so the address code is logged and submission stops with a
        // KDEcInvoiceException.
        if (ecAddress == null || ecAddress.length < 3) {
            log.error("@@地址编码：" + ecAddressNum);
            throw new KDEcInvoiceException(
                    ResManager.loadKDString("京东开票地址有误。", "JdEcInvoiceService_0", "scm-pur-common", new Object[] {}));
        }
        ecInvSubmitParam.setBillToProvince(ecAddress[0]);
        ecInvSubmitParam.setBillToCity(ecAddress[1]);
        ecInvSubmitParam.setBillToCounty(ecAddress[2]);
        // The town is set only when there are exactly four parts. Any parts past the fourth are
        // ignored.
        if (ecAddress.length == 4) {
            ecInvSubmitParam.setBillToTown(ecAddress[3]);
        }
        // The settlement id is the same value as the mark id.
        ecInvSubmitParam.setSettlementId(ecInvSubmitParam.getMarkId());
        // Comes from the tenant's pmm_ecadmit record, or the fixed default when that record has no
        // code.
        ecInvSubmitParam.setInvoiceOrg(getInvoiceOrgCode());
        ecInvSubmitParam.setInvoiceDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // The invoice count is the number of report rows, so three rows give "3".
        ecInvSubmitParam.setInvoiceNum(String.valueOf(reportDyoCol.size()));

        // toPlainString avoids exponent notation, so a value such as 1E+3 is sent as "1000".
        String invAmountStr = invoiceAmount.toPlainString();
        ecInvSubmitParam.setInvoicePrice(invAmountStr);
        // The whole amount is always sent as one batch: batch 1 of 1, with the batch total equal
        // to the invoice price.
        ecInvSubmitParam.setCurrentBatch("1");
        ecInvSubmitParam.setTotalBatch("1");
        ecInvSubmitParam.setTotalBatchInvoiceAmount(invAmountStr);
        return ecInvSubmitParam;
    }

    /**
     * Builds the submit result on one of two paths chosen by the mall version flag. Either way the
     * mark id, order ids and platform are recorded so that later calls can find the related
     * orders.
     */
    @Override
    public EcInvSubmitResult doSubmit(EcInvSubmitParam ecInvSubmitParam) {
        // 根据版本切换接口 begin
        if (MalOrderUtil.getDefaultMalVersion()) {
            log.info("@@ecInvSubmitParam:" + ecInvSubmitParam);
            Map<String, Object> paramMap = ecInvSubmitParam.covertToApiParamMap();
            // Runs when getPlatform returns the JD value, which this class always does. The token
            // is looked up by the title id, and a blank token is simply left out.
            if (StringUtils.equals(EcPlatformEnum.ECPLATFORM_JD.getVal(), getPlatform())) {
                String token = JDAccessTokenUtil.getValidToken(ecInvSubmitParam.getTitleId());
                if (StringUtils.isNotBlank(token)) {
                    // Expects covertToApiParamMap to nest the platform fields under the platform
                    // key. The token goes into that inner map so the grouped API receives it with
                    // them.
                    Map<String, Object> platformParam = (Map<String, Object>) paramMap.get(getPlatform());
                    platformParam.put("token", token);
                }
            }
            // The grouped API answers with one sub-map per platform, and parseResult reads the
            // entry for this platform.
            Map<String, Map<String, Object>> res = EcGroupApiUtil.addInvoice(paramMap);
            log.info("@@res:" + res);
            return parseResult(ecInvSubmitParam, res);
        }
        // 根据版本切换接口 end
        EcInvSubmitResult ecInvSubmitResult = new EcInvSubmitResult();
        // The older path posts URL-encoded parameters straight to the platform and parses the JSON
        // reply.
        String url = "https://bizapi.jd.com/api/invoice/submit";
        String data = ecInvSubmitParam.covertToJdUrlParam();
        // 调用申请开票接口参数实体
        log.info("@@@invoiceSubmit申请开票data：" + data);
        String json = JDHttpsUtil.httpsJDPost(url, data);
        log.info("@@@调用申请开票接口结果：" + json);
        // 解析返回的字符串
        JSONObject node = JSONObject.fromObject(json);

        // A reply with success true can still be a failure. The listed result codes count as
        // failed, and any other code counts as success. For example, success true with code "3304"
        // fails, and success false fails whatever the code.
        if (node.getBoolean("success")) {
            String code = node.getString("resultCode");
            switch (code) {
                case "2007":
                case "3304":
                case "5002":
                case "3302":
                    ecInvSubmitResult.setSuccess(false);
                    break;
                default:
                    ecInvSubmitResult.setSuccess(true);
                    break;
            }
        } else {
            ecInvSubmitResult.setSuccess(false);
        }
        // Both branches record the mark id and the split order ids. "a,b,a" becomes the set {a,
        // b}, so duplicates collapse.
        if (ecInvSubmitResult.isSuccess()) {
            ecInvSubmitResult.setInvoiceState(PurEcInvoiceEnum.HANDLING.getVal());
            ecInvSubmitResult.setMarkId(ecInvSubmitParam.getMarkId());
            Set<String> ecOrdersSet =
                    new HashSet<>(Arrays.asList(ecInvSubmitParam.getSupplierOrder().split(",")));
            ecInvSubmitResult.setEcOrderIds(ecOrdersSet);
        } else {
            ecInvSubmitResult.setInvoiceState(PurEcInvoiceEnum.INVOICEFAILED.getVal());
            ecInvSubmitResult.setMarkId(ecInvSubmitParam.getMarkId());
            Set<String> ecOrdersSet =
                    new HashSet<>(Arrays.asList(ecInvSubmitParam.getSupplierOrder().split(",")));
            ecInvSubmitResult.setEcOrderIds(ecOrdersSet);
            List<String> errInfos = new ArrayList<>();
            // String.valueOf turns a missing resultMessage into the text "null" instead of
            // throwing.
            errInfos.add(String.valueOf(node.get("resultMessage")));
            ecInvSubmitResult.setErrorInfo(errInfos);
        }
        ecInvSubmitResult.setPlatform(this.getPlatform());
        return ecInvSubmitResult;
    }

    @Override
    protected EcInvSubmitResult parseResult(EcInvSubmitParam ecInvSubmitParam,
            Map<String, Map<String, Object>> res) {
        // The parent builds the base result, then success and state are taken from this platform's
        // entry in the grouped reply.
        EcInvSubmitResult ecInvSubmitResult = super.parseResult(ecInvSubmitParam, res);
        Map<String, Object> resultMap = res.get(getPlatform());
        ecInvSubmitResult.setSuccess((Boolean) resultMap.get("success"));
        if (ecInvSubmitResult.isSuccess()) {
            ecInvSubmitResult.setInvoiceState(PurEcInvoiceEnum.HANDLING.getVal());
        } else {
            ecInvSubmitResult.setInvoiceState(PurEcInvoiceEnum.INVOICEFAILED.getVal());
            List<String> errorInfos = new ArrayList<>();
            // Each error message is prefixed with the current time from now() and a colon.
            errorInfos.add(now() + ":" + resultMap.get("resultMessage"));
            ecInvSubmitResult.setErrorInfo(errorInfos);
        }
        ecInvSubmitResult.setPlatform(this.getPlatform());
        return ecInvSubmitResult;
    }

    /************************************  电子发票申请部分 *****************************************/

    /************************************  电子发票修复部分 *****************************************/
    @Override
    public void repaireData(IFormView view) {
        // Runs only when exactly one row is selected and its jdchildorderid is not blank. Any
        // other selection returns without changes.
        DynamicObjectCollection dyoCol = getSelectedDyObject(view);
        if (null != dyoCol) {
            if (dyoCol.size() == 1) {
                String jdOrderId = dyoCol.get(0).getString("jdchildorderid");
                if (StringUtils.isNotBlank(jdOrderId)) {
                    DynamicObject dynamicObject =
                            getJdOrder(dyoCol.get(0).getString("jdchildorderid"));
                    // Repair goes ahead only when the loaded order's number equals its jdorderid,
                    // that is, when the record is the parent order itself and not one of its
                    // children.
                    if (null != dynamicObject
                            && dynamicObject.getString("number").equals(dynamicObject.getString("jdorderid"))) {
                        // 根据母订单id获取子订单id列表
                        String token = JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
                        // Fetches the child-order split for the parent using a token obtained for
                        // the current tenant.
                        Map<String, Object> childJdOrderIdMap = JDOrderUtil.getJdChildOrderIdMap(token, jdOrderId);

                        // Looks up the remittance code for the parent order, passing the order's
                        // tax amount along with the fixed query arguments.
                        String remittanceCode = JdApiUtil.selectRemittanceCode(2, 0, jdOrderId, 0, 1, "", 0,
                                dynamicObject.getBigDecimal("taxamount"));
                        // Either saves the child orders or stamps the pay code on the parent. The
                        // map returned is read by goods number when child orders exist, and by the
                        // fixed key "jdorder" otherwise.
                        Map<String, Long> numberJdOrderIdMap =
                                getNumberJdOrderIdMap(childJdOrderIdMap, remittanceCode, dynamicObject);

                        // The same jdorderid filter selects both the mall order and the purchase
                        // order, so both end up pointing at the same pbd_jdorder records.
                        QFilter filter = new QFilter("jdorderid", "=", jdOrderId);

                        // 更新商城订单
                        DynamicObject malOrder =
                                BusinessDataServiceHelper.loadSingle("mal_order",
                                        "entryentity,entryentity.goods,entryentity.jdorder", new QFilter[] {filter});

                        // Each mall order entry is repointed. With child orders, a goods number
                        // missing from the map sets jdorder to null.
                        DynamicObjectCollection maColl = malOrder.getDynamicObjectCollection("entryentity");
                        for (DynamicObject coll : maColl) {
                            // Boolean.parseBoolean gives false for null or any text other than
                            // "true", so a missing flag is treated as having no child orders.
                            if (Boolean.parseBoolean((String) childJdOrderIdMap.get("isHasChildOrder"))) {
                                coll.set("jdorder",
                                        numberJdOrderIdMap.get(((DynamicObject) coll.get("goods")).get("number")));
                            } else {
                                coll.set("jdorder", numberJdOrderIdMap.get("jdorder"));
                            }
                        }

                        // The mall order is saved before the purchase order is loaded, so a
                        // failure after this point leaves the mall order already updated.
                        SaveServiceHelper.save(new DynamicObject[] {malOrder});

                        // 更新采购订单
                        DynamicObject purOrder =
                                BusinessDataServiceHelper.loadSingle("pur_order",
                                        "materialentry,materialentry.goods,materialentry.jdorder", new QFilter[] {filter});

                        // Applies to the purchase order's material entries the same mapping used
                        // for the mall order entries.
                        DynamicObjectCollection purColl = purOrder.getDynamicObjectCollection("materialentry");
                        for (DynamicObject coll : purColl) {
                            if (Boolean.parseBoolean((String) childJdOrderIdMap.get("isHasChildOrder"))) {
                                coll.set("jdorder",
                                        numberJdOrderIdMap.get(((DynamicObject) coll.get("goods")).get("number")));
                            } else {
                                coll.set("jdorder", numberJdOrderIdMap.get("jdorder"));
                            }
                        }
                        SaveServiceHelper.save(new DynamicObject[] {purOrder});
                    }
                }
            }
        }
    }

    /**
     * Forwards to JDOrderUtil. The argument is the child order id read from the selected row.
     */
    private DynamicObject getJdOrder(String jdOrderId) {
        return JDOrderUtil.getJdOrder(jdOrderId);
    }

    /**
     * Builds the goods-to-order map used by repaireData, saving records along the way in both
     * branches.
     */
    private Map<String, Long> getNumberJdOrderIdMap(Map<String, Object> childJdOrderIdMap, String remittanceCode,
            DynamicObject jdOrder) {
        Map<String, Long> resultMap = new HashMap<String, Long>();
        if (Boolean.parseBoolean((String) childJdOrderIdMap.get("isHasChildOrder"))) {
            resultMap = JDOrderUtil.saveChildOrder(childJdOrderIdMap, remittanceCode, jdOrder);
        } else {
            // Without child orders, the parent keeps the remittance code as its pay code and is
            // saved. The map then has the single key "jdorder" pointing to the parent's id.
            jdOrder.set("paycode", remittanceCode);
            SaveServiceHelper.save(new DynamicObject[] {jdOrder});
            resultMap.put("jdorder", jdOrder.getLong("id"));
        }
        return resultMap;
    }

    /************************************  电子发票修复部分 *****************************************/

    @Override
    public String getEcOrderEntityKey() {
        // This key is also what queryEcOrderByPks queries.
        return "pbd_jdorder";
    }

    /************************************  电子发票更新开票信息部分 *****************************************/

    @Override
    public DynamicObject queryEcOrder(String ecOrderId) {
        // Loads only the invoice address and number of the pbd_jdorder whose number matches.
        QFilter qFilter1 = new QFilter("number", "=", ecOrderId);
        return BusinessDataServiceHelper.loadSingle("pbd_jdorder", "invaddress,number", new QFilter[] {qFilter1});
    }

    @Override
    public String getInvoiceOrgCode() {
        // Looks up the invoice org code for the current tenant and the JD platform in pmm_ecadmit.
        // A missing record or a blank code falls back to the fixed value below.
        String enterpriseId = RequestContext.getOrCreate().getTenantId();
        String selectFields = "invoiceorgcode";
        QFilter qfiter = new QFilter("tenantid", "=", enterpriseId);
        qfiter.and(new QFilter("platform", "=", PlatformEnums.JD.getValue()));
        DynamicObject dyo = QueryServiceHelper.queryOne("pmm_ecadmit", selectFields, new QFilter[] {qfiter});
        if (null != dyo && StringUtils.isNotBlank(dyo.getString("invoiceorgcode"))) {
            return dyo.getString("invoiceorgcode");
        }
        // 未配置时使用默认开票组织编码
        return "544";
    }

    /**
     * With the default mall version flag on, the parent's flow handles this. Otherwise the
     * selected rows' child order ids are refreshed through JDOrderUtil.
     */
    @Override
    public void updateInvoice(IFormView view) {
        // 根据版本切换接口 begin
        if (MalOrderUtil.getDefaultMalVersion()) {
            super.updateInvoice(view);
        } else {
            try {
                // An empty selection only shows a tip, and no refresh is run.
                int[] selectIndexs = getSelectIndex(view);
                if (selectIndexs.length > 0) {
                    Set<String> jdChildOrderSet = this.getEcChildOrderIdSet(getSelectedDyObject(view));
                    JDOrderUtil.updateJdInvoiceInfo(jdChildOrderSet);
                    view.showSuccessNotification(
                            ResManager.loadKDString("更新开票状态成功。", "JdEcInvoiceService_1", "scm-pur-common", new Object[] {}));
                    // The view is refreshed only after a successful update so that the new invoice
                    // states show.
                    view.invokeOperation("refresh");
                } else {
                    view.showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "JdEcInvoiceService_2", "scm-pur-common", new Object[] {}));
                }
            } catch (Exception e) {
                // Any exception from reading the selection or from the update shows a tip and logs
                // the stack trace. Nothing is rethrown.
                view.showTipNotification(ResManager.loadKDString("更新开票状态失败，请重试或联系管理员处理。", "JdEcInvoiceService_3",
                        "scm-pur-common", new Object[] {}));
                log.error("@@@手工更新发票签收发票信息、状态失败，失败原因：" + ExceptionUtil.getStackTrace(e));
            }
        }
        // 根据版本切换接口 end
    }

    /************************************  电子发票更新开票信息部分 *****************************************/

    /************************************  电子发票确认收货部分 *****************************************/
    @Override
    public void confirmReceive(IFormView view) {
        // 根据版本切换接口 begin
        if (MalOrderUtil.getDefaultMalVersion()) {
            // With the default mall version flag on, the parent's confirmation flow is used.
            super.confirmReceive(view);
        } else {
            // On the older path the order states are refreshed first, then receipt is confirmed
            // for the same child order ids.
            int[] selectIndexs = getSelectIndex(view);
            if (selectIndexs.length > 0) {
                boolean flag = true;
                Set<String> jdChildOrderSet = this.getEcChildOrderIdSet(getSelectedDyObject(view));
                try {
                    // A failed state refresh does not stop the confirmation. The flag only records
                    // it so the final message reports failure.
                    JDOrderUtil.updateJdStateInfo(jdChildOrderSet);
                } catch (Exception e) {
                    flag = false;
                    log.error("@@@手工更新京东单状态异常，异常原因：" + ExceptionUtil.getStackTrace(e));
                }
                // 确认收货
                String resultstr = JDOrderUtil.confirmRecieve(jdChildOrderSet);
                // && binds tighter than ||, so failure is shown when the result text has at least
                // two characters or the state refresh threw. A null or one-character result with
                // no exception counts as success. An empty string "" therefore means success.
                if (resultstr != null && resultstr.length() >= 2 || !flag) {
                    view.showMessage(ResManager.loadKDString("更新收货状态失败", "JdEcInvoiceService_5", "scm-pur-common", new Object[] {}), resultstr,
                            MessageTypes.Default);
                } else {
                    view.showSuccessNotification(
                            ResManager.loadKDString("更新收货状态成功。", "JdEcInvoiceService_4", "scm-pur-common", new Object[] {}));
                }
            } else {
                view.showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "JdEcInvoiceService_2", "scm-pur-common", new Object[] {}));
            }
        }
        // 根据版本切换接口 end
    }

    /**
     * Confirms receipt for all child order ids in one call. The ids are joined with commas, and
     * the token comes from the first id the set yields and is used for the whole batch. The set
     * must not be empty, or the get(0) call throws.
     */
    @Override
    protected ApiResult<List<EcConfirmInfo>> doConfirmRec(EcConfirmRecParam ecConfirmRecParam) {
        Map<String, Object> params = new HashMap<>();
        Set<String> ecOrderIds = ecConfirmRecParam.getEcChildOrderIds();
        params.put("orderIds", StringUtils.join(ecOrderIds.toArray(), ","));
        // 使用京东官方获取token方式，并传入
        String token = getTokenByEcOrderId(new ArrayList<>(ecOrderIds).get(0));
        if (StringUtils.isNotBlank(token)) {
            params.put("token", token);
        }

        // The raw result map becomes the ApiResult, and its body is converted by the inherited
        // getBody.
        Map<String, Object> result = (Map<String, Object>) ApiAccessor.invoke("SRM_JD_ORDER_batchConfirmReceived", params);
        ApiResult<List<EcConfirmInfo>> apiResult = new ApiResult<>(result);
        apiResult.setResult(getBody(result));
        return apiResult;
    }
    /************************************  电子发票确认收货部分 *****************************************/

    @Override
    protected void updateMaterialEntry(DynamicObject purInvoice, List<EcInvoiceInfo> ecInvoiceInfos) {
        // Checks each material row of the purchase invoice against the SKU lines returned for the
        // e-commerce invoices. Matching rows take the returned quantity and rescaled amounts, and
        // unmatched rows are removed. The header totals change by the same differences.
        DynamicObjectCollection materialEntryCol = purInvoice.getDynamicObjectCollection("entryentity1");
        Iterator<DynamicObject> itr = materialEntryCol.iterator();

        // The totals start from the header values and change step by step, then are written back
        // once after the loop.
        BigDecimal sumtaxamount = purInvoice.getBigDecimal("sumtaxamount");
        BigDecimal sumamount = purInvoice.getBigDecimal("sumamount");
        BigDecimal sumtax = purInvoice.getBigDecimal("sumtax");

        // Holds the orders that had at least one row with no matching SKU line.
        Set<String> failEcOrderIdSet = new HashSet<String>(64);

        // Holds every order id that appears in any returned SKU line, across all invoices.
        Set<String> ecOrderIdSet = new HashSet<String>(materialEntryCol.size());
        while (itr.hasNext()) {
            DynamicObject materialEntry = itr.next();
            String ecOrderId = materialEntry.getString("entryjdorder.number");
            String sku = materialEntry.getString("goods1.number");
            BigDecimal qty = materialEntry.getBigDecimal("qty1");
            boolean isExist = false;
            for (EcInvoiceInfo ecInvoiceInfo : ecInvoiceInfos) {
                // Any unsuccessful invoice info ends the method at once. Header totals and order
                // flags are then left unchanged, while rows already rescaled keep their new
                // values.
                if (!ecInvoiceInfo.isSuccess()) {
                    return;
                }
                List<EcInvoiceSkuDetail> jdInvoiceSkuDetails = ecInvoiceInfo.getEcInvoiceSkuDetails();
                for (EcInvoiceSkuDetail jdInvoiceSkuDetail : jdInvoiceSkuDetails) {
                    ecOrderIdSet.add(jdInvoiceSkuDetail.getEcOrderId());
                    // A row matches only when both the order id and the SKU number agree with the
                    // returned line.
                    if (StringUtils.equals(jdInvoiceSkuDetail.getEcOrderId(), ecOrderId)
                            && StringUtils.equals(jdInvoiceSkuDetail.getSkuId(), sku)) {
                        isExist = true;
                        // 发票的商品数量与京东发票回传的商品数量不一致，修改发票上商品数量
                        if (qty.compareTo(jdInvoiceSkuDetail.getNum()) != 0) {
                            log.info("@@发现发票签收商品数量与电商发票商品数量不一致:" + ecInvoiceInfo);
                            materialEntry.set("qty1", jdInvoiceSkuDetail.getNum());
                            // 价税合计
                            BigDecimal oldTaxamount1 = materialEntry.getBigDecimal("taxamount1");
                            BigDecimal taxamount1 = oldTaxamount1.multiply(jdInvoiceSkuDetail.getNum()).divide(qty, 2, RoundingMode.HALF_UP);
                            materialEntry.set("taxamount1", taxamount1);
                            sumtaxamount = sumtaxamount.subtract(oldTaxamount1.subtract(taxamount1));
                            // 金额
                            BigDecimal oldAmount1 = materialEntry.getBigDecimal("amount1");
                            BigDecimal amount1 = oldAmount1.multiply(jdInvoiceSkuDetail.getNum()).divide(qty, 2, RoundingMode.HALF_UP);
                            materialEntry.set("amount1", amount1);
                            sumamount = sumamount.subtract(oldAmount1.subtract(amount1));
                            // 税额
                            BigDecimal oldTax1 = materialEntry.getBigDecimal("tax1");
                            BigDecimal tax1 = oldTax1.multiply(jdInvoiceSkuDetail.getNum()).divide(qty, 2, RoundingMode.HALF_UP);
                            materialEntry.set("tax1", tax1);
                            sumtax = sumtax.subtract(oldTax1.subtract(tax1));
                        }
                    }
                }
            }
            // An unmatched row has its amounts taken off the header totals. It is removed through
            // the iterator so the loop can go on.
            if (!isExist) {
                log.info("@@发现发票签收单中不存在订单商品" + ecOrderId + ":" + sku + ":" + qty);
                sumtaxamount = sumtaxamount.subtract(materialEntry.getBigDecimal("taxamount1"));
                sumamount = sumamount.subtract(materialEntry.getBigDecimal("amount1"));
                sumtax = sumtax.subtract(materialEntry.getBigDecimal("tax1"));
                failEcOrderIdSet.add(ecOrderId);
                itr.remove();
            }
        }
        purInvoice.set("sumtaxamount", sumtaxamount);
        purInvoice.set("sumamount", sumamount);
        purInvoice.set("sumtax", sumtax);
        // Orders that still appear in some returned SKU line are dropped from the set. An order
        // that lost one row but kept another is not flagged, and only orders with no returned SKU
        // line at all are marked.
        failEcOrderIdSet.removeIf(ecOrderIdSet::contains);
        updateEcOrderForPartFail(failEcOrderIdSet);
    }

    /**
     * Marks the given pbd_jdorder records with invoice state "8" and a partial-failure message,
     * then saves them. A null or empty set returns without querying.
     */
    protected void updateEcOrderForPartFail(Set<String> failEcOrderIdSet) {
        if (failEcOrderIdSet == null || failEcOrderIdSet.isEmpty()) {
            return;
        }
        QFilter numberFilter = new QFilter("number", "in", failEcOrderIdSet);
        String selector =
                "markid,number,invoicestate,invoiceresult,invoiceid,invoicecode,invoicedate,invoiceamount,invoicetax,"
                        + "invoicetaxamount,invoicetype,invaddress";
        DynamicObject[] jdDyos = BusinessDataServiceHelper.load("pbd_jdorder", selector,
                new QFilter[] {numberFilter});
        for (DynamicObject jdDyo : jdDyos) {
            jdDyo.set("invoicestate", "8");
            jdDyo.set("invoiceresult",
                    ResManager.loadKDString("开票失败部分", "JdEcInvoiceService_7", "scm-common", new Object[] {}));
        }
        SaveServiceHelper.save(jdDyos);
    }

    /**
     * Applies each invoice info whose order set contains this order's number. Unsuccessful infos
     * are applied whatever orders they list. When several apply, they are written in list order,
     * so the last one's values stay.
     */
    @Override
    protected void updateEcOrder(DynamicObject ecOrder, List<EcInvoiceInfo> ecInvoiceInfos) {
        for (EcInvoiceInfo ecInvoiceInfoValue : ecInvoiceInfos) {
            if (ecInvoiceInfoValue.getEcOrders().contains(ecOrder.getString("number")) || !ecInvoiceInfoValue
                    .isSuccess()) {
                updateEcOrderByEcInvInfo(ecOrder, ecInvoiceInfoValue);
            }
        }
    }

    @Override
    protected String getEcOrderId(DynamicObject ecOrder) {
        // The order id used by the generic flow is the record's number field.
        return ecOrder.getString("number");
    }

    /************************************  电子发票签收部分 *****************************************/

    @Override
    public String getPlatform() {
        // This value is the key for the platform sub-map in the grouped API parameters and
        // replies.
        return EcPlatformEnum.ECPLATFORM_JD.getVal();
    }

    @Override
    public DynamicObjectCollection queryEcOrders(Set<String> ecChildOrderIdSet) {
        // Returns only the ids of the pbd_jdorder records whose numbers are in the set.
        return QueryServiceHelper.query("pbd_jdorder", "id", new QFilter[] {
                new QFilter("number", "in", ecChildOrderIdSet)
        });
    }

    @Override
    public DynamicObject[] loadEcOrders(Set<String> ecChildOrderSet) {
        // Loads the invoice fields that the signing flow updates, together with the number used to
        // match orders.
        QFilter orderFiler = new QFilter("number", "in", ecChildOrderSet);
        String selectField = "markid,invoicestate,invoiceid,invoicecode,invoicedate,invoiceamount,invoicetax,"
                + "invoicetaxamount,invoicetype,invaddress,invoiceresult, number";
        return BusinessDataServiceHelper.load("pbd_jdorder", selectField, new QFilter[] {orderFiler});
    }

    @Override
    protected DynamicObjectCollection queryEcOrderByPks(Set<Long> ecOrderPkSet) {
        // A null or empty set returns an empty collection without running a query.
        if (ecOrderPkSet == null || ecOrderPkSet.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter idFilter = new QFilter("id", "in", ecOrderPkSet);
        // The number field is given the alias orderid in the result rows.
        return QueryServiceHelper.query(getEcOrderEntityKey(), "id,number orderid", new QFilter[] {idFilter});
    }

    @Override
    public Map<String, Object> prepareQueryParam(DynamicObject ecOrder) {
        String markId = ecOrder.getString("markid");
        Map<String, Object> param = new HashMap<String, Object>(16);
        Map<String, String> platformParam = new HashMap<String, String>(16);
        platformParam.put("markId", markId);
        // 使用京东官方获取token方式，并传入
        String token = getTokenByEcOrderPk(ecOrder.getLong("id"));
        if (StringUtils.isNotBlank(token)) {
            platformParam.put("token", token);
        }
        param.put(this.getPlatform(), platformParam);
        return param;
    }

    /**
     * Finds the mall order whose entry references this pbd_jdorder id and gets a valid token for
     * its settlement org. If there is no such mall order, an empty string is returned.
     */
    private String getTokenByEcOrderPk(Long ecOrderPk) {
        log.info(
                "kd.scm.pur.common.ecinvoice.service.impl.JdEcInvoiceService.getTokenByEcOrderPk:" + ecOrderPk);
        DynamicObject malOrderDyn = QueryServiceHelper.queryOne("mal_order", "settleorg.id",
                new QFilter[] {
                        new QFilter("entryentity.order", "=", ecOrderPk)
                });
        return malOrderDyn != null ? JDAccessTokenUtil.getValidToken(malOrderDyn.getString("settleorg.id")) : "";
    }

    /**
     * Finds the pbd_jdorder that matches both the invoice id and the invoice code, then takes the
     * token through its id. No match gives an empty string.
     */
    private String getTokenByInvoiceIdAndCode(String invoiceId, String invoiceCode) {
        log.info("kd.scm.pur.common.ecinvoice.service.impl.JdEcInvoiceService.getTokenByInvoiceIdAndCode:"
                + invoiceId + "&" + invoiceCode);
        DynamicObject jdOrderDyn = QueryServiceHelper.queryOne("pbd_jdorder", "id",
                new QFilter[] {
                        new QFilter("invoiceid", "=", invoiceId),
                        new QFilter("invoicecode", "=", invoiceCode)
                });
        return jdOrderDyn != null ? getTokenByEcOrderPk(jdOrderDyn.getLong("id")) : "";
    }

    /**
     * Resolves the order number to a pbd_jdorder id, then to a token by the same route. An unknown
     * number gives an empty string.
     */
    private String getTokenByEcOrderId(String ecOrderId) {
        log.info(
                "kd.scm.pur.common.ecinvoice.service.impl.JdEcInvoiceService.getTokenByEcOrderId:" + ecOrderId);
        DynamicObject jdOrderDyn = QueryServiceHelper.queryOne("pbd_jdorder", "id",
                new QFilter[] {
                        new QFilter("number", "=", ecOrderId)
                });
        return jdOrderDyn != null ? getTokenByEcOrderPk(jdOrderDyn.getLong("id")) : "";
    }

    @Override
    public EcInvoiceInfo packageEcInvoiceInfo(EcInvoiceInfo ecInvoiceInfo, JSONObject invoiceJo,
            Map<String, EmalStatus> emalStatusMap) {
        // After the parent fills the common fields, the SKU lines are attached. That lookup also
        // resets the info's untaxed amount, tax amount and order set.
        ecInvoiceInfo = super.packageEcInvoiceInfo(ecInvoiceInfo, invoiceJo, emalStatusMap);
        ecInvoiceInfo.setEcInvoiceSkuDetails(queryEcInvoiceDetail(ecInvoiceInfo));
        return ecInvoiceInfo;
    }

    /**
     * Gets the invoice's SKU lines from the platform. An unsuccessful invoice returns an empty
     * list without calling the API.
     */
    protected List<EcInvoiceSkuDetail> queryEcInvoiceDetail(EcInvoiceInfo ecInvoiceInfo) {
        List<EcInvoiceSkuDetail> ecInvoiceSkuDetails = new ArrayList<>();
        if (!ecInvoiceInfo.isSuccess()) {
            return ecInvoiceSkuDetails;
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("invoiceId", ecInvoiceInfo.getInvoiceId());
        paramMap.put("invoiceCode", ecInvoiceInfo.getInvoiceCode());

        // 使用京东官方获取token方式，并传入
        String token = getTokenByInvoiceIdAndCode(ecInvoiceInfo.getInvoiceId(), ecInvoiceInfo.getInvoiceCode());
        if (StringUtils.isNotBlank(token)) {
            paramMap.put("token", token);
        }
        // The API number is resolved for this platform through JdApiParser before the call is
        // made.
        Object result = ApiAccessor.invoke(
                JdApiParser.getJdApiNumber(getPlatform(), "SRM_JD_INVOICE_queryInvoiceItem"), paramMap);
        BigDecimal invoiceNakedAmount = BigDecimal.ZERO;
        BigDecimal invoiceTaxAmount = BigDecimal.ZERO;
        if (result != null) {
            Map<String, Object> invoiceResultMap = (Map<String, Object>) result;
            boolean success = (Boolean) invoiceResultMap.get("success");
            if (success) {
                JSONObject invoiceItemRespJo = JSONObject.fromObject(invoiceResultMap.get("result"));
                JSONArray invoiceDetailJa = JSONArray.fromObject(invoiceItemRespJo.getJSONArray("skuDetails"));
                Set<String> ecOrderIdSet = new HashSet<>(16);
                // Each SKU line adds to the running sums. For example, amountUnTax values of 10.00
                // and 5.50 give an untaxed total of 15.50. Each line's order id is also collected.
                for (int i = 0; i < invoiceDetailJa.size(); i++) {
                    JSONObject invoiceDetailJo = invoiceDetailJa.getJSONObject(i);
                    EcInvoiceSkuDetail ecInvoiceSkuDetail = new EcInvoiceSkuDetail();
                    ecInvoiceSkuDetail.setAmount(converStr2BigDecimal(invoiceDetailJo.getString("amount")));
                    ecInvoiceSkuDetail
                            .setAmountUnTax(converStr2BigDecimal(invoiceDetailJo.getString("amountUnTax")));
                    invoiceNakedAmount = invoiceNakedAmount.add(ecInvoiceSkuDetail.getAmountUnTax());
                    ecInvoiceSkuDetail.setNum(converStr2BigDecimal(invoiceDetailJo.getString("num")));
                    ecInvoiceSkuDetail.setTaxAmount(converStr2BigDecimal(invoiceDetailJo.getString("taxAmount")));
                    invoiceTaxAmount = invoiceTaxAmount.add(ecInvoiceSkuDetail.getTaxAmount());
                    String jdOrderId = invoiceDetailJo.getString("jdOrderId");
                    ecInvoiceSkuDetail.setEcOrderId(jdOrderId);
                    ecOrderIdSet.add(jdOrderId);
                    ecInvoiceSkuDetail.setPrice(converStr2BigDecimal(invoiceDetailJo.getString("price")));
                    ecInvoiceSkuDetail.setSettleUnit(invoiceDetailJo.getString("settleUnit"));
                    ecInvoiceSkuDetail.setSkuName(invoiceDetailJo.getString("skuName"));
                    ecInvoiceSkuDetail.setSpecification(invoiceDetailJo.getString("specification"));
                    ecInvoiceSkuDetail.setTaxRate(converStr2BigDecimal(invoiceDetailJo.getString("taxRate")));
                    ecInvoiceSkuDetail.setSkuId(invoiceDetailJo.getString("skuId"));
                    ecInvoiceSkuDetails.add(ecInvoiceSkuDetail);
                }
                // These are set only when the call succeeds. The new order set is what
                // updateEcOrder checks when it matches orders to this invoice.
                ecInvoiceInfo.setInvoiceNakedAmount(invoiceNakedAmount);
                ecInvoiceInfo.setInvoiceTaxAmount(invoiceTaxAmount);
                ecInvoiceInfo.setEcOrders(ecOrderIdSet);
            }
        }
        return ecInvoiceSkuDetails;
    }
    /************************************  电子发票签收部分 *****************************************/
}
