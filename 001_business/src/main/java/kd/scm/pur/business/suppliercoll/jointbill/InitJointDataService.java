package kd.scm.pur.business.suppliercoll.jointbill;

import java.util.Map;

/**
 * 初始化校准公共服务 - 数据准备接口
 * 功能描述：需要指定批量同步服务具体实现的service的初始化步骤：
 * <ol>
 * <li> 依赖服务器的构造调用executeInitJointBill</li>
 * <li> 进行处理initExecuteParam 、processInitData</li>
 * </ol>
 */
interface InitJointDataService {
    Map<String, Map<String, String>> processQueryData();
    void processInitData();

}
