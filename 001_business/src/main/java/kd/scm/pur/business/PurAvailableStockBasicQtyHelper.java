/*
 * Computes how much of each purchase order entry can still be pushed down, in basic units and
 * order units, and how much basic quantity outbound bills already hold against an order entry. The
 * two order queries load order rows. OrderAvailableStockQtyHelper turns those rows into remaining
 * basic quantities, and this class converts them to order units using material and measure-unit
 * records read from cache in one batch. The outbound-bill methods sum or read basic quantities
 * straight from query data sets. The last three methods return fixed field and operation names
 * used for write-back and validation. Apart from the logger, no state is shared between calls.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.SRMBillEntityTypeHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.sccore.business.OrderAvailableStockQtyHelper;
import kd.scm.sccore.business.SalOutStockAvailableBasicQtyHelper;

/**
 * 可下推剩余基本数量计算助手
 */
public final class PurAvailableStockBasicQtyHelper {

    /**
     * Every method checks isInfoEnabled before logging, so the JSON serialization of large maps
     * only runs when info logging is on.
     */
    private static final Log log = LogFactory.getLog(PurAvailableStockBasicQtyHelper.class);

    /**
     * 采购订单-按分录id查询
     *
     * @param orderEntryIds 采购订单分录id
     * @param customParamMap 自定义参数
     */
    public static List<DynamicObject> queryOrderData(Collection<Long> orderEntryIds, Map<String, String> customParamMap) {
        // 拼接字段
        Collection<String> properties = OrderAvailableStockQtyHelper.assmibleMustProperties();
        // qty is added so that assembleOrderAvailableBasicQty can fall back to the full order
        // quantity when no unit conversion exists; the collection returned by the helper must
        // accept additions.
        properties.add("qty");
        String entityFields = SRMBillEntityTypeHelper.getEntityFields("pur_order", properties);
        // Matches on the order entry primary key; callers then key their results by the
        // orderentryid field of each returned row.
        QFilter filter = new QFilter("materialentry.id", "in", orderEntryIds);
        return OrderAvailableStockQtyHelper.queryOrderData(filter, entityFields, null, customParamMap);
    }

    /**
     * 采购订单-按poentryid查询
     *
     * @param coreEntryIds 订单poentryid
     * @param customParamMap 自定义参数
     */
    public static List<DynamicObject> queryOrderDataCoreEntryIds(Collection<String> coreEntryIds, Map<String, String> customParamMap) {
        // 拼接字段
        Collection<String> properties = OrderAvailableStockQtyHelper.assmibleMustProperties();
        properties.add("qty");
        // customParamMap must not be null here; the field named by valueproperty (default
        // relateoutstockbaseqty) is loaded so that assembleOrderVerifyBasicQty can read the
        // already-linked basic quantity from each row.
        String valueProperty = customParamMap.getOrDefault("valueproperty", "relateoutstockbaseqty");
        properties.add(valueProperty);
        String entityFields = SRMBillEntityTypeHelper.getEntityFields("pur_order", properties);
        // Filters on the poentryid string field rather than the entry id, so callers pass those
        // string keys.
        QFilter filter = new QFilter("materialentry.poentryid", "in", coreEntryIds);
        return OrderAvailableStockQtyHelper.queryOrderData(filter, entityFields, null, customParamMap);
    }

    /**
     * 拼接采购订单可下推的数量与基本数量
     * @param orderEntryIds 采购订单分录id
     * @param customParamMap 自定义参数
     * @return Map<orderEntryId, Map<qty|basicqty, BigDecimal>>
     */
    public static Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty(Collection<Long> orderEntryIds, Map<String, String> customParamMap) {
        // Null or empty input is rejected before any query runs, because an empty "in" filter
        // would serve no purpose.
        if(orderEntryIds == null || orderEntryIds.isEmpty()){
            throw new RuntimeException(ResManager.loadKDString("参数:orderEntryIds不允许为空，请检查入参。", "PurAvailableStockBasicQtyHelper_0", "scm-pur-business"));
        }
        // 采购订单数据
        List<DynamicObject> orderData = queryOrderData(orderEntryIds, customParamMap);
        // 组建采购订单剩余可下推默认值
        Map<Long, BigDecimal> orderAvailableBasicQty = OrderAvailableStockQtyHelper.assembleOrderAvailableBasicCustomQty(orderData, customParamMap);
        // Ids are gathered first so that materials and units are each loaded with a single cache
        // read instead of one read per row; both unit and basic unit go into one set because the
        // conversion below needs both.
        Collection<Long> materialIds = new HashSet<>(1024);
        Collection<Long> unitIds = new HashSet<>(1024);
        for(DynamicObject order: orderData){
            materialIds.add(order.getLong("material"));
            unitIds.add(order.getLong("unit"));
            unitIds.add(order.getLong("basicunit"));
        }
        Map<Object, DynamicObject> materialCaches = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(),"bd_material");
        Map<Object, DynamicObject> measureunitsCache = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(),"bd_measureunits");

        Map<String, BigDecimal> rowMap = null;
        Map<Long, Map<String, BigDecimal>> orderAvailableDataMap = new HashMap<>(1024);
        BigDecimal convQty = BigDecimal.ZERO;
        BigDecimal convBasicQty = BigDecimal.ZERO;
        for(DynamicObject order: orderData){
            Long entryId = order.getLong("orderentryid");
            BigDecimal orderBasicQty = orderAvailableBasicQty.get(entryId);
            BigDecimal qty = order.getBigDecimal("qty");
            BigDecimal basicQty = order.getBigDecimal("basicqty");

            Object material = order.get("material");
            Object unit = order.get("unit");
            Object basicunit = order.get("basicunit");

            if(material.equals(0L)){
                convQty = orderBasicQty;
                convBasicQty = orderBasicQty;
            }
            // This if/else sets both output values for every row. When the order unit equals the
            // basic unit, the remaining basic quantity is also the remaining quantity, e.g. 5
            // remaining basic gives qty 5 and basicqty 5.
            if(unit.equals(basicunit)){
                convQty = orderBasicQty;
                convBasicQty = orderBasicQty;
            } else {
                // orderAvailableBasicQty是可出库剩余的基本数量
                // 这是计算出来的基本数量要换算成可出库剩余数量
                convBasicQty = orderAvailableBasicQty.get(entryId);
                // Converts the remaining basic quantity from the basic unit to the order unit
                // using the material's conversion; e.g. with 1 order unit = 12 basic units, 24
                // remaining basic becomes 2.
                convQty = CommonUtil.getDesQtyConv(materialCaches.get(material), measureunitsCache.get(basicunit), orderBasicQty, measureunitsCache.get(unit));
                // A null or zero result is treated as meaning the material has no conversion
                // between the two units.
                if(convQty == null || convQty.compareTo(BigDecimal.ZERO) == 0){
                    // 无法换算且基本数量不一致（已部分下推）时抛错
                    if(orderBasicQty.compareTo(basicQty) != 0){
                        throw new KDException(new ErrorCode("", ResManager.loadKDString("由于当前转换的单据行中物料不存在计量单位换算关系，无法支持部分下推业务。","PurAvailableStockBasicQtyHelper_1","scm-pur-business")));
                    }
                    convQty = qty;
                    convBasicQty = basicQty;
                }

            }
            // A fresh map per entry with exactly the keys basicqty and qty, which is the shape
            // documented for the return value.
            rowMap = new HashMap<>(2);
            rowMap.put("basicqty", convBasicQty);
            rowMap.put("qty", convQty);
            orderAvailableDataMap.put(entryId, rowMap);
        }
        // The caches and id sets are emptied once the loop no longer needs them; only
        // orderAvailableDataMap leaves the method.
        materialCaches.clear();
        measureunitsCache.clear();
        materialIds.clear();
        unitIds.clear();
        if ( log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#getOrderStockBasicQty#orderAvailableDataMap:{}", SerializationUtils.toJsonString(orderAvailableDataMap));
        }
        return orderAvailableDataMap;
    }

    /**
     * Input keys are poentryid strings, and values are the basic quantities submitted now;
     * customParamMap must not be null. For each order row the result is the smaller of the
     * helper's remaining basic quantity and (order basic − linked basic + submitted basic). For
     * example, order 100, linked 70 including this submission's 30 gives 100 − 70 + 30 = 60; if
     * the helper reports 50, the result is 50. The empty-input message is the same one used for
     * orderEntryIds.
     */
    public static Map<String, BigDecimal> assembleOrderVerifyBasicQty(Map<String,BigDecimal> coreEntryIdBasicQtyMap, Map<String, String> customParamMap) {
        if(coreEntryIdBasicQtyMap == null || coreEntryIdBasicQtyMap.isEmpty()){
            throw new RuntimeException(ResManager.loadKDString("参数:orderEntryIds不允许为空，请检查入参。", "PurAvailableStockBasicQtyHelper_0", "scm-pur-business"));
        }
        String valueProperty = customParamMap.getOrDefault("valueproperty", "relateoutstockbaseqty");
        // 采购订单数据
        List<DynamicObject> orderData = queryOrderDataCoreEntryIds(coreEntryIdBasicQtyMap.keySet(), customParamMap);
        // 组建采购订单剩余可下推
        Map<String, BigDecimal> orderAvailableBasicQtyMap = OrderAvailableStockQtyHelper.assembleOrderAvailableBasicQty(orderData);
        // 组建采购订单基本数量
        Map<Long, BigDecimal> orderBasicQtyMap = OrderAvailableStockQtyHelper.assembleOrderBasicQty(orderData, customParamMap);
        Map<String, BigDecimal> orderAvailableDataMap = new HashMap<>(1024);
        for (DynamicObject order : orderData) {
            String poentryid = order.getString("poentryid");
            // 本次提交的基本数量
            BigDecimal coreSumBasicQty = coreEntryIdBasicQtyMap.get(poentryid);
            Long entryId = order.getLong("orderentryid");
            // 获取订单关联出库基本数量
            BigDecimal valuePropertyBasicQty = order.getBigDecimal(valueProperty);
            // 组建采购订单剩余可下推基本数量
            BigDecimal orderAvailableBasicQty = orderAvailableBasicQtyMap.getOrDefault(poentryid, BigDecimal.ZERO);
            // 组建采购订单基本数量
            BigDecimal orderBasicQty = orderBasicQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
            // 订单可下推计算公式:订单基本数量-已关联数量+本次提交数量
            BigDecimal availableValueBasicQty = orderBasicQty.subtract(valuePropertyBasicQty).add(coreSumBasicQty);
            // 取两者中较小的那个
            orderAvailableDataMap.put(poentryid, orderAvailableBasicQty.compareTo(availableValueBasicQty) <= 0 ? orderAvailableBasicQty:availableValueBasicQty);
        }
        if ( log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyService#getOrderStockBasicQty#rowMap:{}", SerializationUtils.toJsonString(orderAvailableDataMap));
        }
        return orderAvailableDataMap;
    }

    /**
     * 根据ERP返回的数量组建采购订单剩余收货基本数量
     * @param orders 采购订单集合
     * @return Map<orderEntryId,BigDecimal>
     */
    private static Map<String, BigDecimal> assembleErpStockBasicQty(List<DynamicObject> orders, Map<String, String> customParamMap) {
        // 获取ERP采购订单剩余收货数量/基本单位剩余收货数量
        Map<String, Map<String, BigDecimal>> messageMap = OrderAvailableStockQtyHelper.getErpStockBasicQty("manualqueryorderavailableqty", orders, customParamMap);
        // 组建采购订单剩余收货数量Map<orderentryid, BigDecimal>
        Map<String, BigDecimal> erpOrderQtyMap = new HashMap<>(1024);
        // No ERP response gives an empty map. Each ERP entry must carry both inBaseQtySum and
        // receiveBaseQtySum, since compareTo is called on them without a null check.
        if (!messageMap.isEmpty()){
            BigDecimal inBaseQtySum;
            BigDecimal receiveBaseQtySum;
            BigDecimal maxErpStockBasicQty;
            for (Map.Entry<String, Map<String, BigDecimal>> entry: messageMap.entrySet()) {
                String entryKey = entry.getKey();
                Map<String, BigDecimal> entryValue = entry.getValue();

                inBaseQtySum = entryValue.get("inBaseQtySum");
                receiveBaseQtySum = entryValue.get("receiveBaseQtySum");
                // 取两者中较大的那个
                maxErpStockBasicQty = inBaseQtySum.compareTo(receiveBaseQtySum) >= 0 ? inBaseQtySum:receiveBaseQtySum;
                erpOrderQtyMap.put(entryKey, maxErpStockBasicQty);
            }
        }
        return erpOrderQtyMap;
    }

    /**
     * 组装销售出库剩余出库基本数量
     */
    public static Map<String, Map<String, BigDecimal>> assembleSalOutStcokAvailableBasicQty(List<DynamicObject> salOutStocks, Map<String, String> customParamMap) {
        // Delegates entirely to the shared sales-outbound helper; the key layout of the result is
        // set there.
        return SalOutStockAvailableBasicQtyHelper.assmibleSalOutStockAvailableBasicQty(salOutStocks, customParamMap);
    }

    /**
     * Returns, per poentryid, the basic quantity that audited scp_saloutstock entries hold against
     * that order entry; customParamsMap must not be null.
     */
    public static Map<String, BigDecimal> queryMaxOrderStockBasicQty(Collection<String> erpOrderEntryIds, Map<String, String> customParamsMap) {
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyHelper#queryMaxOrderStockBasicQty#erpOrderEntryIds:{}", SerializationUtils.toJsonString(erpOrderEntryIds));
        }
        String sourceJointChannelId = customParamsMap.getOrDefault("sourceJointChannelId", SystemJointChannelHelper.getDefaultJointChannelId());
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", erpOrderEntryIds);
        // The JSON maps source entry ids to warehouse ids. Warehouse ids from all entries are
        // merged into one set, so the filter limits warehouses across the whole query, not per
        // source entry.
        String warehouseAssistDataString = customParamsMap.get("warehouseAssistData");
        if (warehouseAssistDataString != null && !warehouseAssistDataString.isEmpty()) {
            // 入参的数据结构：<srcdocentryid, [warehouseid]>
            Map<String, Collection<Long>> warehouseAssistData = SerializationUtils.fromJsonString(warehouseAssistDataString, Map.class);
            Collection<Long> wareHouseIds = new HashSet<>(1024);
            Set<Map.Entry<String, Collection<Long>>> entriesAssistSet = warehouseAssistData.entrySet();
            for (Map.Entry<String, Collection<Long>> entry : entriesAssistSet) {
                Collection<Long> entryValue = entry.getValue();
                if (entryValue == null || entryValue.isEmpty()) {
                    continue;
                }
                wareHouseIds.addAll(entryValue);
            }
            // Null, empty or warehouse-less assist data adds no warehouse restriction.
            if (! wareHouseIds.isEmpty()) {
                qFilter.and(new QFilter("materialentry.warehouse.id", "in", wareHouseIds));
            }
        }
        // 订单分录对应的基本数量
        Map<String, BigDecimal> orderBasicQtyMap = new HashMap<>(1024);
        // Only audited outbound bills are counted.
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("getPoEntryIdBasicQtyMap",
                "scp_saloutstock",
                "materialentry.material material," +
                        "materialentry.basicunit basicunit," +
                        "materialentry.unit unit," +
                        "materialentry.qty qty," +
                        "materialentry.basicqty basicqty," +
                        "materialentry.entrystatus entrystatus, " +
                        "materialentry.sumreceiptqty sumreceiptqty," +
                        "materialentry.suminstockqty suminstockqty," +
                        "materialentry.poentryid poentryid," +
                        "materialentry.sumreceiptbaseqty sumreceiptbaseqty," +
                        "materialentry.suminstockbaseqty suminstockbaseqty",
                new QFilter[]{qFilter},
                "id");
        // The first loop reads through queryDataSet to collect ids, so a copy is taken beforehand
        // to supply the rows again for the summing loop.
        DataSet dataSet = queryDataSet.copy();
        Collection<Long> materialIds = new HashSet<>(1024);
        Collection<Long> unitIds = new HashSet<>(1024);
        while(queryDataSet.hasNext()){
            Row row = queryDataSet.next();
            materialIds.add(row.getLong("material"));
            unitIds.add(row.getLong("unit"));
            unitIds.add(row.getLong("basicunit"));
        }
        Map<Object, DynamicObject> materialCaches = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(),"bd_material");
        Map<Object, DynamicObject> measureunitsCache = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(),"bd_measureunits");
        // 按订单分录累加基本数量，记录到orderBasicQtyMap中
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String poEntryId = row.getString("poentryid");
            // 拼接分录id
            String poEntryIdBasicQtyKey = poEntryId;
            // 获取基本数量、数量
            BigDecimal basicQty = row.getBigDecimal("basicqty");
            BigDecimal qty = row.getBigDecimal("qty");

            String entrystatus = row.getString("entrystatus");
            Object material = row.get("material");
            Object unit = row.get("unit");
            Object basicunit = row.get("basicunit");

            BigDecimal suminstockqty = row.getBigDecimal("suminstockqty");
            BigDecimal suminstockbaseqty = row.getBigDecimal("suminstockbaseqty");
            // When an in-stock quantity exists but its basic counterpart was stored as zero, the
            // basic value is derived from the quantity, directly if the units match and by
            // conversion otherwise. When suminstockqty is zero, the stored basic value is kept.
            if (suminstockqty.compareTo(BigDecimal.ZERO) > 0) {
                if (suminstockbaseqty.compareTo(BigDecimal.ZERO) == 0){
                    if (unit.equals(basicunit)){
                        suminstockbaseqty = suminstockqty;
                    } else {
                        suminstockbaseqty = CommonUtil.getDesQtyConv(materialCaches.get(material), measureunitsCache.get(unit), suminstockqty, measureunitsCache.get(basicunit));
                    }
                } else {
                    suminstockbaseqty = row.getBigDecimal("suminstockbaseqty");
                }
            }
            BigDecimal sumreceiptqty = row.getBigDecimal("sumreceiptqty");
            BigDecimal sumreceiptBasicqty = row.getBigDecimal("sumreceiptbaseqty");
            // Same derivation as for the in-stock figures, applied to the received quantity and
            // its basic counterpart.
            if (sumreceiptqty.compareTo(BigDecimal.ZERO) > 0) {
                if (sumreceiptBasicqty.compareTo(BigDecimal.ZERO) == 0){
                    if (unit.equals(basicunit)){
                        sumreceiptBasicqty = sumreceiptqty;
                    } else {
                        sumreceiptBasicqty = CommonUtil.getDesQtyConv(materialCaches.get(material), measureunitsCache.get(unit), sumreceiptqty, measureunitsCache.get(basicunit));
                    }
                } else {
                    sumreceiptBasicqty = row.getBigDecimal("sumreceiptbaseqty");
                }
            }

            BigDecimal maxStockBasicQty = null;
            // 获取订单分录已累计的基本数量
            BigDecimal orderBasicQty = orderBasicQtyMap.get(poEntryIdBasicQtyKey);
            orderBasicQty = orderBasicQty == null ? BigDecimal.ZERO : orderBasicQty;
            // 按照入库数量与收货数量大小进行取值
            if (suminstockqty.compareTo(sumreceiptqty) >= 0) {
                maxStockBasicQty = suminstockbaseqty;
            } else {
                maxStockBasicQty = sumreceiptBasicqty;
            }

            // Status B adds the processed (stocked or received) basic quantity, and status A adds
            // the entry's full basic quantity; any other status adds nothing. Two rows for one
            // poentryid, one A with 10 basic and one B with 4 processed, sum to 14.
            if ("B".equals(entrystatus)) {
                orderBasicQty = orderBasicQty.add(maxStockBasicQty);
            } else if ("A".equals(entrystatus)) {
                orderBasicQty = orderBasicQty.add(basicQty);
            }

            // The key is written even when nothing was added, so every matched poentryid appears
            // in the result, possibly with zero.
            orderBasicQtyMap.put(poEntryIdBasicQtyKey, orderBasicQty);
        }
        queryDataSet.close();
        dataSet.close();

        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyHelper#queryMaxOrderStockBasicQty#orderBasicQtyMap:{}", SerializationUtils.toJsonString(orderBasicQtyMap));
        }
        return orderBasicQtyMap;
    }

    /**
     * 查询
     * @param salOutEntryIds 出库分录id
     * @param customParamsMap 自定义入参
     * @return Map<entryid, basicqty>
     */
    public static Map<Long, BigDecimal> querySalOutStockBasicQty(Collection<Long> salOutEntryIds, Map<String, String> customParamsMap) {
        // Returns each requested outbound entry's basic quantity, with zero for entries the query
        // does not find.
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyHelper#queryStockBasicQty:{}", SerializationUtils.toJsonString(salOutEntryIds));
        }
        String sourceJointChannelId = customParamsMap.getOrDefault("sourceJointChannelId", SystemJointChannelHelper.getDefaultJointChannelId());
        Map<Long, BigDecimal> salOutBasicQtyMap = new HashMap<>(1024);
        // 查询出库分录基本数量
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(PurAvailableStockBasicQtyHelper.class.getName(),
                "pur_saloutstock",
                "materialentry.id entryid," +
                        "materialentry.basicqty basicqty," +
                        "materialentry.entrystatus entrystatus, " +
                        "materialentry.sumreceiptqty sumreceiptqty," +
                        "materialentry.suminstockqty suminstockqty",
                new QFilter[]{new QFilter("materialentry.id", "in", salOutEntryIds)},
                "id"
        )){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String entrystatus = row.getString("entrystatus");
                BigDecimal sumreceiptqty = row.getBigDecimal("sumreceiptqty");
                BigDecimal suminstockqty = row.getBigDecimal("suminstockqty");
                // Only basicqty is kept per entry id; if the same id came back twice, the later
                // row would overwrite the earlier one.
                salOutBasicQtyMap.put(row.getLong("entryid"), row.getBigDecimal("basicqty"));
            }
        }
        // When fewer rows came back than ids were requested, each missing id gets zero, e.g. 3 ids
        // with 2 found leaves the third at 0. Duplicate ids in the input can trigger this pass
        // without any id missing, but only absent keys are filled.
        if(salOutBasicQtyMap.size() < salOutEntryIds.size()){
            // 未查到的分录基本数量补0
            salOutEntryIds.forEach(row ->{
                if(!salOutBasicQtyMap.containsKey(row)){
                    salOutBasicQtyMap.put(row, BigDecimal.ZERO);
                }
            });
        }
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyHelper#salOutBasicQtyMap:{}", SerializationUtils.toJsonString(salOutBasicQtyMap));
        }
        return salOutBasicQtyMap;
    }

    /**
     * 获取目标实体需回写的基本数量字段
     * @param targetEntity 目标实体
     * @param qtyValueDim 数量维度
     */
    public static Collection<String> getTargetWriteBasicProperty(String targetEntity, String qtyValueDim) {
        // Only the basicqty dimension asks the helper for a write-back field; any other dimension,
        // or an empty field name, gives an empty collection.
        Collection<String> linkCoreValueKeys = new HashSet<>(16);
        // 判断是数量还是基本数量维护
        String writeBasicQtyProperty = "basicqty".equals(qtyValueDim) ? OrderAvailableStockQtyHelper.getTargetWriteBasicQtyProperty(targetEntity):"";
        if(!writeBasicQtyProperty.isEmpty()){
            linkCoreValueKeys.add(writeBasicQtyProperty);
        }
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyHelper#getTargetWriteBasicProperty#linkCoreValueKeys:{}", SerializationUtils.toJsonString(linkCoreValueKeys));
        }
        return linkCoreValueKeys;
    }

    /**
     * 获取需校验可用数量的操作类型及操作编码
     * @param entityNumber 实体编码
     */
    public static Map<String, Collection<String>> getValidatorAvailableOperate(String entityNumber) {
        // The result does not depend on entityNumber: operation types submit and submitandnew,
        // plus operation number confirmpromise, under the keys operateType and operateNumber.
        Map<String, Collection<String>> linkCoreValueKeys = new HashMap<>(2);
        Collection<String> operateTypeSet = new HashSet<>(10);
        operateTypeSet.add("submit");              //提交
        operateTypeSet.add("submitandnew");        //提交并新建
        Collection<String> operateNumberSet = new HashSet<>(10);
        operateNumberSet.add("confirmpromise");
        linkCoreValueKeys.put("operateType", operateTypeSet);
        linkCoreValueKeys.put("operateNumber", operateNumberSet);
        return linkCoreValueKeys;
    }

    /**
     * 获取可用数量相关属性字段
     * @param entityNumber 实体编码
     * @param qtyValueDim 数量维度
     */
    public static Collection<String> getAvailableQtyField(String entityNumber, String qtyValueDim) {
        // basicqty is returned for every entity, and the two delivery schedule entities also get
        // promisebasicqty; qtyValueDim is not read.
        Collection<String> availableQtyFields = new HashSet<>(2);
        availableQtyFields.add("basicqty");
        switch (entityNumber){
            case "pur_deliveryschedule":
            case "scp_scheduledelivery":
                // 交货计划增加承诺基本数量
                availableQtyFields.add("promisebasicqty");
                break;
        }
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyHelper#getAvailableQtyField#availableQtyFields:{}", SerializationUtils.toJsonString(availableQtyFields));
        }
        return availableQtyFields;
    }

}
