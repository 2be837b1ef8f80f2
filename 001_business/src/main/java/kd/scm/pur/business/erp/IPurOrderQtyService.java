package kd.scm.pur.business.erp;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 采购订单的数量回写关联单据描述信息.
 *
 */
public interface IPurOrderQtyService {
	/**
	 * 根据采购订单的明细集合，实现采购订单反向回写关联单据数量的计算.<br>
	 * 计算结果直接写回明细集合中的各条明细。
	 */
	public void qtyCalculate(DynamicObjectCollection entryList);
}
