/*
 * Drives e-commerce invoicing for purchase orders from a report list of e-commerce child orders.
 * Selected report rows flow through receiver and row checks, a push of the matching pur_order
 * lines into pur_invoice bills, and one invoice request per row (batch split) or per generated
 * bill (merge) sent through EcGroupApiUtil. Later, updateInvoice polls invoice results by markId,
 * writes them onto the e-commerce orders and bills, submits and audits bills that succeeded, and
 * deletes bills that failed. markId is the shared thread: it is stamped on the e-commerce orders
 * at submit time and later resolved through mal_order and pur_order entries back to the
 * pur_invoice bill. Many steps are overridable hooks with empty or minimal bodies, and
 * getEcOrderEntityKey throws until a subclass supplies it, so every path that queries or loads
 * e-commerce orders depends on an override.
 */
package kd.scm.pur.common.ecinvoice.service.impl;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.report.IReportListModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.EmalStatus;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.ecapi.util.EmalStatusUtil;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.enums.ReturnStatusEnum;
import kd.scm.common.helper.apiconnector.api.ApiResult;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.ValidateMatchUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmInfo;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmRecParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitResult;
import kd.scm.pur.common.ecinvoice.beans.EcInvoiceInfo;
import kd.scm.pur.common.ecinvoice.exception.KDEcInvoiceException;
import kd.scm.pur.common.ecinvoice.service.IEcInvoiceService;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * @description: 通用电商发票服务类
 */
public class GenericEcInvoiceService implements IEcInvoiceService {

    /**
     * The logger is named after the runtime class, so a subclass's messages are logged under the
     * subclass name rather than this base class.
     */
    private final Log log = LogFactory.getLog(this.getClass().getName());
    public static final String REPORTLIST = "reportlistap";
    public static final String PLATFORM = "platform";
    /**
     * Every step uses this column as its key: matching report rows to e-commerce orders, to
     * generated bills, and to rows re-read after a refresh.
     */
    public static final String ECCHILDORDERID = "jdchildorderid";// 开票列表电商子单ID字段名
    /**
     * Read by check4InvoiceState before a submit and by checkBeforeUpdateInvoice before a result
     * update.
     */
    public static final String ECINVOICESTATE = "jdinvoicestate"; // 电商发票状态字段
    public static final String STATUSTYPE_OF_INVOICE = "3"; //发票类型，用于获取eMal发票状态
    /**
     * Flags passed to selectRuleId: SPLIT picks the split conversion rule, and any other value
     * picks the merge rule.
     */
    private static final int SPLIT = 0;
    private static final int MERGE = 1;
    /**
     * Conversion rule ids handed to pushPurInvoice as PushArgs rule id; the split rule is used by
     * invoiceBatchSplitSubmit and the merge rule by beforeMergeSubmit.
     */
    public static final String SPLIT_RULEID = "641135549335216128";
    public static final String MERGE_RULEID = "919591508682895360";

    /**
     * 根据供应商获取电商平台。
     */
    public static String getSource(Long supplierId) {
        // Pure delegation with no caching, so each call performs its own lookup.
        return MalNewOrderUtils.getPlatformBySupplierId(supplierId);
    }

    /**
     * 开票申请
     * 集成电商的发票申请。
     * 该方法最好不要重写。
     *
     * @param model
     * @param reportDyoCol
     * @return
     */
    public EcInvSubmitResult invoiceSubmit(IDataModel model, DynamicObjectCollection reportDyoCol) {
        // The parameter is built before beforeDoSubmit so that hook can inspect or adjust it;
        // afterDoSubmit then stamps the outcome onto the e-commerce orders and saves them, so an
        // override of either step changes what is persisted.
        EcInvSubmitParam ecInvSubmitParam = packageEcSubmitParam(model, reportDyoCol);// 封装调用参数
        beforeDoSubmit(ecInvSubmitParam);
        EcInvSubmitResult ecInvSubmitResult = doSubmit(ecInvSubmitParam);// 调用集成电商开票申请API
        afterDoSubmit(ecInvSubmitResult);
        return ecInvSubmitResult;
    }

    /**
     * 调用集成电商开票申请API前，对参数添加额外限制。
     *
     * @param ecInvSubmitParam
     */
    public void beforeDoSubmit(EcInvSubmitParam ecInvSubmitParam) {

    }

    /**
     * 确认收货
     *
     * @param view
     */
    @Override
    public void confirmReceive(IFormView view) {
        // Collecting the ids goes through getSelectedDyObject, which throws a KDBizException when
        // no row is selected, so nothing is sent in that case.
        EcConfirmRecParam ecConfirmRecParam = prepareEcConfirmRecParam(view);// 封装调用参数
        // The base doConfirmRec returns null, so afterDoConfirmRec returns at once unless a
        // subclass actually calls the confirm-receipt API.
        ApiResult<List<EcConfirmInfo>> apiResult = doConfirmRec(ecConfirmRecParam);// 调用集成电商确认收货开票的接口
        afterDoConfirmRec(apiResult, view);
    }

    /**
     * 封装调用确认收货接口的参数
     *
     * @param view
     */
    protected EcConfirmRecParam prepareEcConfirmRecParam(IFormView view) {
        // Builds one child order id per selected report row, in selection order, taken from the
        // ECCHILDORDERID column.
        EcConfirmRecParam ecConfirmRecParam = new EcConfirmRecParam();
        DynamicObjectCollection reportDynCols = getSelectedDyObject(view);
        for (DynamicObject reportDyn : reportDynCols) {
            ecConfirmRecParam.getEcChildOrderIds().add(reportDyn.getString(ECCHILDORDERID));
        }
        return ecConfirmRecParam;
    }

    /**
     * 调用集成电商API，送货开开票场景的成功确认收货。
     * 子类需实现此方法，基类返回null。
     *
     * @param ecConfirmRecParam
     */
    protected ApiResult<List<EcConfirmInfo>> doConfirmRec(EcConfirmRecParam ecConfirmRecParam) {

        // Base stub; a null result is the signal afterDoConfirmRec uses to do nothing.
        return null;
    }

    /**
     * 电商确认收货结果后续操作
     * 该方法通常需要被子类重写
     *
     * @param view
     */
    protected void afterDoConfirmRec(ApiResult<List<EcConfirmInfo>> apiResult, IFormView view) {

        // Null means no API call was made, so no notification and no refresh happen.
        if (apiResult == null) {
            return;
        }
        log.info("@@更新收货状态结果：" + apiResult.toString());
        if (apiResult.isSuccess()) {
            List<EcConfirmInfo> ecConfirmInfos = apiResult.getResult();
            StringBuilder sb = new StringBuilder();
            for (EcConfirmInfo ecConfirmInfo : ecConfirmInfos) {
                // 判断是否有收货失败的记录
                if ("2".equals(ecConfirmInfo.getConfirmState())) {
                    sb.append(ecConfirmInfo.getChildOrderId()).append(":").append(ecConfirmInfo.getErrorMsg()).append("\n\r");
                }
            }
            // Any failed record shows the collected failures and skips the refresh; only a
            // response with no failures refreshes the list and shows the success message.
            if (sb.length() > 0) {
                view.showTipNotification(sb.toString());
            } else {
                view.invokeOperation("refresh");
                view.showSuccessNotification(ResManager.loadKDString("更新收货状态成功",
                        "GenericEcInvoiceService_19", "scm-pur-common"));
            }
        } else if (StringUtils.isNotEmpty(apiResult.getResultMessage())) {
            view.showTipNotification(apiResult.getResultMessage());
        }

    }

    /**
     * Turns the "result" entry of a raw response into EcConfirmInfo objects; when that entry is
     * absent or not a List the returned list is empty rather than null.
     */
    protected List<EcConfirmInfo> getBody(Map<String, Object> result) {
        List<EcConfirmInfo> ecConfirmInfos = new ArrayList<>();
        if (result.get("result") instanceof List) {
            List<Map<String, Object>> resultMaps = (List<Map<String, Object>>) result.get("result");
            for (Map<String, Object> resultMap : resultMaps) {
                EcConfirmInfo ecConfirmInfo = new EcConfirmInfo(resultMap);
                ecConfirmInfos.add(ecConfirmInfo);
            }
        }
        return ecConfirmInfos;
    }

    /**
     * 开票申请后续操作
     *
     * @param ecInvSubmitResult
     */
    public void afterDoSubmit(EcInvSubmitResult ecInvSubmitResult) {
        // Orders are loaded by the child order ids carried on the result; in the base parseResult
        // these come from splitting the comma-joined supplier order string of the request.
        DynamicObject[] ecOrders = loadEcOrders(ecInvSubmitResult.getEcOrderIds());
        for (DynamicObject ecOrder : ecOrders) {
            // 成功时，更新电商发票状态，清空开票结果，填充开票类型和markid
            if (ecInvSubmitResult.isSuccess()) {
                ecOrder.set("invoicestate", ecInvSubmitResult.getInvoiceState());
                ecOrder.set("invoiceresult", "");
                ecOrder.set("invoicetype", ecInvSubmitResult.getInvoiceType());
                ecOrder.set("markid", ecInvSubmitResult.getMarkId());
            } else {
                // On failure the markid is blanked as well, and updatePurInvoiceAndEcOrder skips
                // orders with an empty markid, so these orders are not polled for results until a
                // new submit stamps a markid again.
                ecOrder.set("invoicestate", PurEcInvoiceEnum.INVOICEFAILED.getVal());// 失败时，更新电商发票状态=失败
                // The error list is joined with commas, e.g. ["no stock", "bad title"] becomes "no
                // stock,bad title".
                ecOrder.set("invoiceresult", String.join(",", ecInvSubmitResult.getErrorInfo()));// 更新开票结果
                ecOrder.set("invoicetype", "");
                ecOrder.set("markid", "");
            }
        }
        // All touched orders are saved in one call after the loop.
        SaveServiceHelper.save(ecOrders);
    }

    /**
     * 调用集成电商开票申请API
     * 请使用此方法进行调用。
     *
     * @param ecInvSubmitParam
     * @return
     */
    public EcInvSubmitResult doSubmit(EcInvSubmitParam ecInvSubmitParam) {
        // 调用集成电商开票接口
        log.info("@@ecInvSubmitParam:" + ecInvSubmitParam);
        // The request map comes from the parameter bean; the base parseResult does not read res,
        // so success and invoice state on the result are only filled by a subclass override.
        Map<String, Map<String, Object>> res = EcGroupApiUtil.addInvoice(ecInvSubmitParam.covertToApiParamMap());
        log.info("@@res:" + res);
        // 解析开票接口结果
        return parseResult(ecInvSubmitParam, res);

    }

    /**
     * 对调用开票API给出的结果进行解析，并做出处理。
     * 该方法通常需要被子类重写
     * 为了利用父类的afterDoSubmit方法，在此方法中的开票申请结果对象里填充相关的信息。
     *
     * @param ecInvSubmitParam
     * @param res
     * @return
     */
    protected EcInvSubmitResult parseResult(EcInvSubmitParam ecInvSubmitParam, Map<String, Map<String, Object>> res) {

        EcInvSubmitResult ecInvSubmitResult = new EcInvSubmitResult();
        // Splits the comma-joined child order ids back into a set, e.g. "A,B,A" gives {A, B},
        // mirroring the join done in getEcChildOrderIdStr.
        ecInvSubmitResult.setEcOrderIds(new HashSet<>(Arrays.asList(ecInvSubmitParam.getSupplierOrder().split(","))));
        // markId and invoice type are copied from the request so afterDoSubmit can write them onto
        // the orders.
        ecInvSubmitResult.setMarkId(ecInvSubmitParam.getMarkId());
        ecInvSubmitResult.setInvoiceType(ecInvSubmitParam.getInvoiceType());


        return ecInvSubmitResult;
    }

    /**
     * 验证电商开票申请参数是否满足需求
     * 因不同下游单据的校验逻辑不一致，此方法需要由子类实现
     * 基类默认返回成功
     *
     * @param ecInvSubmitParam
     * @return 校验结果
     */
    public EcInvSubmitResult validate(EcInvSubmitParam ecInvSubmitParam) {
        // Base validation accepts every request; subclasses supply the real checks.
        EcInvSubmitResult ecInvSubmitResult = new EcInvSubmitResult();
        ecInvSubmitResult.setSuccess(true);
        return ecInvSubmitResult;

    }


    /**
     * 封装调用集成电商开票申请API的参数
     *
     * @param model
     * @param reportDyoCol
     * @return
     */
    public EcInvSubmitParam packageEcSubmitParam(IDataModel model, DynamicObjectCollection reportDyoCol) {
        EcInvSubmitParam ecInvSubmitParam = new EcInvSubmitParam();
        // Null or empty input returns a blank parameter without reading the model.
        if (reportDyoCol == null || reportDyoCol.isEmpty()) {
            return ecInvSubmitParam;
        }
        // The current platform drives the invoice type mapping below and is sent with the request.
        String platform = model.getValue("currentplatform").toString();
        ecInvSubmitParam.setPlatfrom(platform);
        // Invoice type, markId and all buyer-side header fields come from the first row only, so
        // every row in one request is expected to share the same invoice org and invoice type.
        DynamicObject reportDyo = reportDyoCol.get(0);
        // Maps the ERP invoice type through pbd_invoicetype for this platform; an unmapped type
        // yields an empty string.
        String invType = ierpMapEcInvType(reportDyo.getString("invtype"), platform);
        ecInvSubmitParam.setSupplierOrder(getEcChildOrderIdStr(reportDyoCol));// 多个childorderid用逗号分隔
        String ecChildOrderId = reportDyo.getString(ECCHILDORDERID);
        // The markId is derived from the first row's child order id, yet afterDoSubmit stamps it
        // on every order of the request, which lets updatePurInvoiceAndEcOrder group them and
        // query the result once.
        String markId = generateMarkId(ecChildOrderId);
        ecInvSubmitParam.setMarkId(markId);
        ecInvSubmitParam.setInvoiceType(invType);
        ecInvSubmitParam.setBizInvoiceContent("1");
        // Organization fields are trimmed before sending; receiver name, phone, address and remark
        // are read from the form model instead of the row.
        ecInvSubmitParam.setTitle(reportDyo.getString("invoiceorg.ffirmname.zh_CN").trim());
        ecInvSubmitParam.setTitleId(reportDyo.getString("invoiceorg.id"));
        ecInvSubmitParam.setEnterpriseTaxpayer(reportDyo.getString("invoiceorg.ftaxregnum").trim());
        ecInvSubmitParam.setBillToer((String) model.getValue("revname"));
        ecInvSubmitParam.setBillToContact((String) model.getValue("revphone"));
        ecInvSubmitParam.setBillToAddress((String) model.getValue("revaddressdetail"));
        ecInvSubmitParam.setEnterpriseRegAddress(reportDyo.getString("invoiceorg.faddress").trim());
        ecInvSubmitParam.setEnterpriseRegPhone(reportDyo.getString("invoiceorg.phone").trim());
        ecInvSubmitParam.setEnterpriseBankName(reportDyo.getString("invoiceorg.depositbank").trim());
        ecInvSubmitParam.setEnterpriseBankAccount(reportDyo.getString("invoiceorg.bankaccount").trim());
        ecInvSubmitParam.setRemark((String) model.getValue("remark"));
        return ecInvSubmitParam;
    }

    /**
     * 根据选中的数据，自动创建采购发票。
     * 该方法最好不要重写。
     */
    @Override
    public List<DynamicObject> pushPurInvoice(IDataModel model, DynamicObjectCollection reportDyoCol, String ruleId) {
        // A set removes duplicate child order ids before the purchase order lookup.
        Set<String> childOrderIdSet = new HashSet<>();
        for (DynamicObject reportDyo : reportDyoCol) {
            String ecChildOrderId = reportDyo.getString(ECCHILDORDERID);
            childOrderIdSet.add(ecChildOrderId);
        }
        // 电商订单携带过来的平台
        String platform = model.getValue("currentplatform").toString();
        // 准备采购订单实体
        DynamicObjectCollection purOrderColl = preparePushBillData(platform, childOrderIdSet);
        if (!purOrderColl.isEmpty()) {
            // 生成采购发票
            PushArgs pushArgs = new PushArgs();
            pushArgs.setRuleId(ruleId);
            pushArgs.setSourceEntityNumber("pur_order");
            pushArgs.setTargetEntityNumber("pur_invoice");
            // The conversion report is requested so that a failed push can log its reasons below.
            pushArgs.setBuildConvReport(true);
            List<ListSelectedRow> selectedRowList = new ArrayList<>();
            for (DynamicObject billData : purOrderColl) {
                // Each selected row targets one material entry of a purchase order, so one order
                // can appear several times with different entry ids.
                ListSelectedRow row = new ListSelectedRow(billData.getLong("id"));
                row.setEntryEntityKey("materialentry");
                row.setEntryPrimaryKeyValue(billData.getLong("entryentity"));
                selectedRowList.add(row);
            }
            pushArgs.setSelectedRows(selectedRowList);
            ConvertOperationResult result = null;
            try {
                result = ConvertServiceHelper.push(pushArgs);
            } catch (Exception e) {
                // Any push exception is rethrown as a KDException with the original message as its
                // argument.
                throw new KDException(new ErrorCode("push error", ResManager.loadKDString("下推发生了错误，请再次执行"
                        , "GenericEcInvoiceService_10", "scm-pur-common")), new Object[]{e.getMessage()});
            }
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("pur_invoice");
            if (result.isSuccess()) {// 下推成功后，调用保存操作
                // Target bills are materialised with referenced data loaded so that later handlers
                // can read and set reference fields before saving.
                List<DynamicObject> targetDatas = result.loadTargetDataObjects((ids, dateType) -> BusinessDataServiceHelper.loadRefence(ids, dateType), mainType);
                handleAfterPushBill(targetDatas, model, reportDyoCol);
                // Header totals are recalculated after handleAfterPushBill because handleEntry
                // rewrites the entry amounts by subtracting returns.
                updateSumtaxamount(targetDatas);
                // The same option variables are reused by the delete call below if the bill number
                // turns out empty.
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                option.setVariableValue("WF", String.valueOf(false));

                OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pur_invoice", targetDatas.toArray(new DynamicObject[]{}), option);
                if (!saveResult.isSuccess()) {
                    log.info("@@@kd.scm.pur.formplugin.util.PurEcInvoiceHelper.autoCreatePurInvoice:保存异常，异常原因：" + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
                    throw new KDBizException(new ErrorCode("operation error",
                            ResManager.loadKDString("生成开票记录异常，请联系管理员", "GenericEcInvoiceService_11", "scm-pur-common")),
                            new Object[]{saveResult.getMessage()});
                }
                // Bills are re-read by the saved primary keys so that the billno assigned during
                // save is visible.
                List<DynamicObject> invoiceDynamicObjectList = Arrays.asList(
                        BusinessDataServiceHelper.load(saveResult.getSuccessPkIds().toArray(), targetDatas.get(0).getDynamicObjectType()));
                // Only the first saved bill's billno is checked; when it is empty every target
                // bill is deleted and a business exception is raised.
                DynamicObject invoiceObj = invoiceDynamicObjectList.get(0);
                String billno = invoiceObj.getString("billno");
                if (StringUtils.isEmpty(billno)) {
                    OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pur_invoice", targetDatas.toArray(new DynamicObject[]{}), option);
                    log.info("@@@kd.scm.pur.formplugin.util.PurEcInvoiceHelper.autoCreatePurInvoice:删除异常，异常原因：" + ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
                    throw new KDBizException(new ErrorCode("operation error",
                            ResManager.loadKDString("编码规则被禁用生成发票签收单失败，请联系管理员", "GenericEcInvoiceService_22", "scm-pur-common")),
                            new Object[]{saveResult.getMessage()});
                }
                return invoiceDynamicObjectList;
            } else {
                // A failed push is only logged; the method then falls through and returns an empty
                // list.
                log.info("@@@kd.scm.pur.formplugin.util.PurEcInvoiceHelper.autoCreatePurInvoice:单据下推失败：" + result.getMessage() + result.getReports());
            }
        }
        // An empty list tells callers that no purchase order matched or the push failed, so no
        // bill exists for any row.
        return new ArrayList<>();
    }

    /**
     * ierp采购发票表头合计含税金额/合计不含税金额/合计税额赋值
     *
     * @param targetDatas
     */
    private void updateSumtaxamount(List<DynamicObject> targetDatas) {
        // Header totals are plain sums over entryentity1, e.g. two entries with actchecktaxamount
        // 113 and 226 give sumtaxamount 339.
        for (DynamicObject targetData : targetDatas) {
            DynamicObjectCollection entryentityCol = targetData.getDynamicObjectCollection("entryentity1");
            //合计含税金额，合计不含税合计金额，合计税额
            BigDecimal actchecktaxamountTotal = BigDecimal.ZERO, sumamount = BigDecimal.ZERO, sumtax = BigDecimal.ZERO;
            for (DynamicObject entry : entryentityCol) {
                BigDecimal actchecktaxamount = entry.getBigDecimal("actchecktaxamount");
                BigDecimal amount1 = entry.getBigDecimal("amount1");
                BigDecimal tax1 = entry.getBigDecimal("tax1");
                actchecktaxamountTotal = actchecktaxamountTotal.add(actchecktaxamount);
                sumamount = sumamount.add(amount1);
                sumtax = sumtax.add(tax1);
            }
            targetData.set("sumtaxamount", actchecktaxamountTotal);
            targetData.set("sumamount", sumamount);
            targetData.set("sumtax", sumtax);
        }
    }

    /**
     * 下推得到目标单据后、保存前，对采购发票进行处理。
     * 该方法通常需要被子类重写
     */
    public void handleAfterPushBill(List<DynamicObject> targetDatas, IDataModel model, DynamicObjectCollection reportDyoCol) {
        // The invoice type comes from the first report row; its bd_invoicetype id stays 0 when the
        // type is blank or no record has that number.
        DynamicObject reportDyo = reportDyoCol.get(0);
        String invType = reportDyo.getString("invtype");
        Long invtypeid = 0L;
        if (StringUtils.isNotBlank(invType)) {
            DynamicObject invoiceTypeObj = QueryServiceHelper.queryOne("bd_invoicetype", "id,number",
                    new QFilter[]{new QFilter("number", QCP.equals, invType)});
            if (null != invoiceTypeObj) {
                invtypeid = invoiceTypeObj.getLong("id");
            }
        }
        Object revaddress = model.getValue("revaddress");
        String platform = model.getValue("currentplatform").toString();
        // The receiver address value is parsed as a Long and converted to the platform's address
        // long number.
        String ecAddressNum = AddressUtil.getLongNumber(Long.parseLong(String.valueOf(revaddress)), platform);
        for (DynamicObject targetData : targetDatas) {
            targetData.set("revname", model.getValue("revname"));
            targetData.set("revphone", model.getValue("revphone"));
            // Stored as three parts joined by "&", e.g. whole address "East District", address id
            // 123 and long number "1.2.3" give "East District&123&1.2.3".
            targetData.set("revaddress", model.getValue("wholeaddress") + "&" + model.getValue("revaddress") + "&" + ecAddressNum);
            targetData.set("invtype", invType);
            targetData.set("invtypeid_id", invtypeid);
            targetData.set("invdetail", "2");// 电子发票
            // The requester is the user of the current request context, not a value from the form.
            targetData.set("reqperson", RequestContext.get().getUserId());
            targetData.set("remark", model.getValue("remark"));
        }
        // Entry fixing runs last, after the header values are set on every bill.
        handleEntry(targetDatas);// 处理分录
    }

    /**
     * 处理分录
     * 该方法可被子类重写
     */
    protected void handleEntry(List<DynamicObject> targetDatas) {
        // Three lookups keyed by purchase order entry id: the receipt or instock row, the bill
        // entry to fix, and the e-commerce order primary key.
        Map<String, DynamicObject> poentryIdInBillMap = new HashMap<>(256); // poentryid-->收料单或入库单dyn
        Map<String, DynamicObject> poentryIdInvoiceEntryMap = new HashMap<>(256); // poentryid-->发票签收单dyn entry
        Map<String, String> poEntryIdEcOrderPk = new HashMap<>(256);
        Set<String> poEntryIds = new HashSet<>();
        // Only entries with a non-empty poentryid1 are processed; if two entries share the same
        // id, the later one replaces the earlier in the map and only it is updated.
        for (DynamicObject targetData : targetDatas) {
            DynamicObjectCollection entryentityCol = targetData.getDynamicObjectCollection("entryentity1");
            for (DynamicObject entry : entryentityCol) {
                String poEntryId = entry.getString("poentryid1");
                if (StringUtils.isNotEmpty(poEntryId)) {
                    poentryIdInvoiceEntryMap.put(poEntryId, entry);
                    poEntryIds.add(poEntryId);
                }
            }
        }
        //获取对应的收料单汇总信息和退料单汇总信息
        Map<String, Map<String, BigDecimal>> poEntryIdRetMap = (Map<String, Map<String, BigDecimal>>) DispatchServiceHelper.invokeBizService("scm", "pur", "IPurOrderService", "collectDataForReceiptAndReturn", new Object[]{poEntryIds});
        //收料单
        DynamicObjectCollection receiptCol = QueryServiceHelper.query("pur_receipt", "id,billno,billdate,materialentry.id,materialentry.poentryid,remark entityname", new QFilter[]{new QFilter("materialentry.poentryid", QCP.in, poentryIdInvoiceEntryMap.keySet()).and("isreturn", QCP.in, Boolean.FALSE)});
        for (DynamicObject receipt : receiptCol) {
            // The entity name is recorded so the bill entry can store its source bill type.
            receipt.set("entityname", "pur_receipt");
            poentryIdInBillMap.put(receipt.getString("materialentry.poentryid"), receipt);
        }
        // 采购入库单
        DynamicObjectCollection instockCol = QueryServiceHelper.query("pur_instock", "id,billno,billdate,materialentry.id,materialentry.poentryid,remark entityname", new QFilter[]{new QFilter("materialentry.poentryid", QCP.in, poentryIdInvoiceEntryMap.keySet())});
        for (DynamicObject instock : instockCol) {
            instock.set("entityname", "pur_instock");
            poentryIdInBillMap.put(instock.getString("materialentry.poentryid"), instock);
        }

        // Maps each mall order entry id (the purchase order entry's srcentryid) back to the
        // purchase order entry id, skipping rows where either id is empty.
        Map<Long, String> moEntryIdPoEntryIdMap = new HashMap<>();
        DynamicObjectCollection purOrderCol = QueryServiceHelper.query("pur_order", "materialentry.poentryid,materialentry.srcentryid", new QFilter[]{new QFilter("materialentry.poentryid", QCP.in, poentryIdInvoiceEntryMap.keySet())});
        for (DynamicObject purOrder : purOrderCol) {
            String poEntryId = purOrder.getString("materialentry.poentryid");
            String moEntryId = purOrder.getString("materialentry.srcentryid");
            if (StringUtils.isNotEmpty(poEntryId) && StringUtils.isNotEmpty(moEntryId)) {
                moEntryIdPoEntryIdMap.put(Long.valueOf(moEntryId), poEntryId);
            }
        }
        // Each mall order entry's order value is the e-commerce order primary key, recorded
        // against the matching purchase order entry id.
        DynamicObjectCollection malOrderCol = QueryServiceHelper.query("mal_order", "entryentity.id,entryentity.order", new QFilter[]{new QFilter("entryentity.id", QCP.in, moEntryIdPoEntryIdMap.keySet())});
        for (DynamicObject malOrder : malOrderCol) {
            String ecOrderPk = malOrder.getString("entryentity.order");
            if (StringUtils.isNotEmpty(ecOrderPk)) {
                poEntryIdEcOrderPk.put(moEntryIdPoEntryIdMap.get(malOrder.getLong("entryentity.id")), ecOrderPk);
            }
        }

        poentryIdInvoiceEntryMap.forEach((poentryId, entry) -> {
            DynamicObject inbillDyn = poentryIdInBillMap.get(poentryId);
            // Source bill number, date, ids and type are filled only when a receipt or instock row
            // was found; otherwise the pushed values stay.
            if (inbillDyn != null) {
                entry.set("inbillno1", inbillDyn.getString("billno"));
                entry.set("inbilldate1", inbillDyn.getDate("billdate"));
                entry.set("srcbillid1", inbillDyn.getString("id"));
                entry.set("srcentryid1", inbillDyn.getString("materialentry.id"));
                entry.set("srcbilltype1", inbillDyn.getString("entityname"));
            }
            String ecOrderPk = poEntryIdEcOrderPk.get(poentryId);
            // A value of "0" is treated the same as absent, so no e-commerce order link is
            // written.
            if (StringUtils.isNotEmpty(ecOrderPk) && !"0".equals(ecOrderPk)) {
                entry.set("ecorder", ecOrderPk);
                entry.set("entryjdorder_id", ecOrderPk);
            }
            Map<String, BigDecimal> itemMap = poEntryIdRetMap.get(poentryId);
            BigDecimal amount1 = BigDecimal.ZERO, qty1 = BigDecimal.ZERO, tax1 = BigDecimal.ZERO, taxamount1 = BigDecimal.ZERO;
            String srcbilltype = entry.getString("srcbilltype1");
            // Any source type other than pur_receipt, including one left by the push, uses the
            // instock return sums.
            if (srcbilltype.equals("pur_receipt")) {
                // Net value is pushed value minus returned value, e.g. amount1 100 minus
                // sumrecretamount 30 gives 70.
                amount1 = entry.getBigDecimal("amount1").subtract(itemMap.get("sumrecretamount"));
                qty1 = entry.getBigDecimal("qty1").subtract(itemMap.get("sumrecretqty"));
                tax1 = entry.getBigDecimal("tax1").subtract(itemMap.get("sumrecrettax"));
                taxamount1 = entry.getBigDecimal("taxamount1").subtract(itemMap.get("sumrecrettaxamount"));
            }else {
                amount1 = entry.getBigDecimal("amount1").subtract(itemMap.get("suminstockretamount"));
                qty1 = entry.getBigDecimal("qty1").subtract(itemMap.get("suminstockretqty"));
                tax1 = entry.getBigDecimal("tax1").subtract(itemMap.get("suminstockrettax"));
                taxamount1 = entry.getBigDecimal("taxamount1").subtract(itemMap.get("suminstockrettaxamount"));
            }
            entry.set("qty1", qty1);//分录数量
            // A net quantity of zero forces amount and tax to zero, but taxamount1 still receives
            // the computed net value.
            if (qty1.compareTo(BigDecimal.ZERO) == 0) {
                entry.set("amount1", BigDecimal.ZERO);//分录金额
                entry.set("tax1", BigDecimal.ZERO);//分录税额
            } else {
                entry.set("amount1", amount1);//分录金额
                entry.set("tax1", tax1);//分录税额
            }
            entry.set("taxamount1", taxamount1);//分录价税合计
            // actchecktaxamount mirrors the net taxamount1, and updateSumtaxamount later totals it
            // into sumtaxamount.
            entry.set("actchecktaxamount", taxamount1);
        });
    }

    /**
     * 获取开票总金额
     *
     * @param reportDyoCol
     * @return
     */
    public BigDecimal getInvoiceAmount(DynamicObjectCollection reportDyoCol) {

        // Sums invoiceamount over the rows, e.g. 50 and 70.5 give 120.5; an empty collection gives
        // zero.
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        for (DynamicObject dyo : reportDyoCol) {
            // 开票总金额
            invoiceAmount = invoiceAmount.add(dyo.getBigDecimal("invoiceamount"));
        }

        return invoiceAmount;
    }

    /**
     * 电商送货开票，自动创建采购发票时，需要的电商订单信息
     */
    public DynamicObjectCollection preparePushBillData(String platform, Set<String> childOrderIdSet) {

        // 根据订单编号，查询电商订单信息
        // 根据电商订单ID，查询物料明细
        if (MalOrderUtil.getDefaultMalVersion()) {
            // In the default mall version the lookup goes child order id, e-commerce order id,
            // mall order entry, then purchase order entries whose srcentryid points at those mall
            // entries.
            List<Long> orderIdList = queryEcOrderPks(childOrderIdSet);
            QFilter filter1 = new QFilter("entryentity.order", QCP.in, orderIdList);
            DynamicObjectCollection entityCollection = QueryServiceHelper.query(
                    "mal_order",
                    "entryentity.id entryentity",
                    new QFilter[]{filter1});
            // No mall entry means nothing to push, so an empty collection is returned and
            // pushPurInvoice skips the conversion.
            if (entityCollection.isEmpty()) {
                return new DynamicObjectCollection();
            }
            QFilter filter2 = new QFilter("materialentry.srcentryid", QCP.in,
                    entityCollection.stream().map(item -> item.getString("entryentity"))
                            .collect(Collectors.toList()));
            return QueryServiceHelper.query("pur_order", "id,materialentry.id entryentity", new QFilter[]{filter2});
        }

        // Otherwise purchase order entries are matched directly by the e-commerce order number on
        // the material entry.
        QFilter filter = new QFilter("materialentry.jdorder.number", QCP.in, childOrderIdSet);
        return QueryServiceHelper.query("pur_order", "id,materialentry.id entryentity", new QFilter[]{filter});
    }


    /**
     * Returns the primary keys of the e-commerce orders found by child order id, in query order.
     */
    public List<Long> queryEcOrderPks(Set<String> childOrderIdSet) {
        DynamicObjectCollection dyns = queryEcOrders(childOrderIdSet);
        List<Long> res = new ArrayList<>();
        dyns.forEach(dyn -> {
            res.add(dyn.getLong("id"));
        });
        return res;
    }

    /**
     * Matches on orderid; the entity key comes from getEcOrderEntityKey, so this throws unless a
     * subclass overrides it.
     */
    public DynamicObjectCollection queryEcOrders(Set<String> ecChildOrderIdSet) {
        return QueryServiceHelper.query(getEcOrderEntityKey(), "id,porderid,entryentity.goods.number", new QFilter[]{new QFilter("orderid", QCP.in,
                ecChildOrderIdSet)});
    }

    /**
     * Subclasses must override; every query or load of e-commerce orders in this class calls this
     * first.
     */
    public String getEcOrderEntityKey() {
        throw new KDEcInvoiceException("please provide ecOrderEntityKey.");
    }

    /**
     * 开票合并
     * 该方法最好不要重写。
     */
    @Override
    public List<EcInvSubmitResult> invoiceMergeSubmit(IDataModel model, IFormView view) {
        // 开票合并前的校验相关
        boolean canSubmit = beforeInvoiceMergeSubmitCheck(model, view);
        // A failed check returns an empty list without pushing any bill.
        if (!canSubmit) {
            return new ArrayList<>();
        }
        List<EcInvSubmitResult> ecInvSubmitResults = new ArrayList<>(16);
        // Bills are pushed and grouped before the loop, so every bill exists even if its invoice
        // request later fails; those are deleted afterwards.
        Map<DynamicObject, DynamicObjectCollection> reportDyoColMap = beforeMergeSubmit(model, view);
        // 根据发票签收单分组进行开票
        List<DynamicObject> successInvoiceDyos = new ArrayList<>(16);
        Set<Long> failInvoicePks = new HashSet<>(16);
        // One invoice request is sent per generated bill, and an exception is caught per bill so
        // the other bills are still processed.
        for (Map.Entry<DynamicObject, DynamicObjectCollection> entry : reportDyoColMap.entrySet()) {
            // Created up front so the catch branch has an object to mark as failed when
            // invoiceSubmit throws before returning.
            EcInvSubmitResult ecInvSubmitResult = new EcInvSubmitResult();
            DynamicObjectCollection reportDyos = entry.getValue();
            DynamicObject invoiceDyo = entry.getKey();
            try {
                ecInvSubmitResult = invoiceSubmit(model, reportDyos);
                if (ecInvSubmitResult.isSuccess()) {
                    successInvoiceDyos.add(invoiceDyo);
                } else {
                    failInvoicePks.add(invoiceDyo.getLong("id"));
                }
            } catch (Exception e) {
                failInvoicePks.add(invoiceDyo.getLong("id"));
                ecInvSubmitResult.setSuccess(false);
                ecInvSubmitResult.getErrorInfo().add(e.getMessage());
                log.warn(ExceptionUtil.getStackTrace(e));
            }
            ecInvSubmitResults.add(ecInvSubmitResult);
        }
        // After the loop the success hook runs, failed bills are deleted, and the list is
        // refreshed to show the new states.
        afterMergeSubmit(successInvoiceDyos, ecInvSubmitResults);
        deleteFailPurInvoice(failInvoicePks);
        view.invokeOperation("refresh");
        return ecInvSubmitResults;
    }

    /**
     * 开票合并前的校验相关
     *
     * @param model
     * @param view
     * @return
     */
    public boolean beforeInvoiceMergeSubmitCheck(IDataModel model, IFormView view) {
        // 合并开票的子单数量不能超过500.
        int[] selectIndexs = getSelectIndex(view);
        // More than 500 selected rows are refused; exactly 500 is accepted.
        if (selectIndexs != null && selectIndexs.length > 500) {
            view.showTipNotification(ResManager.loadKDString("合并开票的子订单数不能超过500，请重新选择。", "GenericEcInvoiceService_12", "scm-pur-common"));
            return false;
        }
        return commonCheck(model, view);
    }

    /**
     * 开票合并后处理，保存电商发票等。
     * 该方法通常需要被子类重写。
     *
     * @param successInvoiceDyos
     * @param ecInvSubmitResults
     */
    protected void afterMergeSubmit(List<DynamicObject> successInvoiceDyos, List<EcInvSubmitResult> ecInvSubmitResults) {

    }

    /**
     * 开票合并前的处理。
     * 该方法通常需要被子类重写，一般是把发票签收单映射成报表列表中的行。
     *
     * @param model
     * @param view
     * @return
     */
    protected Map<DynamicObject, DynamicObjectCollection> beforeMergeSubmit(IDataModel model, IFormView view) {
        // Order matters: the push must happen before the refresh so the refreshed rows carry the
        // new bill numbers used for grouping.
        DynamicObjectCollection reportDyoCol = getSelectedDyObject(view);
        List<DynamicObject> targetDatas = pushPurInvoice(model, reportDyoCol, selectRuleId(MERGE));
        reportDyoCol = refreshReportDyoCol(reportDyoCol, view);
        return splitReportDyoCol(targetDatas, reportDyoCol);
    }

    /**
     * 根据最新的开票状态重新刷新列表
     *
     * @param reportDyoCol
     * @param view
     * @return
     */
    protected DynamicObjectCollection refreshReportDyoCol(DynamicObjectCollection reportDyoCol, IFormView view) {
        // The list is refreshed first, then rows are read with 1-based indexes; a refreshed row is
        // kept once for each selected row with the same child order id.
        view.invokeOperation("refresh");
        ReportList list = (ReportList) view.getControl(REPORTLIST);
        IReportListModel reportModel = list.getReportModel();
        int rowCount = reportModel.getRowCount();
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (int i = 1; i <= rowCount; i++) {
            DynamicObject refreshReportDyo = reportModel.getRowData(i);
            for (DynamicObject reportDyo : reportDyoCol) {
                if (StringUtils.equals(reportDyo.getString(ECCHILDORDERID), refreshReportDyo.getString(ECCHILDORDERID))) {
                    result.add(refreshReportDyo);
                }
            }
        }
        return result;
    }

    /**
     * 根据发票签收单将待处理的行分组
     *
     * @param invoiceDyos
     * @param reportDyoCol
     * @return key是发票签收单, value是待处理的行
     */
    protected Map<DynamicObject, DynamicObjectCollection> splitReportDyoCol(List<DynamicObject> invoiceDyos, DynamicObjectCollection reportDyoCol) {
        // Rows are grouped under the bill whose billno equals their invoiceno; bills with no
        // matching row do not appear in the map.
        Map<DynamicObject, DynamicObjectCollection> result = new HashMap<>();
        for (DynamicObject invoiceDyo : invoiceDyos) {
            for (DynamicObject reportDyo : reportDyoCol) {
                if (StringUtils.equals(invoiceDyo.getString("billno"), reportDyo.getString("invoiceno"))) {
                    DynamicObjectCollection reportCol = result.get(invoiceDyo);
                    if (reportCol == null) {
                        reportCol = new DynamicObjectCollection();
                        result.put(invoiceDyo, reportCol);
                    }
                    reportCol.add(reportDyo);
                }
            }
        }
        return result;
    }

    /**
     * Splits a dotted address number into parts, e.g. "1.2.3" gives ["1", "2", "3"]; empty input
     * gives null.
     */
    protected String[] getEcAddress(String ecAddressNum) {
        String[] ecAddress = null;
        if (StringUtils.isNotEmpty(ecAddressNum)) {
            ecAddress = ecAddressNum.split("\\.");
        }
        return ecAddress;
    }

    /**
     * Joins child order ids with commas and no trailing comma, e.g. rows A, B, C give "A,B,C".
     */
    protected String getEcChildOrderIdStr(DynamicObjectCollection reportDyoCol) {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (DynamicObject dyo : reportDyoCol) {
            sb.append(dyo.getString(ECCHILDORDERID));
            index++;
            if (index < reportDyoCol.size()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * 生成markid。
     * 生成规则：时间+2位随机数+"-"+电商子单ID。取前30位。
     *
     * @param ecOrderId
     * @return
     */
    public String generateMarkId(String ecOrderId) {
        // Layout is a 14-character timestamp, two random digits, "-", then the order id; 17
        // characters are fixed, so at most 13 characters of the order id survive the 30-character
        // cut.
        Calendar calendar = Calendar.getInstance();
        StringBuilder markId = new StringBuilder();
        String d = new SimpleDateFormat("yyyyMMddHHmmss").format(calendar.getTime());
        SecureRandom random = new SecureRandom();
        markId.append(d).append(random.nextInt(10)).append(random.nextInt(10)).append('-').append(ecOrderId);
        return markId.length() > 30 ? markId.substring(0, 30) : markId.toString();
    }

    public int[] getSelectIndex(IFormView view) {
        // Returns the selected row indexes held by the report list's entry state.
        ReportList list = (ReportList) view.getControl(REPORTLIST);
        return list.getEntryState().getSelectedRows();
    }

    public String getInvoiceOrgCode() {
        return "";
    }

    /**
     * 通过ierp发票类型获取对应的电商发票类型
     *
     * @return 电商发票类型编码，未找到映射时返回空字符串
     */
    public static String ierpMapEcInvType(String ierpInvType, String emalType) {
        // Both the platform and the ERP invoice type number must match one pbd_invoicetype record.
        QFilter emalTypeFilter = new QFilter("emaltype", "=", emalType);
        QFilter bdinvoicetypeNoFilter = new QFilter("bdinvoicetype.number", "=", ierpInvType);
        DynamicObject invTypeDyn = QueryServiceHelper.queryOne("pbd_invoicetype",
                "emalinvoicenumber", new QFilter[]{emalTypeFilter, bdinvoicetypeNoFilter});
        if (invTypeDyn == null) {
            return "";
        }
        return invTypeDyn.getString("emalinvoicenumber");
    }

    /**
     * @param reportDyoCol 报表行
     * @return 发票签收单税额汇总
     */
    protected BigDecimal getTax(DynamicObjectCollection reportDyoCol) {
        // Sums the tax column over the rows; an empty collection gives zero.
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject dyo : reportDyoCol) {
            tax = tax.add(dyo.getBigDecimal("tax"));
        }
        return tax;
    }

    /**
     * @param reportDyoCol 报表行
     * @return 发票签收单金额汇总
     */
    protected BigDecimal getAmount(DynamicObjectCollection reportDyoCol) {
        // Sums the amount column over the rows; an empty collection gives zero.
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject dyo : reportDyoCol) {
            amount = amount.add(dyo.getBigDecimal("amount"));
        }
        return amount;
    }

    /**
     * 修复数据。
     *
     * @param view
     */
    @Override
    public void repaireData(IFormView view) {
    }

    /**
     * 查阅发票
     *
     * @param view
     */
    @Override
    public void viewInvoice(IFormView view) {
        // Exactly one selected row is required; several rows and no rows get different messages.
        ReportList list = (ReportList) view.getControl(REPORTLIST);
        int[] selectIndex = list.getEntryState().getSelectedRows();
        if (null != selectIndex && 1 == selectIndex.length) {
            DynamicObjectCollection dyoCol = getSelectedDyObject(view);
            if (CollectionUtils.isEmpty(dyoCol)) {
                view.showTipNotification(ResManager.loadKDString("请选择数据进行操作。", "GenericEcInvoiceService_16", "scm-pur-common"));
                return;
            }
            // The invoice link is read from the e-commerce order found by the row's child order
            // id; a blank value or the literal text "null" counts as no link.
            String ecOrderId = dyoCol.get(0).getString(ECCHILDORDERID);
            DynamicObject dynamicObject = this.queryEcOrder(ecOrderId);
            if (null != dynamicObject) {
                String invaddress = dynamicObject.getString("invaddress");
                if (StringUtils.isNotBlank(invaddress) && !invaddress.equals("null")) {
                    view.openUrl(invaddress);
                } else {
                    view.showTipNotification(ResManager.loadKDString("暂无电子发票可供预览", "GenericEcInvoiceService_13", "scm-pur-common"));
                }
            } else {
                view.showTipNotification(ResManager.loadKDString("暂无电子发票可供预览", "GenericEcInvoiceService_13", "scm-pur-common"));
            }
        } else if (null != selectIndex && selectIndex.length > 1) {
            view.showTipNotification(ResManager.loadKDString("有且只能选择一条记录进行查阅发票。", "GenericEcInvoiceService_14", "scm-pur-common"));
        } else {
            view.showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "GenericEcInvoiceService_9", "scm-pur-common"));
        }

    }

    /**
     * No selection raises a KDBizException; selected indexes whose row data is null are skipped.
     */
    public DynamicObjectCollection getSelectedDyObject(IFormView view) {
        ReportList list = (ReportList) view.getControl(REPORTLIST);
        IReportListModel reportModel = list.getReportModel();
        int[] selectedIndexs = list.getEntryState().getSelectedRows();
        DynamicObjectCollection selectedRowsDyObject = new DynamicObjectCollection();
        if (selectedIndexs.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择数据进行操作。", "GenericEcInvoiceService_15", "scm-pur-common"));
        }
        for (int i = 0; i < selectedIndexs.length; i++) {
            DynamicObject entryObject = reportModel.getRowData(selectedIndexs[i]);
            if (entryObject != null) {
                selectedRowsDyObject.add(entryObject);
            }
        }
        return selectedRowsDyObject;

    }

    /**
     * 电商单据标准单据的提交、审核后续处理。
     * 该方法通常需要被子类重写。
     *
     * @param ecInvSubmitResults
     * @param successInvoiceDyos
     */
    protected void updatePurInvoice(List<EcInvSubmitResult> ecInvSubmitResults, List<DynamicObject> successInvoiceDyos) {

    }

    protected void updateEcOrderInvoiceInfo(List<EcInvSubmitResult> ecInvSubmitResults) {

    }

    /**
     * 电商单据标准单据的提交、审核后续处理。
     * 该方法通常需要被子类重写。
     *
     * @param successInvoiceDyos
     * @param ecInvSubmitResults
     */
    protected void afterBatchSplitSubmit(List<DynamicObject> successInvoiceDyos, List<EcInvSubmitResult> ecInvSubmitResults) {
        // E-commerce order info is updated before the purchase invoices; both are empty hooks in
        // this class.
        updateEcOrderInvoiceInfo(ecInvSubmitResults);
        updatePurInvoice(ecInvSubmitResults, successInvoiceDyos);
    }

    /**
     * 选择哪个单据下推。
     * 该方法一般需要被子类重写。
     *
     * @param merge 0拆分，1合并
     */
    protected String selectRuleId(int merge) {
        // Any value other than SPLIT returns the merge rule id.
        if (SPLIT == merge) {
            return SPLIT_RULEID;
        }
        return MERGE_RULEID;
    }

    /**
     * 电商批量开票申请
     * 该方法最好不要重写。
     */
    @Override
    public List<EcInvSubmitResult> invoiceBatchSplitSubmit(IDataModel model, IFormView view) {

        // A failed check returns an empty list without pushing any bill.
        boolean canSubmit = beforeBatchSplitSubmitCheck(view, model);
        if (!canSubmit) {
            return new ArrayList<>();
        }
        DynamicObjectCollection reportDyoCol = getSelectedDyObject(view);
        List<EcInvSubmitResult> ecInvSubmitResults = new ArrayList<>();

        DynamicObjectCollection splitReportDyoCol = new DynamicObjectCollection();
        List<DynamicObject> successInvoiceDyos = new ArrayList<>(reportDyoCol.size());
        Set<Long> failInvoicePks = new HashSet<>(16);

        // All selected rows are pushed at once with the split rule, then each bill is looked up by
        // child order id.
        List<DynamicObject> targetDatas = pushPurInvoice(model, reportDyoCol, selectRuleId(SPLIT));
        Map<String, DynamicObject> childOrderIdPurInvoiceMap = getChildOrderIdPurInvoiceMap(targetDatas);
        for (DynamicObject reportDyo : reportDyoCol) {
            splitReportDyoCol.add(reportDyo);   // 每个电商子订单单独进行开票申请
            // When the push produced no bill, no request is sent for any row and the returned list
            // stays empty.
            if (!targetDatas.isEmpty()) {
                EcInvSubmitResult ecInvSubmitResult = new EcInvSubmitResult();
                DynamicObject targetData = childOrderIdPurInvoiceMap.get(reportDyo.getString(ECCHILDORDERID));
                try {
                    ecInvSubmitResult = invoiceSubmit(model, splitReportDyoCol);
                    // A row without its own bill is still submitted; its result is recorded but
                    // not linked to any bill, so it is neither deleted nor counted as a success.
                    if (targetData == null) {
                        ecInvSubmitResults.add(ecInvSubmitResult);
                        splitReportDyoCol.clear();
                        continue;
                    }
                    if (ecInvSubmitResult.isSuccess()) {
                        ecInvSubmitResult.setPurInvoiceId(targetData.getLong("id"));//将开票成功的来源发票签收单对应的id存起来
                        successInvoiceDyos.add(targetData);
                    } else {
                        failInvoicePks.add(targetData.getLong("id"));
                    }
                } catch (Exception e) {
                    // A thrown exception marks the row's bill for deletion and records the message
                    // on the result.
                    if (targetData != null) {
                        failInvoicePks.add(targetData.getLong("id"));
                    }
                    ecInvSubmitResult.setSuccess(false);
                    ecInvSubmitResult.getErrorInfo().add(e.getMessage());
                    log.warn(ExceptionUtil.getStackTrace(e));
                }
                ecInvSubmitResults.add(ecInvSubmitResult);
            }
            // Cleared so the next iteration submits exactly one row.
            splitReportDyoCol.clear();
        }
        afterBatchSplitSubmit(successInvoiceDyos, ecInvSubmitResults);
        deleteFailPurInvoice(failInvoicePks);
        view.invokeOperation("refresh");
        return ecInvSubmitResults;
    }

    /**
     * Maps child order id to its split bill; each split bill has one entry, so only the first
     * entry is read.
     */
    private Map<String, DynamicObject> getChildOrderIdPurInvoiceMap(List<DynamicObject> targetDatas) {
        Map<String, DynamicObject> resMap = new HashMap<>(targetDatas.size() * 2);
        Set<Long> ecOrderSet = new HashSet<>(targetDatas.size() * 2);
        for (DynamicObject targetData : targetDatas) {
            DynamicObjectCollection entryCol = targetData.getDynamicObjectCollection("entryentity1");
            // 一张分拆后的单据，肯定只有一行。
            String ecOrder = entryCol.get(0).getString("ecorder");
            // A non-zero e-commerce order key is resolved to its orderid in a second query;
            // otherwise the entry's e-commerce order number is used directly as the key.
            if (StringUtils.isNotEmpty(ecOrder) && !"0".equals(ecOrder)) {
                ecOrderSet.add(Long.valueOf(ecOrder));
            } else {
                resMap.put(entryCol.get(0).getString("entryjdorder.number"), targetData);
            }
        }
        DynamicObjectCollection ecOrderDynCol = queryEcOrderByPks(ecOrderSet);
        for (DynamicObject ecOrderDyn : ecOrderDynCol) {
            for (DynamicObject targetData : targetDatas) {
                DynamicObjectCollection entryCol = targetData.getDynamicObjectCollection("entryentity1");
                // 一张分拆后的单据，肯定只有一行。
                if (entryCol.get(0).getString("ecorder").equals(ecOrderDyn.getString("id"))) {
                    resMap.put(ecOrderDyn.getString("orderid"), targetData);
                }
            }
        }
        return resMap;
    }

    /**
     * Returns an empty collection for null or empty input without calling getEcOrderEntityKey.
     */
    protected DynamicObjectCollection queryEcOrderByPks(Set<Long> ecOrderPkSet) {
        if (ecOrderPkSet == null || ecOrderPkSet.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter idFilter = new QFilter("id", "in", ecOrderPkSet);
        // Selects the id plus the field list DynamicObjectUtil builds for the entity.
        return QueryServiceHelper.query(getEcOrderEntityKey(),
                "id," + DynamicObjectUtil.getSelectfields(getEcOrderEntityKey(), false), new QFilter[]{idFilter});
    }

    /**
     * 前置校验。
     * 该方法通常需要被子类重写。
     *
     * @param view
     * @return
     */
    protected boolean beforeBatchSplitSubmitCheck(IFormView view, IDataModel model) {
        return commonCheck(model, view);
    }

    public boolean commonCheck(IDataModel model, IFormView view) {
        // 校验收票人信息
        StringBuilder sb = new StringBuilder();
        // Each missing receiver field appends a label ending with a comma; the last comma is then
        // replaced by the shared suffix.
        if (StringUtils.isBlank(model.getValue("revname"))) {
            sb.append(ResManager.loadKDString("姓名,", "GenericEcInvoiceService_0", "scm-pur-common"));
        }
        String phone = String.valueOf(model.getValue("revphone"));
        if (StringUtils.isBlank(phone)) {
            sb.append(ResManager.loadKDString("联系方式,", "GenericEcInvoiceService_1", "scm-pur-common"));
        }
        if (StringUtils.isBlank(model.getValue("revaddress"))) {
            sb.append(ResManager.loadKDString("省市区,", "GenericEcInvoiceService_2", "scm-pur-common"));
        }
        if (StringUtils.isBlank(model.getValue("revaddressdetail"))) {
            sb.append(ResManager.loadKDString("详细地址,", "GenericEcInvoiceService_3", "scm-pur-common"));
        }
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
            sb.append(ResManager.loadKDString("为必录字段，不允许为空。", "GenericEcInvoiceService_4", "scm-pur-common"));
        }
        // A non-blank phone must pass either the landline or the mobile check; a newline separates
        // this message from earlier ones.
        if (StringUtils.isNotBlank(phone) && !ValidateMatchUtil.isTel(phone) && !ValidateMatchUtil.isMobileExact(phone)) {
            if (sb.length() > 1) {
                sb.append('\n');
            }
            sb.append(ResManager.loadKDString("收票人联系方式有误，请重新填写您的手机号码或固定电话。",
                    "GenericEcInvoiceService_5", "scm-pur-common"));
        }

        // Any receiver problem shows one dialog and stops before any row is checked.
        if (sb.length() > 0) {
            view.showMessage(ResManager.loadKDString("收票人信息填写有误，请检查。", "GenericEcInvoiceService_6", "scm-pur-common"), sb.toString(), MessageTypes.Default);
            return false;
        }

        // 校验收票人信息完毕
        int[] selectIndexs = getSelectIndex(view);
        // With no selected row the check fails with a prompt instead of row validation.
        if (selectIndexs.length > 0) {
            DynamicObjectCollection dyoCol = getSelectedDyObject(view);
            // 校验发票状态
            List<String> stateList = check4InvoiceState(dyoCol);
            // 校验收货/库金额
            List<String> stockList = check4InvoiceAmount(dyoCol);
            // 校验开票单位
            List<String> titleList = check4InvoiceTitle(dyoCol);
            // The checkswitch default comes from pur_invoicerequest metadata; only when it is true
            // do the amount and after-sale checks run, and they are reported before the state
            // checks.
            Boolean checkSwitch = (Boolean) getDefValue("checkswitch");
            if (checkSwitch != null && checkSwitch) {
                // 校验发票金额
                List<String> invoiceAmountList = checkInvoiceAmount(dyoCol);
                // 校验售后
                Map<String, List<String>> map = checkReturnreqState(dyoCol);
                List<String> billNoList = map.get("billNoList");
                List<String> cfmstatusList = map.get("cfmstatusList");
                List<String> returnreqStateList = map.get("resultList");
                if (invoiceAmountList.size() > 0) { //发票金额与实际收货金额不一致
                    view.showTipNotification(ResManager.loadKDString("开票金额与实际收货金额不一致，无法开票，请检查。",
                            "GenericEcInvoiceService_24", "scm-pur-common"));
                    return false;
                } else if (returnreqStateList.size() > 0) {// 判断电商子订单是否有售后申请
                    view.showMessage(ResManager.loadKDString("部分订单存在未处理完成的售后申请流程，无法开票，请在售后查询中处理。", "GenericEcInvoiceService_23", "scm-pur-common"),
                            MessageFormat.format(ResManager.loadKDString("售后订单：{0} 售后状态：{1}。", "GenericEcInvoiceService_25",
                                    "scm-pur-common"), String.join(",", billNoList), String.join(",", cfmstatusList)), MessageTypes.Default);
                    return false;
                }
            }
            //发票状态为待申请/驳回/开票失败
            if (stateList.size() > 0) {
                view.showTipNotification(ResManager.loadKDString("只有开票状态为待申请，驳回或开票失败的电商订单才能进行开票申请。",
                        "GenericEcInvoiceService_7", "scm-pur-common"));
                return false;
            } else if (stockList.size() > 0) {
                view.showTipNotification(ResManager.loadKDString("只有收货/入库金额大于零的才能进行开票。",
                        "GenericEcInvoiceService_8", "scm-pur-common"));
                return false;
            } else if (titleList.size() > 0) {
                view.showTipNotification(MessageFormat.format(ResManager.loadKDString("电商子订单{0}对应的开票单位信息为空，请求失败，请联系管理员维护开票单位", "GenericEcInvoiceService_26",
                        "scm-mal-common"), String.join(",", titleList)));
                return false;
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "GenericEcInvoiceService_9", "scm-pur-common"));
            return false;
        }
        return true;
    }

    /**
     *  获取默认值
     * @param key
     * @param <T>
     * @return
     */
    public <T> T  getDefValue(String key){
        // Scans the non-system fields of pur_invoicerequest for a name equal to key and returns
        // that field's default value with an unchecked cast; null when no field matches.
        DynamicObjectType dt = MetadataServiceHelper.getDataEntityType("pur_invoicerequest");
        DataEntityPropertyCollection propertyCollection = dt.getProperties();
        for(IDataEntityProperty property : propertyCollection){
            if(property instanceof IFieldHandle && !((IFieldHandle) property).isSysField() ){
                if(key.equals(property.getName())){
                    return (T)((IFieldHandle) property).getDefValue();
                }
            }
        }
        return null;
    }

    /**
     * 校验开票金额与收货/入库金额是否一致
     */
    public List<String> checkInvoiceAmount(DynamicObjectCollection dyoCol) {
        // Flags rows whose invoice amount differs from the stock amount; the difference is
        // compared with compareTo, so 100.00 and 100 count as equal.
        List<String> resultList = new ArrayList<>();
        for (DynamicObject dyo : dyoCol) {
            BigDecimal invoiceamount = dyo.getBigDecimal("invoiceamount");
            BigDecimal stockamount = dyo.getBigDecimal("stockamount");
            if (invoiceamount.subtract(stockamount).compareTo(BigDecimal.ZERO) != 0) {// 开票金额和收货/入库金额不相等
                resultList.add(dyo.getString(ECCHILDORDERID));
            }
        }
        return resultList;
    }

    /**
     * 校验售后单状态
     */
    private Map<String, List<String>> checkReturnreqState(DynamicObjectCollection dyoCol) {
        // Queries all after-sale requests for the rows' mall order numbers once, then filters them
        // in memory per row.
        List<String> resultList = new ArrayList<>();
        List<String> billNoList = new ArrayList<>();
        List<String> cfmstatusList = new ArrayList<>();
        List<String> malnoList = new ArrayList<>();
        List<DynamicObject> returnreqList = new ArrayList<>();
        Map<String, List<String>> map = new HashMap<>(dyoCol.size());
        malnoList = dyoCol.stream().map(item -> item.getString("malno")).collect(Collectors.toList());
        DynamicObjectCollection returnreqCol = QueryServiceHelper.query("mal_returnreq", "billno,malorderno,cfmstatus",
                new QFilter[]{new QFilter("malorderno", "in", malnoList)});
        for (DynamicObject dyo : dyoCol) {
            String malno = dyo.getString("malno");
            // 订单编号一样的
            returnreqList = returnreqCol.stream().filter(item -> item.getString("malorderno").equals(malno)).collect(Collectors.toList());
            // 售后单状态
            returnreqList = returnreqList.stream().filter(item -> !item.getString("cfmstatus").equals("E") && !item.getString("cfmstatus").equals("F") &&
                    !item.getString("cfmstatus").equals("C")).collect(Collectors.toList());
            if (returnreqList.size() > 0) {
                resultList.add(dyo.getString(ECCHILDORDERID));
                billNoList.addAll(returnreqList.stream().map(item -> item.getString("billno")).collect(Collectors.toList()));
                for (DynamicObject returnreqObj : returnreqList) {
                    // Statuses other than the to-be-confirmed and confirmed values are all
                    // reported under the auto-confirmed name.
                    if (returnreqObj.get("cfmstatus").equals(ReturnStatusEnum.TO_BE_CONFIRM.getVal())) {
                        cfmstatusList.add(ReturnStatusEnum.TO_BE_CONFIRM.getName());
                    } else if (returnreqObj.get("cfmstatus").equals(ReturnStatusEnum.CONFIRMED.getVal())) {
                        cfmstatusList.add(ReturnStatusEnum.CONFIRMED.getName());
                    } else {
                        cfmstatusList.add(ReturnStatusEnum.AUTO_CONFIRMED.getName());
                    }
                }
            }
        }
        // The keys billNoList, cfmstatusList and resultList are the ones read back by commonCheck.
        map.put("billNoList", billNoList);
        map.put("cfmstatusList", cfmstatusList);
        map.put("resultList", resultList);
        return map;
    }

    /**
     * 检查发票状态
     *
     * @param dyoCol
     * @return
     */
    public List<String> check4InvoiceState(DynamicObjectCollection dyoCol) {
        // A row passes only when its state is PREREQUEST, INVOICEFAILED, REJECT or CANCEL; any
        // other state, including blank, flags its child order id.
        List<String> resultList = new ArrayList<>();
        for (DynamicObject dyo : dyoCol) {
            String state = dyo.getString(ECINVOICESTATE);
            if (!StringUtils.equals(PurEcInvoiceEnum.PREREQUEST.getVal(), state)
                    && !StringUtils.equals(PurEcInvoiceEnum.INVOICEFAILED.getVal(), state)
                    && !StringUtils.equals(PurEcInvoiceEnum.REJECT.getVal(), state)
                    && !StringUtils.equals(PurEcInvoiceEnum.CANCEL.getVal(), state)) {
                resultList.add(dyo.getString(ECCHILDORDERID));
            }
        }
        return resultList;
    }

    /**
     * 检查开票单位
     */
    public List<String> check4InvoiceTitle(DynamicObjectCollection dyoCol) {
        // A blank Chinese firm name on the invoice org flags the row.
        List<String> resultList = new ArrayList<>();
        for (DynamicObject dyo : dyoCol) {
            String title = dyo.getString("invoiceorg.ffirmname.zh_CN");
            if (StringUtils.isBlank(title)) {
                resultList.add(dyo.getString(ECCHILDORDERID));
            }
        }
        return resultList;
    }

    /**
     * 检查收货/入库金额
     */
    public List<String> check4InvoiceAmount(DynamicObjectCollection dyoCol) {
        List<String> resultList = new ArrayList<>();
        // When disableCheck4InvoiceAmount is true nothing is flagged; otherwise only a stock
        // amount of exactly zero is flagged.
        if (!ParamConfigUtil.getCacheBooleanParamConfig("disableCheck4InvoiceAmount")) {
            for (DynamicObject dyo : dyoCol) {
                BigDecimal stockAmount = dyo.getBigDecimal("stockamount");
                if (stockAmount.compareTo(BigDecimal.ZERO) == 0) {// 收货/入库金额为0
                    resultList.add(dyo.getString(ECCHILDORDERID));
                }
            }
        }
        return resultList;
    }

    /**
     * 更新开票信息。填充电商发票信息到电商订单。
     * 主要更新的是电商订单的发票id、发票金额相关、以及发票结果
     */
    @Override
    public void updateInvoice(IFormView view) {
        // Any exception is caught, shown as a retry message and logged, so the caller never sees
        // it.
        try {
            int[] selectIndexs = getSelectIndex(view);
            if ((null != selectIndexs && selectIndexs.length > 0) && checkBeforeUpdateInvoice(view)) {

                DynamicObjectCollection selectedDyObject = getSelectedDyObject(view);
                Set<String> ecChildOrderSet = getEcChildOrderIdSet(selectedDyObject);

                updatePurInvoiceAndEcOrder(ecChildOrderSet);

                view.invokeOperation("refresh");
                view.showSuccessNotification(ResManager.loadKDString("更新开票状态成功。", "GenericEcInvoiceService_27",
                        "scm-pur-common"));
            } else {
                view.showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "GenericEcInvoiceService_9",
                        "scm-pur-common"));
            }
        } catch (Exception e) {
            view.showTipNotification(ResManager.loadKDString("更新开票状态失败，请重试或联系管理员处理。", "GenericEcInvoiceService_17",
                    "scm-pur-common"));
            log.error("@@@手工更新发票签收发票信息、状态失败，失败原因：" + ExceptionUtil.getStackTrace(e));
        }
    }

    /**
     * Polls invoice results for the given child orders and writes them back to both the e-commerce
     * orders and the pur_invoice bills.
     */
    public void updatePurInvoiceAndEcOrder(Set<String> ecChildOrderSet) {
        DynamicObject[] ecOrderDyos = loadEcOrders(ecChildOrderSet);
        if (null == ecChildOrderSet || ecChildOrderSet.isEmpty()) {
            return;
        }
        // Resolves each markId to the bill whose entries trace back to the orders carrying it.
        Map<String, DynamicObject> markIdPurInvoiceMap = getMarkIdPurInvoiceMap(ecOrderDyos, ecChildOrderSet);
        this.log.info("markIdPurInvoiceMap：" + markIdPurInvoiceMap);
        Map<String, List<EcInvoiceInfo>> markIdEcInvoiceInfosMap = new HashMap<>();
        //单据状态为开票失败的单据id
        Set<Long> failPurInvoieIdSet = new HashSet<>();
        //需要提交和审核的发票签收单
        Set<DynamicObject> sucessPurInvDynSet = new HashSet<>();
        // 更新电商订单与pur_invoice。
        for (DynamicObject ecOrder : ecOrderDyos) {
            // markid为空的电商订单跳过
            String markId = ecOrder.getString("markid");
            if (StringUtils.isEmpty(markId)) {
                continue;
            }

            // Results are cached per markId, so orders that share one markId from a merged request
            // query the API once.
            List<EcInvoiceInfo> ecInvoiceInfos = markIdEcInvoiceInfosMap.get(markId);
            if (ecInvoiceInfos == null) {
                ecInvoiceInfos = getEcInvoiceInfo(ecOrder).getResult();
                markIdEcInvoiceInfosMap.put(markId, ecInvoiceInfos);
            }

            // An empty result leaves the order unchanged and skips its bill.
            if (ecInvoiceInfos.isEmpty()) {
                continue;
            }
            updateEcOrder(ecOrder, ecInvoiceInfos);

            DynamicObject purInvoice = markIdPurInvoiceMap.get(markId);
            if (purInvoice == null) {
                this.log.info(markId + "没有找到对应的发票签收单。");
                continue;
            }
            // Only the first invoice's state decides; a state that is neither a failure nor a
            // success just updates the bill without submit or delete.
            if (isInvoiceFail(ecInvoiceInfos.get(0))) {
                failPurInvoieIdSet.add(purInvoice.getLong("id"));
            }
            if (isInvoiceSuccess(ecInvoiceInfos.get(0))) {
                sucessPurInvDynSet.add(purInvoice);
            }
            updatePurInvoice(purInvoice, ecInvoiceInfos);
        }

        // Orders are saved first, then successful bills are saved, submitted and audited, and
        // failed bills are deleted last.
        SaveServiceHelper.save(ecOrderDyos);
        // 提交并审核
        submitAndAuditSuccessPurInvoice(sucessPurInvDynSet);
        //清除开票失败的发票签收单
        deleteFailPurInvoice(failPurInvoieIdSet);
    }

    /**
     * 清除开票失败的发票签收单
     *
     * @param failPurInvoieIdSet
     */
    protected void deleteFailPurInvoice(Set<Long> failPurInvoieIdSet) {
        // Null or empty input is a no-op; a failed delete is only logged.
        if (failPurInvoieIdSet == null || failPurInvoieIdSet.isEmpty()) {
            return;
        }
        this.log.info("@@@删除失败的发票签收：" + failPurInvoieIdSet);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pur_invoice", failPurInvoieIdSet.toArray(), option);
        if (!deleteResult.isSuccess()) {
            this.log.info("@@@删除异常，异常原因：/*untrans*/" + ExceptionUtil.getErrorInfoDetails(deleteResult
                    .getAllErrorOrValidateInfo()));
        }
    }

    /**
     * 提交并审核
     *
     * @param sucessPurInvDynSet
     */
    protected void submitAndAuditSuccessPurInvoice(Set<DynamicObject> sucessPurInvDynSet) {
        if (sucessPurInvDynSet.isEmpty()) {
            return;
        }

        // 提交并审批
        SaveServiceHelper.save(sucessPurInvDynSet.toArray(new DynamicObject[0]));
        this.log.info("@@@保存发票签收单个数:" + sucessPurInvDynSet.size());
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        // 采购发票提交
        Object[] pks = new Object[sucessPurInvDynSet.size()];
        int index = 0;
        for (DynamicObject purInvDyn : sucessPurInvDynSet) {
            pks[index++] = purInvDyn.getPkValue();
        }

        // Submit and audit failures are only logged, and audit runs even when submit failed.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pur_invoice", pks, option);
        if (!submitResult.isSuccess()) {
            this.log.info("@@@kd.scm.pur.formplugin.util.PurEcInvoiceHelper.autoCreatePurInvoice:提交异常，异常原因：/*untrans*/"
                    + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
        }

        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "pur_invoice", pks, option);
        if (!auditResult.isSuccess()) {
            this.log.info("@@@kd.scm.pur.formplugin.util.PurEcInvoiceHelper.autoCreatePurInvoice:审核异常，异常原因：/*untrans*/"
                    + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
        }
    }

    /**
     * 更新发票签收单发票明细
     * 这个方法可根据具体需求子类可重写。
     *
     * @param purInvoice
     * @param ecInvoiceInfos
     */
    protected void updatePurInvoice(DynamicObject purInvoice, List<EcInvoiceInfo> ecInvoiceInfos) {
        updateInvoiceDetailEntry(purInvoice, ecInvoiceInfos);
        updateMaterialEntry(purInvoice, ecInvoiceInfos);
    }

    /**
     * Detail rows are keyed by invoice number, so a returned invoice updates its existing row or a
     * new row is appended.
     */
    protected void updateInvoiceDetailEntry(DynamicObject purInvoice, List<EcInvoiceInfo> ecInvoiceInfos) {
        DynamicObjectCollection invoiceDetailEntryCol = purInvoice.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> invIdInvDetailEntryMap = new HashMap<>();
        for (DynamicObject invoiceDetaiEntry : invoiceDetailEntryCol) {
            invIdInvDetailEntryMap.put(invoiceDetaiEntry.getString("invno"), invoiceDetaiEntry);
        }
        DynamicObject org = purInvoice.getDynamicObject("org");
        DynamicObject curr = purInvoice.getDynamicObject("curr");
        DynamicObject bizpartner = purInvoice.getDynamicObject("bizpartner");
        DynamicObject invtypeid = purInvoice.getDynamicObject("invtypeid");
        DynamicObject invoiceDetailEntry;

        for (EcInvoiceInfo ecInvoiceInfo : ecInvoiceInfos) {
            // Unsuccessful results and results without an invoice id write nothing.
            if (!ecInvoiceInfo.isSuccess() || StringUtils.isEmpty(ecInvoiceInfo.getInvoiceId())) {
                continue;
            }
            if (invIdInvDetailEntryMap.containsKey(ecInvoiceInfo.getInvoiceId())) {
                invoiceDetailEntry = invIdInvDetailEntryMap.get(ecInvoiceInfo.getInvoiceId());
            } else {
                invoiceDetailEntry = new DynamicObject(invoiceDetailEntryCol.getDynamicObjectType());
                invoiceDetailEntryCol.add(invoiceDetailEntry);
            }
            invoiceDetailEntry.set("invamount", ecInvoiceInfo.getInvoiceAmount());
            invoiceDetailEntry.set("invdate", ecInvoiceInfo.getInvoiceDate());
            invoiceDetailEntry.set("invcode", ecInvoiceInfo.getInvoiceCode());
            invoiceDetailEntry.set("invno", ecInvoiceInfo.getInvoiceId()); // 电子发票号码
            invoiceDetailEntry.set("invaddr", ecInvoiceInfo.getInvoiceFileUrl());
            invoiceDetailEntry.set("invoiceamount", ecInvoiceInfo.getInvoiceNakedAmount());// 不含税金额
            invoiceDetailEntry.set("invtax", ecInvoiceInfo.getInvoiceTaxAmount()); // 税额
            if (invtypeid != null) {
                invoiceDetailEntry.set("invoicetype", invtypeid);// 发票类型
            }
            if (org != null) {
                String ffirmname = org.getString("ffirmname");
                invoiceDetailEntry.set("reccompany", ffirmname);// 收票公司
            }
            if (curr != null) {
                invoiceDetailEntry.set("invcurr", curr);
            }
            if (bizpartner != null) {
                String bizpartnerName = bizpartner.getString("name");
                invoiceDetailEntry.set("invcompany", bizpartnerName);// 开票公司
            }
        }
        // 将发票号为空的发票明细行删除
        invoiceDetailEntryCol.removeIf(enty -> StringUtils.isEmpty(enty.getString("invno")));
    }

    protected void updateMaterialEntry(DynamicObject purInvoice, List<EcInvoiceInfo> ecInvoiceInfos) {

    }

    /**
     * Chains e-commerce order id to markid, mall order entry id to markid, purchase order entry id
     * to mall order entry id, then loads bills by purchase order entry id.
     */
    protected Map<String, DynamicObject> getMarkIdPurInvoiceMap(DynamicObject[] ecOrderDyos, Set<String> ecChildOrderSet) {
        Map<String, String> ecOrderId2markIdMap = new HashMap<>(16);

        List<Long> ecOrderPks = new ArrayList<>(ecChildOrderSet.size());
        for (DynamicObject ecOrder : ecOrderDyos) {
            ecOrderPks.add(ecOrder.getLong("id"));
        }
        for (DynamicObject ecOrder : ecOrderDyos) {
            ecOrderId2markIdMap.put(ecOrder.getString("id"), ecOrder.getString("markid"));
        }
        Map<String, String> malOrderId2MarkId = new HashMap<>();
        DynamicObjectCollection malOrderEntityCollection = queryMalOrder(ecOrderPks);


        for (DynamicObject malOrder : malOrderEntityCollection) {
            String ecOrderId = malOrder.getString("entryentity.order");
            malOrderId2MarkId.put(malOrder.getString("entryentity.id"), ecOrderId2markIdMap.get(ecOrderId));
        }

        DynamicObjectCollection purOrderEntityCollection = queryPurOrder(malOrderEntityCollection);

        Map<String, String> poEntryId2MalOrderEntryId = new HashMap<>(16);
        for (DynamicObject dyo : purOrderEntityCollection) {
            poEntryId2MalOrderEntryId.put(dyo.getString("materialentry.poentryid"), dyo.getString("materialentry.srcentryid"));
        }

        // Without matching purchase order entries no bill can be linked, so an empty map is
        // returned.
        if (purOrderEntityCollection.isEmpty()) {
            return new HashMap<>();
        }
        QFilter poEntryidFilter =
                new QFilter("entryentity1.poentryid1", QCP.in,
                        purOrderEntityCollection.stream().map(item -> item.getString("materialentry.poentryid")).collect(Collectors.toList()));
        // The bill is loaded with only these fields, which covers what updateInvoiceDetailEntry
        // reads and writes before the bill is saved.
        String selectField = "org,curr,bizpartner,invtypeid,billstatus,billno,invoicecode,invoiceno,invoicedate,invoiceid,"
                + "invaddress,entryentity1.entryjdorder,entryentity1.entryjdorder.number,entryentity,entryentity.invamount,"
                + "entryentity.invcode,entryentity.invno,entryentity.invdate,entryentity.invserialnum,entryentity.invoiceamount,"
                + "entryentity.invtax,entryentity.invoicetype,entryentity.reccompany,entryentity.invcurr,entryentity.invcompany,"
                + "entryentity.invaddr,entryentity.invid,entryentity.invremark,entryentity.invattachment,"
                + "sumtaxamount,sumamount,sumtax,sumqty," + "entryentity1.taxamount1,entryentity1.amount1,entryentity1."
                + "tax1,entryentity1.qty1,entryentity1,entryentity1" + ".goods1,entryentity1.goods1.number,entryentity1" + ".poentryid1";
        DynamicObject[] dyos =
                BusinessDataServiceHelper.load("pur_invoice", selectField, new QFilter[]{poEntryidFilter});
        Map<String, DynamicObject> markId2PurInvoiceMap = new HashMap<>();
        for (DynamicObject dyo : dyos) {
            for (DynamicObject entryDyo : dyo.getDynamicObjectCollection("entryentity1")) {
                String poEntryId = entryDyo.getString("poentryid1");
                String malOrderEntryId = poEntryId2MalOrderEntryId.get(poEntryId);
                if (StringUtils.isNotEmpty(malOrderEntryId)) {
                    // Every bill entry maps its markid to the bill; when several bills reach the
                    // same markid, the last one loaded wins.
                    markId2PurInvoiceMap.put(malOrderId2MarkId.get(malOrderEntryId), dyo);
                }
            }
        }
        return markId2PurInvoiceMap;
    }

    public DynamicObjectCollection queryPurOrder(DynamicObjectCollection malOrderEntityCollection) {
        // Finds purchase order entries whose srcentryid is one of the mall order entry ids.
        QFilter filter2 = new QFilter("materialentry.srcentryid", QCP.in,
                malOrderEntityCollection.stream().map(item -> item.getString("entryentity.id"))
                        .collect(Collectors.toList()));
        return QueryServiceHelper.query("pur_order", "materialentry.poentryid, materialentry.srcentryid",
                new QFilter[]{filter2});
    }

    public DynamicObjectCollection queryMalOrder(List<Long> ecOrderPks) {
        // Finds mall order entries whose order field is one of the given e-commerce order keys.
        QFilter filter1 = new QFilter("entryentity.order", QCP.in, ecOrderPks);
        return QueryServiceHelper.query("mal_order", "entryentity.id, entryentity.order",
                new QFilter[]{filter1});
    }

    /**
     * 更新电商订单
     * 这个方法可根据具体需求子类可重写。
     *
     * @param ecOrder
     * @param ecInvoiceInfos
     */
    protected void updateEcOrder(DynamicObject ecOrder, List<EcInvoiceInfo> ecInvoiceInfos) {
        // Only the first invoice result is written to the order, even when the order has several
        // invoices.
        updateEcOrderByEcInvInfo(ecOrder, ecInvoiceInfos.get(0));
    }

    protected String getEcOrderId(DynamicObject ecOrder) {
        // Returns the e-commerce order's orderid field as text.
        return ecOrder.getString("orderid");
    }

    public DynamicObject queryEcOrderByPk(String ecOrderPk) {
        // An empty key returns null without querying.
        if (StringUtils.isEmpty(ecOrderPk)) {
            return null;
        }
        QFilter idFilter = new QFilter("id", "=", Long.valueOf(ecOrderPk));
        return QueryServiceHelper.queryOne(getEcOrderEntityKey(), "invoicestate,invoiceresult", new QFilter[]{idFilter});
    }

    /**
     * 主要根据开票申请结果和开票结果，设置电商子订单的发票信息。
     * 这个方法不建议子类重写，建议直接调用。
     * 若实在要重写，建议调用父类对电商订单的发票状态和开票结果进行设置填充。
     *
     * @param ecOrder
     * @param ecInvoiceInfo
     */
    protected void updateEcOrderByEcInvInfo(DynamicObject ecOrder, EcInvoiceInfo ecInvoiceInfo) {

        // A message longer than 250 characters is cut, e.g. 300 characters keep the first 250; a
        // null message leaves the stored result as it was.
        ecOrder.set("invoicestate", ecInvoiceInfo.getInvoiceState());
        if (ecInvoiceInfo.getResultMessage() != null) {
            if (ecInvoiceInfo.getResultMessage().length() > 250) {
                ecOrder.set("invoiceresult", ecInvoiceInfo.getResultMessage().substring(0, 250));
            } else {
                ecOrder.set("invoiceresult", ecInvoiceInfo.getResultMessage());
            }

        }
        // The remaining fields are set unconditionally, so a null value in the result clears the
        // stored value.
        ecOrder.set("invoiceid", ecInvoiceInfo.getInvoiceId());
        ecOrder.set("invoicecode", ecInvoiceInfo.getInvoiceCode());
        ecOrder.set("invoicedate", ecInvoiceInfo.getInvoiceDate());
        ecOrder.set("invoiceamount", ecInvoiceInfo.getInvoiceNakedAmount());// 不含税金额
        ecOrder.set("invoicetax", ecInvoiceInfo.getInvoiceTaxAmount()); // 税额
        ecOrder.set("invoicetaxamount", ecInvoiceInfo.getInvoiceAmount()); //含税金额
        ecOrder.set("invoicetype", ecInvoiceInfo.getInvoiceType()); // 发票类型
        ecOrder.set("invaddress", ecInvoiceInfo.getInvoiceFileUrl());// pdf电子发票链接

    }

    /**
     * 调用电商查询开票结果API，更新开票结果。
     *
     * @return 返回电商发票列表，一个电商订单有多个发票。
     */
    protected ApiResult<List<EcInvoiceInfo>> getEcInvoiceInfo(DynamicObject ecOrder) {
        // Builds the platform-keyed query, calls the invoice query API and parses the response for
        // this order.
        Map<String, Object> param = prepareQueryParam(ecOrder);
        Map<String, Map<String, Object>> res = EcGroupApiUtil.queryInvoice(param);
        return parseQueryRes(res, ecOrder);
    }

    /**
     * 通常需要被子类重写
     *
     * @param res
     * @param ecOrder
     * @return 返回电商发票列表，一个电商订单有多个发票。
     */
    public ApiResult<List<EcInvoiceInfo>> parseQueryRes(Map<String, Map<String, Object>> res, DynamicObject ecOrder) {
        ApiResult<List<EcInvoiceInfo>> apiResult = new ApiResult<>();
        List<EcInvoiceInfo> ecInvoiceInfos = new ArrayList<>();
        apiResult.setResult(ecInvoiceInfos);
        String platform = getPlatform();
        // The response is read under the getPlatform() key; when that key is missing an empty list
        // is returned and no code, message or success flag is set.
        Map<String, Object> invoiceListRes = res.get(platform);
        if (invoiceListRes == null) {
            return apiResult;
        }

        apiResult.setResultCode(String.valueOf(invoiceListRes.get("resultCode")));
        apiResult.setResultMessage(String.valueOf(invoiceListRes.get("resultMessage")));
        // The success entry is cast straight to Boolean.
        apiResult.setSuccess((Boolean) invoiceListRes.get("success"));

        String invoiceType = ecOrder.getString("invoicetype");
        Map<String, EmalStatus> emalStatusMap = EmalStatusUtil.getNumberAndEstatusNames(STATUSTYPE_OF_INVOICE, platform);

        // A success with a result list gives one info per invoice, each marked successful; a
        // success without a result, or a failure, gives a single info built from the response
        // code.
        if (apiResult.isSuccess()) {
            Object invoiceObj = invoiceListRes.get("result");
            if (invoiceObj != null) {
                JSONArray invoiceListJa = JSONArray.fromObject(invoiceListRes.get("result"));
                for (int i = 0; i < invoiceListJa.size(); i++) {
                    JSONObject invoiceJo = invoiceListJa.getJSONObject(i);
                    EcInvoiceInfo ecInvoiceInfo = new EcInvoiceInfo();
                    ecInvoiceInfo.setResultMessage(apiResult.getResultMessage());
                    ecInvoiceInfo.setResultCode(apiResult.getResultCode());
                    ecInvoiceInfo.setInvoiceType(invoiceType);
                    ecInvoiceInfo.setPlatform(platform);
                    // 若成功拿到结果
                    ecInvoiceInfo.setSuccess(true);
                    // The subclass-overridable mapper fills the invoice fields and the state.
                    ecInvoiceInfo = packageEcInvoiceInfo(ecInvoiceInfo, invoiceJo, emalStatusMap);
                    ecInvoiceInfos.add(ecInvoiceInfo);
                }
            } else {
                // 虽然是成功，但是也要设置接口返回的结果码
                ecInvoiceInfos.add(failQueryEcInvoiceInfo(apiResult, emalStatusMap));
            }
        } else {
            ecInvoiceInfos.add(failQueryEcInvoiceInfo(apiResult, emalStatusMap));
        }

        return apiResult;
    }

    /**
     * The state is mapped from the response code, and the success flag is derived from that state
     * through isInvoiceSuccess.
     */
    public EcInvoiceInfo failQueryEcInvoiceInfo(ApiResult<List<EcInvoiceInfo>> apiResult, Map<String, EmalStatus> emalStatusMap) {
        // 根据接口返回的结果码设置发票状态
        EcInvoiceInfo failEcInvoiceInfo = new EcInvoiceInfo();
        failEcInvoiceInfo.setInvoiceState(getInvoiceStateFromMapping(apiResult.getResultCode(), emalStatusMap));
        failEcInvoiceInfo.setResultMessage(apiResult.getResultMessage());
        failEcInvoiceInfo.setResultCode(apiResult.getResultCode());
        failEcInvoiceInfo.setSuccess(isInvoiceSuccess(failEcInvoiceInfo));
        failEcInvoiceInfo.setPlatform(getPlatform());
        return failEcInvoiceInfo;
    }

    /**
     * A code with no mapping for the platform defaults to the HANDLING state.
     */
    public String getInvoiceStateFromMapping(String ecInvStatus, Map<String, EmalStatus> emalStatusMap) {
        EmalStatus emalStatus = emalStatusMap.get(ecInvStatus);
        if (emalStatus != null) {
            return emalStatus.getNumber();
        }
        return PurEcInvoiceEnum.HANDLING.getVal();
    }

    /**
     * 通常需要被子类重写
     *
     * @param ecInvoiceInfo
     * @param invoiceJo
     * @param emalStatusMap
     * @return
     */
    public EcInvoiceInfo packageEcInvoiceInfo(EcInvoiceInfo ecInvoiceInfo, JSONObject invoiceJo, Map<String, EmalStatus> emalStatusMap) {
        // Invoice id and code are cast to String; the optional fields are read only when present.
        ecInvoiceInfo.setInvoiceId(((String) invoiceJo.get("invoiceId"))); // 电子发票号码
        ecInvoiceInfo.setInvoiceCode(((String) invoiceJo.get("invoiceCode"))); // 发票代码
        if (invoiceJo.containsKey("invoiceDate")) {
            ecInvoiceInfo.setInvoiceDate(DateUtil.string2date((String) invoiceJo.get("invoiceDate"),
                    "yyyy-MM-dd"));
        }
        if (invoiceJo.containsKey("invoiceNakedAmount")) {
            ecInvoiceInfo.setInvoiceNakedAmount(converStr2BigDecimal(invoiceJo.getString("invoiceNakedAmount")));
        }
        if (invoiceJo.containsKey("invoiceTaxRate")) {
            ecInvoiceInfo.setInvoiceTaxRate(converStr2BigDecimal(invoiceJo.getString("invoiceTaxRate")));
        }
        if (invoiceJo.containsKey("invoiceTaxAmount")) {
            ecInvoiceInfo.setInvoiceTaxAmount(converStr2BigDecimal(invoiceJo.getString("invoiceTaxAmount")));
        }
        if (invoiceJo.containsKey("invoiceAmount")) {
            ecInvoiceInfo.setInvoiceAmount(converStr2BigDecimal(invoiceJo.getString("invoiceAmount")));
        }
        // The file link is set only when present and non-empty.
        if (invoiceJo.containsKey("fileUrl") && StringUtils.isNotEmpty(invoiceJo.getString("fileUrl"))) {
            ecInvoiceInfo.setInvoiceFileUrl((invoiceJo.getString("fileUrl")));
        }

        // State is mapped from the response-level code, so every invoice in one response gets the
        // same state.
        ecInvoiceInfo.setInvoiceState(getInvoiceStateFromMapping(ecInvoiceInfo.getResultCode(), emalStatusMap));
        return ecInvoiceInfo;
    }

    /**
     * 不同的平台，查询开票结果的参数不一样，故需要子类重写。
     *
     * @param ecOrder
     * @return
     */
    public Map<String, Object> prepareQueryParam(DynamicObject ecOrder) {
        // Produces a map like {platform: {markId: value}}, with the platform key from
        // getPlatform().
        String markId = ecOrder.getString("markid");
        Map<String, Object> param = new HashMap<>(16);
        Map<String, String> platformParam = new HashMap<>(16);
        platformParam.put("markId", markId);
        param.put(getPlatform(), platformParam);
        return param;
    }

    public String getPlatform() {
        return "";
    }

    public DynamicObject[] loadEcOrders(Set<String> ecChildOrderSet) {
        // Loads the orders whose orderid is in the set, with the invoice fields later written by
        // afterDoSubmit and updateEcOrderByEcInvInfo.
        QFilter orderFiler = new QFilter("orderid", QCP.in, ecChildOrderSet);
        String selectField = "markid,invoicestate,invoiceid,invoicecode,invoicedate,invoiceamount,invoicetax," +
                "invoicetaxamount,invoicetype,invaddress,invoiceresult,number,orderid,porderid,invoiceresult,entryentity.goods";
        return BusinessDataServiceHelper.load(getEcOrderEntityKey(), selectField, new QFilter[]{orderFiler});
    }

    public boolean checkBeforeUpdateInvoice(IFormView view) {
        // 校验开票状态
        DynamicObjectCollection dyoCol = getSelectedDyObject(view);
        for (DynamicObject dyo : dyoCol) {
            String invoiceState = dyo.getString(ECINVOICESTATE);
            // The first selected row in state "1", "3", "6" or "8" stops the update with a prompt.
            if ("1".equals(invoiceState) || "3".equals(invoiceState) || "6".equals(invoiceState)
                    || "8".equals(invoiceState)) {
                view.showTipNotification(ResManager.loadKDString("请先提交开票申请。", "GenericEcInvoiceService_18",
                        "scm-pur-common"));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 1-based indexes, e.g. a row count of 3 gives [1, 2, 3], matching the row indexing
     * used by refreshReportDyoCol.
     */
    public int[] getAllRowIndex(IFormView view) {
        ReportList list = (ReportList) view.getControl(REPORTLIST);
        int rowCount = list.getReportModel().getRowCount();
        int[] rowIndex = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rowIndex[i] = i + 1;
        }
        return rowIndex;
    }

    /**
     * 根据电商子订单ID，查询电商订单
     */
    public DynamicObject queryEcOrder(String ecOrderId) {
        // Reads only the invoice link of the order whose orderid equals the child order id.
        QFilter qFilter2 = new QFilter("orderid", QCP.equals, ecOrderId);
        return QueryServiceHelper.queryOne(getEcOrderEntityKey(), "invaddress", new QFilter[]{qFilter2});
    }

    @Override
    public void showInvoiceLogistics(IFormView view) {
        // No selection throws from getSelectedDyObject, and more than one row is refused.
        DynamicObjectCollection col = getSelectedDyObject(view);
        if (col.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一行记录进行操作", "GenericEcInvoiceService_21",
                    "scm-pur-common"));
            return;
        }
        Set<String> ecChildOrderIds = getEcChildOrderIdSet(col);
        // Opens pbd_logistics modally with the child order ids, the invoice logistics type and the
        // platform.
        if (null != ecChildOrderIds && ecChildOrderIds.size() > 0) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pbd_logistics");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("ecChildOrderids", ecChildOrderIds);
            prepareInvoiceLogisticsFormShowParam(paramMap);
            showParameter.setCustomParams(paramMap);
            view.showForm(showParameter);
        }
    }

    public void prepareInvoiceLogisticsFormShowParam(Map<String, Object> showParamMap) {
        showParamMap.put("LOGISTICS_TYPE", "invoice");
        showParamMap.put("platform", getPlatform());
    }

    public Set<String> getEcChildOrderIdSet(DynamicObjectCollection selectedDyObject) {
        // Deduplicates child order ids from the rows.
        Set<String> resultSet = new HashSet<>();
        for (DynamicObject dyo : selectedDyObject) {
            resultSet.add(dyo.getString(ECCHILDORDERID));
        }
        return resultSet;
    }

    public BigDecimal converStr2BigDecimal(Object obj) {
        // A BigDecimal is returned as is; null, empty text, or text ending with "null" in any case
        // gives zero; other text is parsed by CommonUtil.
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        String str = converToString(obj);
        if ("".equals(str) || StringUtils.endsWithIgnoreCase(str, "null")) {
            return BigDecimal.ZERO;
        }
        return CommonUtil.getBigDecimalPro(str);
    }

    public String converToString(Object obj) {
        // Null becomes empty text and an Integer its decimal text; anything else is cast to
        // String.
        if (obj == null) {
            return "";
        }
        if (obj instanceof Integer) {
            return obj.toString();
        }
        return (String) obj;
    }

    /**
     * 判断是否已经开票成功
     *
     * @param ecInvoiceInfo
     * @return true/false
     */
    public boolean isInvoiceSuccess(EcInvoiceInfo ecInvoiceInfo) {
        // States "4", "5" and "6" count as success; blank or any other state does not.
        String malInvoiceStatus = ecInvoiceInfo.getInvoiceState();
        boolean isSuccess = false;
        if (StringUtils.isNotBlank(malInvoiceStatus)) {
            switch (malInvoiceStatus) {
                case "4":
                case "5":
                case "6":
                    isSuccess = true;
                    break;
                default:
                    isSuccess = false;
                    break;
            }
        }
        return isSuccess;
    }

    /**
     * 判断是否开票失败
     *
     * @param ecInvoiceInfo
     * @return true/false
     */
    public boolean isInvoiceFail(EcInvoiceInfo ecInvoiceInfo) {
        // States "3" and "8" count as failure; blank or any other state does not.
        String malInvoiceStatus = ecInvoiceInfo.getInvoiceState();
        boolean isFail = false;
        if (StringUtils.isNotBlank(malInvoiceStatus)) {
            switch (malInvoiceStatus) {
                case "3":
                case "8":
                    isFail = true;
                    break;
                default:
                    isFail = false;
                    break;
            }
        }
        return isFail;
    }

    public String now() {
        // Formats the current time as "yyyy-MM-dd HH:mm:ss" in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
