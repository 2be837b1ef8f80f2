/*
 * Links a public expense reimbursement bill built from purchase receipts to the purchase invoices
 * and mall orders behind those receipts, and writes the bill number back onto the purchase
 * invoices. The constructor that takes a bill follows each expense entry to its receipt entry,
 * then its purchase order entry, then a purchase invoice line, then a mall order. It keeps one
 * child instance per expense entry in a shared map and copies the receipts' purchase invoices into
 * the bill's invoice entries in memory. handleAfterPush adjusts amounts for returns and saves;
 * related reloads the bill and adds link rows. The write-back methods use none of that state.
 */
package kd.scm.pur.service.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.service.IPurOrderService;
import kd.scm.pur.servicehelper.ServiceFactory;

/**
 * @description:采发发票与对公费用报销单关联封装类
 */
public class PurInvoiceRelateErpublicReimburse {

    private static final Log log = LogFactory.getLog(PurInvoiceRelateErpublicReimburse.class.getName());

    /**
     * Form key of the public reimbursement bill; the load, save and delete calls here all use it.
     */
    private static final String ER_PUBLICREIMBURSEBILL = "er_publicreimbursebill";

    /**
     * 对公费用 分录Id
     */
    private String expenseEntryId;
    /**
     * 对公费用 分录
     */
    private DynamicObject expenseEntry;
    /**
     * 对公费用发票分录 分录id
     */
    private String invoiceEntryId;
    /**
     * 收货单分录 分录id
     */
    private String purReceiptEntryId;
    /**
     * 采购订单分录 分录id
     */
    private String purOrderEntryId;
    /**
     * mal 采购单ID
     */
    private Long ecOrderPk;
    /**
     * 发票类型
     */
    private String invoiceType;
    /**
     * 发票代码
     */
    private String invoiceCode;
    /**
     * 发票号码
     */
    private String invoiceNo;
    /**
     * 发票税额
     */
    private BigDecimal invoiceTax;
    /**
     * 发票金额
     */
    private BigDecimal invoiceAmount;

    /**
     * 对公费用
     */
    private DynamicObject erPublicReimburseDyn;

    /**
     * 对公费用 分录id -> 发票及费用关联对象
     */
    private final Map<String, PurInvoiceRelateErpublicReimburse> expenseEntryIdInvoiceRelatedMap = new HashMap<>();

    /**
     * Creates the per-expense-entry child instances that the bill constructor stores in its map; a
     * child's own map stays empty and its bill stays null.
     */
    public PurInvoiceRelateErpublicReimburse() {
    }

    /**
     * 采发发票与mal订单关联
     *
     * @param erPublicReimburseDyn
     */
    public PurInvoiceRelateErpublicReimburse(DynamicObject erPublicReimburseDyn) {
        // Only this top-level instance keeps the bill and fills the map; the fields above are
        // filled on the children.
        this.erPublicReimburseDyn = erPublicReimburseDyn;
        DynamicObjectCollection expenseEntryCol =
            erPublicReimburseDyn.getDynamicObjectCollection("expenseentryentity");
        // A bill with no expense entries leaves the map empty, so handleAfterPush finds no entries
        // to keep and rolls the bill back.
        if (expenseEntryCol.isEmpty()) {
            return;
        }
        Set<Long> purReceiptEntryIdSet = new HashSet<>();
        Set<String> purReceiptEntryIdStrSet = new HashSet<>();
        String wbSrcEntryId;
        PurInvoiceRelateErpublicReimburse invoiceRelated;
        for (DynamicObject expEntry : expenseEntryCol) {
            invoiceRelated = new PurInvoiceRelateErpublicReimburse();
            invoiceRelated.expenseEntryId = expEntry.getString("id");
            invoiceRelated.expenseEntry = expEntry;
            wbSrcEntryId = expEntry.getString("wbsrcentryid");
            invoiceRelated.purReceiptEntryId = expEntry.getString("wbsrcentryid");
            // The source entry id is kept twice: as Long for the receipt query and as String for
            // the invoice query and the matching below.
            purReceiptEntryIdSet.add(Long.valueOf(wbSrcEntryId));
            purReceiptEntryIdStrSet.add(wbSrcEntryId);
            expenseEntryIdInvoiceRelatedMap.put(invoiceRelated.expenseEntryId, invoiceRelated);
        }
        // 获取 收货单分录关联的采购发票
        DynamicObjectCollection purInvoiceCol = queryRelatedPurInvoice(purReceiptEntryIdStrSet);
        // 插入至对公费用发票分录
        insertErInvoiceEntry(purInvoiceCol, erPublicReimburseDyn);
        // 获取 对公费用 对应的收货单
        DynamicObjectCollection purReceiptEntryCol = queryPurReceiptEntry(purReceiptEntryIdSet);
        Set<String> purOrderEntryIdSet = new HashSet<>();
        for (DynamicObject purReceiptEntry : purReceiptEntryCol) {
            // Receipt entry ids are compared as strings with each child's wbsrcentryid, so every
            // child that comes from this receipt line gets its purchase order entry id.
            expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated1) -> {
                if (purReceiptEntry.getString("materialentry.id").equals(invoiceRelated1.purReceiptEntryId)) {
                    invoiceRelated1.purOrderEntryId = purReceiptEntry.getString("materialentry.poentryid");
                    purOrderEntryIdSet.add(invoiceRelated1.purOrderEntryId);
                }
            });
        }
        // 查询采购订单分录关联的采购发票
        DynamicObjectCollection purInvoiceEntryCol = queryPurInvoiceEntry(purOrderEntryIdSet);
        // Without purchase invoices on the order lines, no mall order or invoice data can be
        // found, so the children keep null invoice fields and invoiceEntryId.
        if (purInvoiceEntryCol.isEmpty()) {
            return;
        }
        Set<Long> ecOrderPkSet = new HashSet<>();
        for (DynamicObject purInvoiceEntry : purInvoiceEntryCol) {
            expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated1) -> {
                if (purInvoiceEntry.getString("entryentity1.poentryid1").equals(invoiceRelated1.purOrderEntryId)) {
                    invoiceRelated1.ecOrderPk = purInvoiceEntry.getLong("entryentity1.ecorder");
                    invoiceRelated1.invoiceType = purInvoiceEntry.getString("invtypeid.number");
                    // A zero or null order key means the invoice line has no mall order, so it is
                    // left out of the order query.
                    if (invoiceRelated1.ecOrderPk != null && invoiceRelated1.ecOrderPk != 0) {
                        ecOrderPkSet.add(invoiceRelated1.ecOrderPk);
                    }
                }
            });
        }
        Set<String> ecEntityKeySet = new HashSet<>();
        for (Long ecOrderPk : ecOrderPkSet) {
            // Several orders can resolve to the same platform, so the set reduces them to one
            // entity key per platform.
            ecEntityKeySet.add(MalNewOrderUtils.getPlatformId(MalNewOrderUtils.getPlatformByEcOrderPk(ecOrderPk)));
        }
        // Orders whose platform yields no entity key add null, which must not be used as a query
        // entity.
        ecEntityKeySet.remove(null);
        if (ecEntityKeySet.isEmpty()) {
            return;
        }

        // 批量查询mal订单
        DynamicObjectCollection ecOrderDynCol = new DynamicObjectCollection();
        for (String ecEntityKey : ecEntityKeySet) {
            // Every order key is queried against every platform entity, so each entity returns
            // only the orders it holds and the results are merged.
            ecOrderDynCol.addAll(queryEcOrderDynCol(ecOrderPkSet, ecEntityKey));
        }
        for (DynamicObject ecOrderDyn : ecOrderDynCol) {
            expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated1) -> {
                if (invoiceRelated1.ecOrderPk != null
                    && ecOrderDyn.getLong("id") == invoiceRelated1.ecOrderPk) {
                    invoiceRelated1.invoiceCode = ecOrderDyn.getString("invoicecode");
                    invoiceRelated1.invoiceNo = ecOrderDyn.getString("invoiceid");
                    invoiceRelated1.invoiceAmount = ecOrderDyn.getBigDecimal("invoiceamount");
                    invoiceRelated1.invoiceTax = ecOrderDyn.getBigDecimal("invoicetax");
                }
            });
        }

        // 补充发票分录id
        DynamicObjectCollection erInvoiceEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("invoiceentry");
        // These invoice entries include the ones just inserted from purchase invoices, whose ids
        // were set in advance, so a match by invoice number can record their id.
        for (DynamicObject erInvoiceEntry : erInvoiceEntryCol) {
            expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated1) -> {
                if (erInvoiceEntry.getString("invoiceno").equals(invoiceRelated1.invoiceNo)) {
                    invoiceRelated1.invoiceEntryId = erInvoiceEntry.getString("id");
                }
            });
        }
    }

    /**
     * 触发 关联
     *
     * @return PurInvoiceRelateErpublicReimburse
     */
    public PurInvoiceRelateErpublicReimburse related() {
        // Throws when the instance came from the no-argument constructor, since there is no bill
        // pk to reload.
        if (this.erPublicReimburseDyn == null) {
            throw new KDBizException("can not related");
        }
        // Works on a fresh copy loaded by pk, so the invoice entry ids it links point at stored
        // rows only after the in-memory bill has been saved, as handleAfterPush does.
        processInvoiceAndExpenseEntry(
            BusinessDataServiceHelper.loadSingle(this.erPublicReimburseDyn.getPkValue(), ER_PUBLICREIMBURSEBILL));
        return this;
    }

    /**
     * 生单后处理：重算退货金额、收款信息分录及发票税率，并保存
     *
     * @return PurInvoiceRelateErpublicReimburse
     */
    public PurInvoiceRelateErpublicReimburse handleAfterPush() {
        // Steps run in order: the return recalculation sets approveamount and prunes expense
        // entries, and the account entry then reads both before the save.
        if (this.erPublicReimburseDyn == null) {
            throw new KDBizException("can not handleAfterPush");
        }
        // 处理退货对金额的影响，重新计算，如果退完则不允许生成
        recalForReceiptReturn();
        // 重算收款信息分录金额
        handleAccountEntry();
        // 根据发票税额与金额计算对公费用发票分录税率
        handleErInvoiceEntry();
        // 保存生单对象
        saveErPublicReimburseBill(this.erPublicReimburseDyn);
        return this;
    }

    /**
     * 处理退货对金额的影响，重新计算
     */
    private void recalForReceiptReturn() {
        // Collects the purchase order entry of every child; the service returns return totals
        // keyed by these ids.
        Set<String> poEntryIds = new HashSet<>(expenseEntryIdInvoiceRelatedMap.size());
        expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
            poEntryIds.add(invoiceRelated.purOrderEntryId);
        });
        // One-element array so the lambdas below can keep lowering the header total.
        BigDecimal[] approveamount = {this.erPublicReimburseDyn.getBigDecimal("approveamount")};
        IPurOrderService purOrderService = ServiceFactory.getService(IPurOrderService.class);
        Map<String, Map<String, BigDecimal>> poEntryIdRetMap =
            purOrderService.collectDataForReceiptAndReturn(poEntryIds);
        poEntryIdRetMap.forEach((poEntryId, retMap) -> {
            expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
                // Tax-inclusive fields lose the return's tax-inclusive total, tax fields lose the
                // return tax, and amount and price fields lose the return amount; local-currency
                // fields use the local totals. Example: expenseamount 500 with sumrecrettaxamount
                // 200 leaves 300.
                if (invoiceRelated.purOrderEntryId.equals(poEntryId)) {
                    approveamount[0] = approveamount[0].subtract(retMap.get("sumrecretloctaxamount"));

                    BigDecimal expenseamount = invoiceRelated.expenseEntry.getBigDecimal("expenseamount");
                    invoiceRelated.expenseEntry.set("expenseamount",
                        expenseamount.subtract(retMap.get("sumrecrettaxamount")));
                    BigDecimal currexpenseamount = invoiceRelated.expenseEntry.getBigDecimal("currexpenseamount");
                    invoiceRelated.expenseEntry.set("currexpenseamount",
                        currexpenseamount.subtract(retMap.get("sumrecretloctaxamount")));
                    BigDecimal expeapproveamount = invoiceRelated.expenseEntry.getBigDecimal("expeapproveamount");
                    invoiceRelated.expenseEntry.set("expeapproveamount",
                        expeapproveamount.subtract(retMap.get("sumrecrettaxamount")));
                    BigDecimal expeapprovecurramount =
                        invoiceRelated.expenseEntry.getBigDecimal("expeapprovecurramount");
                    invoiceRelated.expenseEntry.set("expeapprovecurramount",
                        expeapprovecurramount.subtract(retMap.get("sumrecretloctaxamount")));
                    BigDecimal orientryamount = invoiceRelated.expenseEntry.getBigDecimal("orientryamount");
                    invoiceRelated.expenseEntry.set("orientryamount",
                        orientryamount.subtract(retMap.get("sumrecretamount")));
                    BigDecimal taxamount = invoiceRelated.expenseEntry.getBigDecimal("taxamount");
                    invoiceRelated.expenseEntry.set("taxamount", taxamount.subtract(retMap.get("sumrecrettax")));
                    BigDecimal price = invoiceRelated.expenseEntry.getBigDecimal("price");
                    invoiceRelated.expenseEntry.set("price", price.subtract(retMap.get("sumrecretamount")));
                    BigDecimal curprice = invoiceRelated.expenseEntry.getBigDecimal("curprice");
                    invoiceRelated.expenseEntry.set("curprice",
                        curprice.subtract(retMap.get("sumrecretlocamount")));
                    BigDecimal approvetax = invoiceRelated.expenseEntry.getBigDecimal("approvetax");
                    invoiceRelated.expenseEntry.set("approvetax", approvetax.subtract(retMap.get("sumrecrettax")));
                }
            });
        });
        // All four header amounts take the reduced total. Example: approveamount 1000 with 300 of
        // returns in local currency becomes 700 for each.
        this.erPublicReimburseDyn.set("reimburseamount", approveamount[0]);
        this.erPublicReimburseDyn.set("approveamount", approveamount[0]);
        this.erPublicReimburseDyn.set("payamount", approveamount[0]);
        this.erPublicReimburseDyn.set("notpayamount", approveamount[0]);

        DynamicObjectCollection erEntryCol =
            this.erPublicReimburseDyn.getDynamicObjectCollection("expenseentryentity");
        // The expense entry collection is rebuilt from the map, so an entry is kept only while its
        // expenseamount stays above zero; an amount of zero or less means fully returned.
        erEntryCol.clear();
        Collection<PurInvoiceRelateErpublicReimburse> invoiceRelateds = expenseEntryIdInvoiceRelatedMap.values();
        for (PurInvoiceRelateErpublicReimburse invoiceRelated : invoiceRelateds) {
            // 判断费用退货是否全退
            if (invoiceRelated.expenseEntry != null && invoiceRelated.expenseEntry
                .getBigDecimal("expenseamount").compareTo(BigDecimal.ZERO) > 0) {
                erEntryCol.add(invoiceRelated.expenseEntry);
            }
        }
        // When every entry is fully returned, the bill is deleted before the error is raised, so
        // no empty bill remains.
        if (erEntryCol.isEmpty()) {
            rollback();
            throw new KDBizException(ResManager.loadKDString("关联订单已全部退货，无法生成对公报销单。",
                "PurInvoiceRelateErpublicReimburse_0", "scm-pur-mservice"));
        }
    }

    /**
     * 回滚
     */
    private void rollback() {
        // Uses the same option values as the save: strict mode off and the right check marked as
        // held.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationServiceHelper.executeOperate("delete", ER_PUBLICREIMBURSEBILL,
            new Object[] {erPublicReimburseDyn.getPkValue()}, option);
    }

    /**
     * 重算收款信息分录金额，并生成脱敏的付款账号
     */
    private void handleAccountEntry() {
        DynamicObjectCollection accountEntryCol = this.erPublicReimburseDyn.getDynamicObjectCollection("accountentry");
        BigDecimal approveAmount = this.erPublicReimburseDyn.getBigDecimal("approveamount");
        BigDecimal expenseAmount = BigDecimal.ZERO;
        // Adds the expenseamount of every child, read after the return recalculation, to give the
        // original-currency amount for the account entry.
        for (PurInvoiceRelateErpublicReimburse purInvoiceRelateErpublicReimburse : this.expenseEntryIdInvoiceRelatedMap.values()) {
            if (purInvoiceRelateErpublicReimburse.expenseEntry != null) {
                expenseAmount = expenseAmount.add(purInvoiceRelateErpublicReimburse.expenseEntry.getBigDecimal("expenseamount"));
            }
        }
        // Only the first account entry is updated and kept; any other account entries are dropped
        // by the clear and re-add below.
        if (!accountEntryCol.isEmpty()) {
            DynamicObject accountEntry = accountEntryCol.get(0);
            accountEntry.set("orireceiveamount", expenseAmount);
            accountEntry.set("receiveamount", approveAmount);
            accountEntry.set("accnotpayamount", approveAmount);
            accountEntry.set("oriaccnotpayamount", expenseAmount);
            String payeraccount = accountEntry.getString("payeraccount");
            if (StringUtils.isNotBlank(payeraccount) && payeraccount.length() > 4) {
                // Keeps the first four and last five characters around six asterisks. Example:
                // "1234567890123456" becomes "1234******23456".
                String payeraccount01 = payeraccount.substring(0, 4) + "******" + payeraccount.substring(payeraccount.length() - 5);
                accountEntry.set("payeraccount01", payeraccount01);
            }
            accountEntryCol.clear();
            accountEntryCol.add(accountEntry);
        }
    }

    /**
     * 根据发票税额与金额计算对公费用发票分录税率
     */
    private void handleErInvoiceEntry() {
        DynamicObjectCollection erInvoiceEntryCol = this.erPublicReimburseDyn.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject erInvoiceEntry : erInvoiceEntryCol) {
            for (PurInvoiceRelateErpublicReimburse purInvoiceRelateErpublicReimburse : this.expenseEntryIdInvoiceRelatedMap.values()) {
                // A zero invoice amount is skipped so the division below cannot fail.
                if (erInvoiceEntry.getString("id").equals(purInvoiceRelateErpublicReimburse.invoiceEntryId)
                    && BigDecimal.ZERO.compareTo(purInvoiceRelateErpublicReimburse.invoiceAmount) != 0) {
                    // Rate is tax divided by amount at four decimals, half up, times 100. Example:
                    // tax 13 and amount 100 give 0.1300, stored as "13.0000".
                    erInvoiceEntry.set("alltaxrate", purInvoiceRelateErpublicReimburse.invoiceTax.divide(purInvoiceRelateErpublicReimburse.invoiceAmount, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).toPlainString());
                }
            }
        }
    }

    /**
     * 处理 发票及费用明细
     *
     */
    private void processInvoiceAndExpenseEntry(DynamicObject erPublicReimburseDyn) {
        DynamicObjectCollection invoiceAndExpenseEntryCol =
            Objects.requireNonNull(erPublicReimburseDyn).getDynamicObjectCollection("invoiceandexpense");
        DynamicObjectCollection expenseEntryCol =
            erPublicReimburseDyn.getDynamicObjectCollection("expenseentryentity");
        // Copies each child's invoice type, code and number onto the expense entry with the same
        // id.
        for (DynamicObject expEntry : expenseEntryCol) {
            expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
                if (expEntry.getString("id").equals(expEntryId)) {
                    expEntry.set("invoicetypeitem", invoiceRelated.invoiceType);
                    expEntry.set("invoicelink", invoiceRelated.invoiceCode);
                    expEntry.set("invoiceno_entry", invoiceRelated.invoiceNo);
                }
            });
        }
        // Adds one link row per child, pairing its expense entry id with its invoice entry id,
        // which stays null when no invoice entry matched.
        expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
            DynamicObject invoiceAndExpense = new DynamicObject(invoiceAndExpenseEntryCol.getDynamicObjectType());
            invoiceAndExpense.set("expenseentryid", expEntryId);
            invoiceAndExpense.set("invoiceentryid", invoiceRelated.invoiceEntryId);
            invoiceAndExpenseEntryCol.add(invoiceAndExpense);
        });
        saveErPublicReimburseBill(erPublicReimburseDyn);
    }

    private OperationResult saveErPublicReimburseBill(DynamicObject erPublicReimburseDyn) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        // Saves with strict mode off and the right check marked as held; a failed result is logged
        // and turned into a KDBizException carrying its error details.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", ER_PUBLICREIMBURSEBILL,
            new DynamicObject[] {erPublicReimburseDyn}, option);
        if (!operationResult.isSuccess()) {
            log.warn("保存对公报销单失败：" + ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
        }
        return operationResult;
    }

    /**
     * 插入至对公费用发票分录
     *
     * @param purInvoiceCol
     * @param erPublicReimburseDyn
     */
    private void insertErInvoiceEntry(DynamicObjectCollection purInvoiceCol, DynamicObject erPublicReimburseDyn) {
        DynamicObjectCollection erInvoiceEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("invoiceentry");
        // One id is generated for each purchase invoice row so the new entries carry ids before
        // saving; the constructor later reads these ids when it matches by invoice number.
        long[] pks = DBServiceHelper.genLongIds("t_er_pubinvoiceandexpense", purInvoiceCol.size());
        int index = 0;
        // 发票分录可能没有 invaddr 字段，先判断
        boolean isHasInvAddr = erInvoiceEntryCol.getDynamicObjectType().getProperties().containsKey("invaddr");
        for (DynamicObject purInvoiceEntry : purInvoiceCol) {
            DynamicObject erInvoiceEntry = new DynamicObject(erInvoiceEntryCol.getDynamicObjectType());
            erInvoiceEntry.set("id", pks[index++]);
            erInvoiceEntry.set("invoicetype", purInvoiceEntry.getString("invtypeid.number"));
            erInvoiceEntry.set("invoicecode", purInvoiceEntry.getString("entryentity.invcode"));
            erInvoiceEntry.set("invoiceno", purInvoiceEntry.getString("entryentity.invno"));
            erInvoiceEntry.set("serialno", purInvoiceEntry.getString("entryentity.invserialnum"));
            erInvoiceEntry.set("invoicedate", purInvoiceEntry.getDate("entryentity.invdate"));
            erInvoiceEntry.set("totalamount", purInvoiceEntry.getString("entryentity.invamount"));
            erInvoiceEntry.set("taxamount_invoice", purInvoiceEntry.getString("entryentity.invtax"));
            erInvoiceEntry.set("invoicenotaxamount", purInvoiceEntry.getString("entryentity.invoiceamount"));
            erInvoiceEntry.set("invoicefrom", "5");
            // Each copied invoice counts as one.
            erInvoiceEntry.set("count", BigDecimal.ONE);
            String invremark = purInvoiceEntry.getString("entryentity.invremark");
            erInvoiceEntry.set("remark_invoice",
                invremark != null && invremark.length() > 255 ? invremark.substring(0, 255) : invremark);
            if (isHasInvAddr) {
                erInvoiceEntry.set("invaddr", purInvoiceEntry.getString("entryentity.invaddr"));
            }
            erInvoiceEntryCol.add(erInvoiceEntry);
        }
    }

    /**
     * 获取 对公费用关联的发票
     *
     * @param purReceiptEntryIdSet
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection queryRelatedPurInvoice(Set<String> purReceiptEntryIdSet) {
        if (purReceiptEntryIdSet == null || purReceiptEntryIdSet.isEmpty()) {
            return new DynamicObjectCollection();
        }
        String selectField = "invtypeid.number,entryentity.invcode,entryentity.invno,entryentity.invamount,"
            + "entryentity.invtax,entryentity.invoiceamount,entryentity.invdate,entryentity.invaddr,entryentity.invremark,entryentity.invserialnum";
        Set<String> invCodeSet = new HashSet<>(purReceiptEntryIdSet.size());
        // Finds purchase invoices whose entryentity1 lines come from the given receipt entries and
        // returns their invoice detail lines.
        DynamicObjectCollection res = QueryServiceHelper.query("pur_invoice", selectField,
            new QFilter[] {new QFilter("entryentity1.srcentryid1", "in", purReceiptEntryIdSet)});
        // Set.add returns false for a code/number pair already seen, so only the first row of each
        // invoice is kept. Example: two rows "A/1" keep one.
        res.removeIf(purInvoiceEntry -> !invCodeSet.add(purInvoiceEntry.getString("entryentity.invcode") + "/"
            + purInvoiceEntry.getString("entryentity.invno")));
        return res;
    }

    /**
     * 获取 电商订单的发票信息
     *
     * @param ecOrderPkSet
     * @param ecEntityKey
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection queryEcOrderDynCol(Set<Long> ecOrderPkSet, String ecEntityKey) {
        // Called once per platform entity with the full key set, returning each order's invoice
        // code, number, amount and tax.
        return QueryServiceHelper.query(ecEntityKey,
            "id," + "invoicecode," + "invoiceid," + "invoiceamount," + "invoicetax",
            new QFilter[] {new QFilter("id", "in", ecOrderPkSet)});
    }

    /**
     * 获取 对公费用关联的采发发票
     *
     * @param purOrderEntryIdSet
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection queryPurInvoiceEntry(Set<String> purOrderEntryIdSet) {
        // Returns invoice type and the mall order of every purchase invoice line pointing at the
        // given purchase order entries.
        return QueryServiceHelper.query("pur_invoice",
            "invtypeid.number," + "supplier.id," + "entryentity1.ecorder," + "entryentity1.poentryid1",
            new QFilter[] {new QFilter("entryentity1.poentryid1", "in", purOrderEntryIdSet)});
    }

    /**
     * 获取 对公费用关联的收货单
     *
     * @param purReceiptEntryIdSet
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection queryPurReceiptEntry(Set<Long> purReceiptEntryIdSet) {
        // Maps receipt entry ids to their purchase order entry ids.
        return QueryServiceHelper.query("pur_receipt",
            "id," + "materialentry.id," + "materialentry.poentryid",
            new QFilter[] {new QFilter("materialentry", "in", purReceiptEntryIdSet)});
    }

    /**
     * 删除对公报销单后，清空关联采购发票的收款类型、付款类型
     *
     * @param erBillnos 对公报销单编号
     */
    public void writeBackPurInvAfterDelErPublicReimburse(List<String> erBillnos) {
        String selectFields = "billno,entryentity1.isentrypay,entryentity1.entrypaytype,entryentity1.entrypaybillno";
        // The filter selects invoices that have any matching line, and each invoice comes back
        // with all its lines, so each line is checked again.
        DynamicObject[] purInvoiceDyns = BusinessDataServiceHelper.load("pur_invoice", selectFields,
            new QFilter[] {new QFilter("entryentity1.entrypaytype", "=", "2")
                .and("entryentity1.entrypaybillno", "in", erBillnos)}, null);
        List<String> billNos = new ArrayList<>(purInvoiceDyns.length);
        if (purInvoiceDyns.length > 0) {
            for (DynamicObject purInvoiceDyn : purInvoiceDyns) {
                DynamicObjectCollection entryCol = purInvoiceDyn.getDynamicObjectCollection("entryentity1");
                for (DynamicObject entry : entryCol) {
                    // Only lines marked with pay type "2" and one of the deleted bill numbers are
                    // cleared; other lines of the same invoice keep their values.
                    if (!"2".equals(entry.getString("entrypaytype"))
                        || !erBillnos.contains(entry.getString("entrypaybillno"))) {
                        continue;
                    }
                    entry.set("isentrypay", "");
                    entry.set("entrypaytype", "");
                    entry.set("entrypaybillno", "");
                }
                // Every loaded invoice is recorded for the log, since each has at least one
                // matching line.
                billNos.add(purInvoiceDyn.getString("billno"));
            }
            log.info("对公报销单" + erBillnos + "删除反写发票签收单：" + billNos);
            SRMStoreDataTraceHelper.saveStoreData(purInvoiceDyns);
        }
    }

    /**
     * 保存对公报销单后，回填关联采购发票的收款类型、付款类型
     *
     * @param erPks 对公报销单pk
     */
    public void writeBackPurInvAfterSaveErPublicReimburse(List<Long> erPks) {
        Map<Long, String> receiptEntryIdErBillNoMap = new HashMap<>(32);
        // Only expense entries taken from purchase receipts are read; try-with-resources closes
        // the data set.
        try (DataSet erDs = QueryServiceHelper.queryDataSet(PurInvoiceRelateErpublicReimburse.class.getName(),
            "er_publicreimbursebill", "billno,expenseentryentity.wbsrcbillid,expenseentryentity.wbsrcentryid",
            new QFilter[] {new QFilter("id", "in", erPks).and("expenseentryentity.wbsrcbilltype", "=", "pur_receipt")},
            null)) {
            erDs.forEach(row -> {
                // If two rows share a receipt entry, the later row's bill number replaces the
                // earlier one.
                receiptEntryIdErBillNoMap.put(row.getLong("expenseentryentity.wbsrcentryid"), row.getString("billno"));
            });
        }
        log.info("反写数据receiptEntryIdErBillnoMap：" + receiptEntryIdErBillNoMap);
        if (receiptEntryIdErBillNoMap.isEmpty()) {
            return;
        }
        Map<String, String> poentryIdErBillNoMap = new HashMap<>();
        try (DataSet purReceiptDs = QueryServiceHelper.queryDataSet(PurInvoiceRelateErpublicReimburse.class.getName(),
            "pur_receipt", "materialentry.id, materialentry.pobillid,materialentry.poentryid",
            new QFilter[] {new QFilter("materialentry.id", "in", receiptEntryIdErBillNoMap.keySet())}, null)) {
            purReceiptDs.forEach(row -> {
                // Several receipt entries on one purchase order entry keep only the last bill
                // number seen.
                poentryIdErBillNoMap.put(row.getString("materialentry.poentryid"),
                    receiptEntryIdErBillNoMap.get(row.getLong("materialentry.id")));
            });
        }
        // Hands the mapping to the shared write-back, which marks the matching invoice lines.
        writeBackPurInvByPoentryIdErBillNoMap(poentryIdErBillNoMap);
    }

    /**
     * 通过采购订单分录id和对公报销单编号Map 反写采购发票的收款类型、付款类型
     *
     * @param poentryIdErBillNoMap
     */
    public void writeBackPurInvByPoentryIdErBillNoMap(Map<String, String> poentryIdErBillNoMap) {
        log.info("反写数据poentryIdErBillNoMap：" + poentryIdErBillNoMap);
        if (poentryIdErBillNoMap.isEmpty()) {
            return;
        }
        String selectFields =
            "entryentity1.isentrypay,entryentity1.entrypaytype,entryentity1.entrypaybillno,entryentity1.poentryid1";
        DynamicObject[] purInvoiceDyns = BusinessDataServiceHelper.load("pur_invoice", selectFields,
            new QFilter[] {new QFilter("cfmstatus", "=", "B").and("entryentity1.poentryid1", "in",
                poentryIdErBillNoMap.keySet())}, null);
        if (purInvoiceDyns.length > 0) {
            for (DynamicObject purInvoiceDyn : purInvoiceDyns) {
                DynamicObjectCollection entryCol = purInvoiceDyn.getDynamicObjectCollection("entryentity1");
                for (DynamicObject entry : entryCol) {
                    if (!poentryIdErBillNoMap.containsKey(entry.getString("poentryid1"))) {
                        continue;
                    }
                    // Marks the line as paid with pay type "2" and the bill number; the delete
                    // write-back looks for exactly this pay type and bill number to undo the mark.
                    entry.set("isentrypay", "1");
                    entry.set("entrypaytype", "2");
                    entry.set("entrypaybillno", poentryIdErBillNoMap.get(entry.getString("poentryid1")));
                }
            }
            // Saves all loaded invoices through the store helper after the lines have been set.
            SRMStoreDataTraceHelper.saveStoreData(purInvoiceDyns);
        }
    }

}
