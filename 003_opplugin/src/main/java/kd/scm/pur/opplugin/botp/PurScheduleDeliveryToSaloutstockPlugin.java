/*
 * Adjusts bills of entity scp_saloutstock after a conversion. It adds purchase-order entry fields
 * to the source query, then fills bill defaults and splits material entries according to JSON
 * parameters in the operation options. Price and order fields on the entries come from pur_order
 * entries, which are loaded once into a map keyed by order entry id. Split and unsplit rows both
 * read that map. afterConvert rebuilds sumqty for each bill, and only after every bill is finished
 * does it trigger quantity-change calculation on each entry.
 */
package kd.scm.pur.opplugin.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * 转换后按参数拆分分录，并补充采购订单行信息。
 */
public final class PurScheduleDeliveryToSaloutstockPlugin extends AbstractConvertPlugIn {
	private static final Log logger = LogFactory.getLog(PurScheduleDeliveryToSaloutstockPlugin.class);

	@Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
        super.beforeBuildGroupMode(e);
    }

    /**
     * Requests these materialentry fields from the source so they are loaded and available on the
     * converted data.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField("materialentry.id");
        e.addSrcField("materialentry.pobillno");
		e.addSrcField("materialentry.pobillid");
		e.addSrcField("materialentry.poentryid");
		e.addSrcField("materialentry.entryrcvorg");
		e.addSrcField("materialentry.warehouse");
    }

    /**
     * Reads the operation variables, preloads order entry info, then for each bill either splits
     * rows or fills them in place, before a second pass recalculates dependent values.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The variables map holds a srcOrderEntryIds key with a JSON set of order entry ids, plus
        // one key per source entry id whose value is a JSON list of split maps.
        OperateOptionPrivate operation = (OperateOptionPrivate)this.getOption();
        Map<String, String> paramMap = operation.getVariables();
        String srcOrderEntryIdsString = paramMap.get("srcOrderEntryIds");
        Map<Long,DynamicObject> srcOrderEntryInfoMap = new HashMap<>(1024);
        if(srcOrderEntryIdsString!=null && !srcOrderEntryIdsString.isEmpty()){
            //(采购订单行:需要使用的数据)
            srcOrderEntryInfoMap.putAll(getErpPoEntryInfoMap(srcOrderEntryIdsString));
        }
        // Only target entities with this key are adjusted; the later calculation pass reuses the
        // same array.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_saloutstock");
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            setDefaultValue(bill);
            Long settleOrg = bill.getLong("settleorg_id");
            // The total starts from the sumqty already on the converted bill rather than from
            // zero. For example, a bill with sumqty 5 and rows of 2 and 3 ends with 10.
            BigDecimal sumQty = bill.getBigDecimal("sumqty");
            if(sumQty == null){
                sumQty = BigDecimal.ZERO;
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            DynamicObjectType rowDynamicObjectType = rows.getDynamicObjectType();
            // Split clones are gathered here. When at least one row was split, this collection
            // replaces the whole entry collection, so rows without parameters are not carried into
            // it.
            DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();
            // Numbering restarts at 1 for each bill and advances only for split entries; unsplit
            // rows keep their existing seq.
            long seq = 1L;
            // Keeps the order info of the last row processed, which setBillPro then uses for the
            // bill's business type.
            DynamicObject srcorderInfo = null;
            for (DynamicObject row : rows) {
                if(null != settleOrg){
                    row.set("entrysettleorg", settleOrg);
                }
                String entryId = row.getString("srcentryid");
                // The source entry id is the key to this row's split parameters; absence or an
                // empty value means the row is kept as is.
                String entryParamStr = paramMap.get(entryId);
                if(entryParamStr!=null && !entryParamStr.isEmpty()){
                    // Each map in the list yields one clone. A list of two maps gives two entries
                    // with seq 1 and 2 from a single source row.
                    List<Map<String, String>> entryParamList = SerializationUtils.fromJsonString(entryParamStr, List.class);
                    for(Map<String, String> map : entryParamList){
                        DynamicObject splitEntry = (DynamicObject) OrmUtils.clone(row, false, true);
                        // Reattaches the clone to the same bill so it behaves as a child of that
                        // bill.
                        splitEntry.setParent(row.getParent());
                        //拆单才需要设置的数据
                        srcorderInfo = getSrcOrderInfo(entryId, map, srcOrderEntryInfoMap);
                        setRowPro(map, rowDynamicObjectType, splitEntry, srcorderInfo);
                        //设置通用默认值
                        splitEntry.set("seq", seq);
                        splitBillEntrys.add(splitEntry);
                        // qty here is either the converted quantity set by setRowPro or the value
                        // copied from the original row.
                        sumQty = sumQty.add(splitEntry.getBigDecimal("qty"));
                        seq += 1;
                    }
                }else{
                    // Unsplit rows use their own srcentryid as the order entry id; parseLong
                    // throws if it is not numeric.
                    srcorderInfo = srcOrderEntryInfoMap.get(Long.parseLong(entryId));
                    //通用设置
                    setRowProSrcOrder(rowDynamicObjectType, row, srcorderInfo);
                    // A missing quantity counts as zero so the running total stays defined.
                    BigDecimal qty = row.getBigDecimal("qty");
                    if(qty == null){
                        qty = BigDecimal.ZERO;
                    }
                    sumQty = sumQty.add(qty);
                }
            }
            if(!splitBillEntrys.isEmpty()){
                bill.set("materialentry", splitBillEntrys);
            }
            setBillPro(bill, srcorderInfo);
            bill.set("sumqty", sumQty);
        }

        //动态计算
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        // Runs only after all bills have their final entries, so split clones are included in the
        // recalculation.
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (int i = 0; i < rows.size(); i++) {
                // Simulates a qty change on each row index so values derived from quantity are
                // recomputed.
                iCalDynamic.proChanged(bill, "materialentry", "qty", i);
            }
        }

    }

    /**
     * Fills org from the request context and the contacter from the current user's business
     * person, only where the bill has none.
     */
    private void setDefaultValue(DynamicObject dynamicObject) {
        if (dynamicObject.get("org") == null) {
            dynamicObject.set("org", RequestContext.get().getOrgId());
        }
        if (dynamicObject.get("contacter") == null) {
            dynamicObject.set("contacter_id", getCurrentContacterId());
        }
    }

    /**
     * Loads scp_bizperson records linked to the current user with status C and returns the first
     * one's primary key, or 0L when none match.
     */
    private Object getCurrentContacterId() {
        QFilter qFilter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId())
                .and(new QFilter("status", "=", "C"));
        final DynamicObject[] operators = BusinessDataServiceHelper.load("scp_bizperson", "masterid,name,number", new QFilter[]{qFilter});
        if (operators != null && operators.length > 0) {
            return operators[0].getPkValue();
        }
        return 0L;
    }

    /**
     * Sets businesstype_id only when order info exists and the bill type defines that property.
     */
    private void setBillPro(DynamicObject bill, DynamicObject srcOrderInfo) {
        DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
        DynamicProperty businessTypePro = dynamicObjectType.getProperty("businesstype_id" );
        if(srcOrderInfo != null){
            Long businessTypeId = srcOrderInfo.getLong("businesstype");
            if(businessTypePro != null){
                businessTypePro.setValue(bill, businessTypeId);
            }
        }
    }

    /**
     * The split map's keys carry the source entry id as a suffix. For srcentryid 100 the code
     * reads matchorderbasicqty_100, unit_100 and billno_100.
     */
    private void setRowPro(Map<String, String> paramMap, DynamicObjectType dynamicObjectType, DynamicObject row, DynamicObject srcOrderInfo) {
        String srcentryid = row.getString("srcentryid");
        DynamicObject material = row.getDynamicObject("material");
        DynamicObject basicunit = row.getDynamicObject("basicunit");
        DynamicProperty qtyPro = dynamicObjectType.getProperty("qty");
        DynamicProperty basicqtyPro = dynamicObjectType.getProperty("basicqty");
        DynamicProperty unitPro = dynamicObjectType.getProperty("unit_id");
        DynamicProperty pobillidPro = dynamicObjectType.getProperty("pobillid" );
        DynamicProperty poentryidPro = dynamicObjectType.getProperty("poentryid" );
        DynamicProperty pobillnoPro = dynamicObjectType.getProperty("pobillno" );
        DynamicProperty jointdatachannelidpro = dynamicObjectType.getProperty("jointdatachannelid" );

        String matchOrderBasicQtyString = paramMap.get("matchorderbasicqty_" + srcentryid);
        String unitId = paramMap.get("unit_" + srcentryid);
        BigDecimal qty = BigDecimal.ZERO;
        // Both the basic quantity and the unit id are needed. Without them, the clone keeps the
        // quantity and unit copied from the original row.
        if(matchOrderBasicQtyString != null && unitId != null){
            BigDecimal matchOrderBasicQty = new BigDecimal(matchOrderBasicQtyString);
            DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(unitId), "bd_measureunits");
            unitPro.setValue(row, unit.getLong("id"));
            // Converts the basic quantity into the chosen unit for qty, while basicqty stores the
            // unconverted value.
            qty = CommonUtil.getDesQtyConv(material, basicunit,matchOrderBasicQty, unit);
            qtyPro.setValue(row, qty);
            basicqtyPro.setValue(row, matchOrderBasicQty);
        }

        String srcOrderBillNo = paramMap.get("billno_" + srcentryid);
        if(srcOrderBillNo != null && !srcOrderBillNo.isEmpty()){
            pobillnoPro.setValue(row, srcOrderBillNo);
        }

        // When order info is found, its bill number overrides the one taken from the split map.
        if(srcOrderInfo != null){
            pobillnoPro.setValue(row, srcOrderInfo.get("billno"));
            pobillidPro.setValue(row, srcOrderInfo.get("pobillid"));
            poentryidPro.setValue(row, srcOrderInfo.get("poentryid"));
            jointdatachannelidpro.setValue(row, srcOrderInfo.get("jointdatachannelid"));
        }

        setRowProSrcOrder(dynamicObjectType, row, srcOrderInfo);
    }

    /**
     * Returns null when the entryid_ key is absent or empty, or when the preloaded map has no such
     * entry.
     */
    private DynamicObject getSrcOrderInfo(String srcEntryId, Map<String, String> paramMap, Map<Long,DynamicObject> srcOrderMap) {
        String srcOrderEntryId = paramMap.get("entryid_" + srcEntryId);
        DynamicObject srcOrderInfo = null;
        if(srcOrderEntryId != null && !srcOrderEntryId.isEmpty()){
            srcOrderInfo = srcOrderMap.get(Long.parseLong(srcOrderEntryId));
        }
        return srcOrderInfo;
    }

    /**
     * Copies line type, prices and discount fields from the order entry; when no info is found,
     * the row keeps its values.
     */
    private void setRowProSrcOrder(DynamicObjectType dynamicObjectType, DynamicObject row, DynamicObject srcOrderInfo) {
        DynamicProperty linetypePro = dynamicObjectType.getProperty("linetype_id" );
        DynamicProperty pricePro = dynamicObjectType.getProperty("price" );
        DynamicProperty taxPricePro = dynamicObjectType.getProperty("taxprice" );
        DynamicProperty discountTypePro = dynamicObjectType.getProperty("discounttype" );
        DynamicProperty dctratePro = dynamicObjectType.getProperty("dctrate" );
        DynamicProperty actpricePro = dynamicObjectType.getProperty("actprice" );
        DynamicProperty acttaxpricePro = dynamicObjectType.getProperty("acttaxprice" );

        if(srcOrderInfo != null){
            linetypePro.setValue(row, srcOrderInfo.get("linetype"));
            pricePro.setValue(row, srcOrderInfo.get("price"));
            taxPricePro.setValue(row, srcOrderInfo.get("taxprice"));
            discountTypePro.setValue(row, srcOrderInfo.get("discounttype"));
            dctratePro.setValue(row, srcOrderInfo.get("dctrate"));
            actpricePro.setValue(row, srcOrderInfo.get("actprice"));
            acttaxpricePro.setValue(row, srcOrderInfo.get("acttaxprice"));
        }
    }

    private Map<Long,DynamicObject> getErpPoEntryInfoMap(String srcOrderEntryIdsString) {
        // The option value is a JSON array of order entry ids, parsed into a set before the query.
        Set<Long> srcOrderEntryIds = SerializationUtils.fromJsonString(srcOrderEntryIdsString, Set.class);
        return getErpPoEntryInfoMap(srcOrderEntryIds);
    }

    private Map<Long,DynamicObject> getErpPoEntryInfoMap(Set<Long> srcOrderEntryIds) {
        Map<Long,DynamicObject> srcOrderInfoMap = new HashMap<>(srcOrderEntryIds.size());
        if(!srcOrderEntryIds.isEmpty()){
            // Aliases flatten entry fields to plain names, so the result objects are read as
            // entryid, price, and so on.
            String propertieString = "id,billno,businesstype,materialentry.id entryid,materialentry.linetype linetype,materialentry.ispresent ispresent,"+
                "materialentry.taxrateid taxrateid,materialentry.price price,materialentry.taxprice taxprice,materialentry.actprice actprice,materialentry.acttaxprice acttaxprice,"+
                "materialentry.discounttype discounttype,materialentry.dctrate dctrate,materialentry.pobillid pobillid,materialentry.poentryid poentryid,materialentry.jointdatachannelid jointdatachannelid";
            ORM orm = ORM.create();
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getErpPoEntryInfo", "pur_order", propertieString, new QFilter[] {
                    new QFilter("materialentry.id", "in", srcOrderEntryIds) }, "id");) {
                // Turns the query rows into plain objects that can be read by alias after the data
                // set is closed.
                DynamicObjectCollection dynamicObjects = orm.toPlainDynamicObjectCollection(dataSet);
                for (DynamicObject bill : dynamicObjects) {
                    // One map entry per order entry id, with the bill-level fields repeated on
                    // each.
                    srcOrderInfoMap.put(bill.getLong("entryid"), bill);
                }
            }
            // Empties the given set once the lookup is done; the returned map is unaffected.
            srcOrderEntryIds.clear();
        }
        return srcOrderInfoMap;
    }
}
