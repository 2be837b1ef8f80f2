package kd.scm.pur.business;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.multisystemjoint.business.MultiChannelDispatchHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 *
 * <p>协同到分单公用方法 </p>
 *
 */
public final class PurJointChannelHelper {
	
	private static final Log log = LogFactory.getLog(PurJointChannelHelper.class);
	
	/**
	 * 对默认通道有无特定协同类型
	 * @return 
	 */
	public static boolean defaultChannelHasSpecJointSystemType(String systemJointTypeParam) {

		// 获取默认通道信息
		DynamicObject jointChannelCache = SystemJointChannelHelper.getDefaultJointChannelData();
		return SystemJointChannelHelper.hasSpecJointType(jointChannelCache, systemJointTypeParam);
	}
	
	/**
	 * 
	 * description : 是否有通道使用默认系统集合
	 * 
	 * @return boolean 
	 * @param dynamicObjects
	 * @param systemJointTypeParam
	 */
	public static boolean hasDefaultJointChannel(DynamicObject[] dynamicObjects, String systemJointTypeParam){

		return MultiChannelDispatchHelper.hasDefaultJointChannel(dynamicObjects, systemJointTypeParam);
	}
	
	/**
	 * 
	 * description : 单据是否有通道使用默认系统
	 * 
	 * @return boolean 
	 * @param jointChannelCache
	 * @param systemJointTypeParam
	 */
	public static boolean hasDefaultJointChannel(DynamicObject jointChannelCache, String systemJointTypeParam){
		
		return MultiChannelDispatchHelper.hasDefaultJointChannel(jointChannelCache, systemJointTypeParam);
	}
	
	/**
	 * 
	 * description : 获取协同系统类型
	 * 
	 * @return String 
	 * @param dynamicObjects
	 */
	public static String getJointSystemType(DynamicObject[] dynamicObjects){
		
		return MultiChannelDispatchHelper.getJointSystemType(dynamicObjects);
	}
	
	
	/**
	 * 
	 * description : 单据缓存——所有行
	 * 
	 * @return DynamicObject 
	 * @param billEntity
	 * @param billIds
	 */
	public static DynamicObject getBillJointChannelCache(String billEntity, Object[] billIds){
		return MultiChannelDispatchHelper.getBillJointChannelCache(billEntity, billIds, "materialentry.jointdatachannelid  jointdatachannelid");
	}
	
	
	/**
	 * 
	 * description : 查询单据协同通道ID缓存
	 * 
	 * @return DynamicObject 
	 * @param billEntity
	 * @param billIds
	 * @param queryStr
	 */
	public static DynamicObject getBillJointChannelCache(String billEntity, Object[] billIds, String queryStr){
		return MultiChannelDispatchHelper.getBillJointChannelCache(billEntity, billIds, queryStr);
	}
	
	/**
	 * 
	 * description : 单据缓存——所有行
	 * 
	 * @return DynamicObject 
	 * @param billEntity
	 * @param billIds
	 */
	public static DynamicObject getBillJointChannelCache(String billEntity, Set<Long> billIds){
		return getBillJointChannelCache(billEntity, billIds, "materialentry.jointdatachannelid  jointdatachannelid");
	}
	
	
	/**
	 * 
	 * description : 查询单据协同通道ID缓存
	 * 
	 * @return DynamicObject 
	 * @param billEntity
	 * @param billIds
	 * @param queryStr
	 */
	public static DynamicObject getBillJointChannelCache(String billEntity, Set<Long> billIds, String queryStr){
		return MultiChannelDispatchHelper.getBillJointChannelCache(billEntity, billIds, queryStr);
	}
	
	/**
	 * 
	 * description : 单据缓存
	 * 			  -- 单据所有行同属一个协同通道
	 * 
	 * @return DynamicObject 
	 * @param dynamicObjects
	 */
	public static DynamicObject getBillSingleJointChannelCache(DynamicObject[] dynamicObjects){
		return MultiChannelDispatchHelper.getBillSingleJointChannelCache(dynamicObjects, "materialentry");
	}
	
	/**
	 * 
	 * description : 单据缓存
	 * 			  -- 单据所有行同属一个协同通道
	 * 
	 * @return DynamicObject 
	 * @param dynamicObjects
	 * @param entryKey
	 */
	public static DynamicObject getBillSingleJointChannelCache(DynamicObject[] dynamicObjects, String entryKey){
		return MultiChannelDispatchHelper.getBillSingleJointChannelCache(dynamicObjects, entryKey);
	}
	
	
	/**
	 * 
	 * description : 校验多系统协同
	 * 
	 * @return boolean 
	 * @param verifyEntityNumbers
	 */
	public static boolean checkMultiJointSystem(Collection<String> verifyEntityNumbers){
		return MultiChannelDispatchHelper.checkMultiJointSystem(verifyEntityNumbers);
	}
	
	
}
