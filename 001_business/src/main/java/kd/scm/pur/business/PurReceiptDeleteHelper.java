/*
 * Blanks the auto-receipt number on the material entries of "scp_saloutstock" bills wherever it
 * matches a number in the given set, then saves those bills. Both methods run the same steps:
 * filter, load, blank matching rows in memory, save the whole array once.
 */
package kd.scm.pur.business;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 收货单删除辅助类
 *
 */
public final class PurReceiptDeleteHelper {

	/**
	 * 清除送货单分录上匹配的自动接收单号
	 * 
	 * @param paramSet
	 */
	public static void cleanAutoReceiveBillNo(Set<String> paramSet) {
		// The "in" filter selects bills that have at least one matching entry, but their other
		// entries are loaded too.
		QFilter qFilter = new QFilter("materialentry.autorecbillno", "in", paramSet);
		DynamicObject[] newObjs = BusinessDataServiceHelper.load("scp_saloutstock",
				"billno,materialentry.autorecbillno", qFilter.toArray());
		for (DynamicObject bill : newObjs) {
			DynamicObjectCollection material = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : material) {
				// Only matching rows are blanked. With set {R1} and entries R1 and R2, R1 becomes
				// empty and R2 is kept.
				if (paramSet.contains(row.getString("autorecbillno"))) {
					row.set("autorecbillno", "");
				}
			}
		}
		// The bills are saved only after every matching row has been blanked.
		SRMStoreDataTraceHelper.saveStoreData(newObjs);
	}

	/**
	 * 清除送货单分录上匹配的自动接收单号
	 * 
	 * @param paramSet
	 */
	public static void cleanAutoAcceptBillNo(Set<String> paramSet) {
		// This filter, load and save run exactly as in cleanAutoReceiveBillNo above.
		QFilter qFilter = new QFilter("materialentry.autorecbillno", "in", paramSet);
		DynamicObject[] newObjs = BusinessDataServiceHelper.load("scp_saloutstock",
				"billno,materialentry.autorecbillno", qFilter.toArray());
		for (DynamicObject bill : newObjs) {
			DynamicObjectCollection material = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : material) {
				if (paramSet.contains(row.getString("autorecbillno"))) {
					row.set("autorecbillno", "");
				}
			}
		}
		SRMStoreDataTraceHelper.saveStoreData(newObjs);
	}

}
