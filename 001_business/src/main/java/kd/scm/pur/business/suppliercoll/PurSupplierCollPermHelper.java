/*
 * Works out which organization ids the current user may act on and which organizations run
 * centralized supplier control, and builds the supplier query filter for given control
 * organizations. Permission lookups go through the user's rights on the bos_org dimension: full
 * rights yield every organization of the requested kind, otherwise only the permitted ids. Control
 * organizations are found in the control view that governs bd_supplier, through two reads of the
 * organization structure: first the requested organizations, then their parents. No state is
 * shared between calls, so the methods can be called in any order.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

final class PurSupplierCollPermHelper {
    private static final Log log = LogFactory.getLog(PurSupplierCollPermHelper.class);

    /**
     * 获取应用缓存
     *
     * @return kd.bos.entity.cache.IAppCache
     */
    private IAppCache getAppCache() {
        return AppCache.get(PurSupplierCollInitiateHelper.BATCH_INITIALIZE_SUPPLIER_CONTROL);
    }

    /**
     * 组装采购组织 对应的 供应商控制启用的组织
     *
     * @param purOrgUnits 采购组织,采购控制组织
     * @return java.util.Collection<java.lang.Long>
     */
    public Collection<Long> assembleAvailableCtrlOrgs(List<Long> purOrgUnits) {
        // Delegates unchanged to assembleAvailableCtrl, so both names give the same set for the
        // same input.
        return assembleAvailableCtrl(purOrgUnits);
    }

    /**
     * 组装可用供应商FILTER
     *
     * @param ctrlOrgId 控制组织
     * @return kd.bos.orm.query.QFilter
     */
    public QFilter assembleAvailableSupplierQFilter(List<Long> ctrlOrgId) {
        // The base data filter may come back null, so each branch ends with the createorg
        // restriction and the result is never null.
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", ctrlOrgId, false);
        if (qFilter != null) {
            qFilter = qFilter.and(new QFilter("createorg.id", "in", ctrlOrgId));
        } else {
            qFilter = new QFilter("createorg.id", "in", ctrlOrgId);
        }
        return qFilter;
    }

    /**
     * 查询有权限的全组织机构
     */
    public Collection<Long> assembleAvailableOrgUnits() {
        Collection<Long> org = new HashSet<>(1024);
        HasPermDimObjResult hasPermDimObjResult = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "bos_org");
        if (hasPermDimObjResult.hasAllDimObjPerm()) {
            // With full rights on the dimension, the result is every organization the service
            // returns for this code, not just explicitly granted ones.
            org.addAll(OrgUnitServiceHelper.getAllOrg("15"));
        } else {
            org.addAll(hasPermDimObjResult.getHasPermDimObjs());
        }
        return org;
    }

    /**
     * 查询有权限的全采购组织机构
     */
    public Collection<Long> assembleAvailablePurOrgUnits() {
        Collection<Long> org = new HashSet<>(1024);
        // The permitted ids are intersected into this list with retainAll, so only organizations
        // of this kind that the user holds rights on survive.
        List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("02");
        HasPermDimObjResult hasPermDimObjResult = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "bos_org");
        if (hasPermDimObjResult.hasAllDimObjPerm()) {
            org.addAll(allOrg);
        } else {
            allOrg.retainAll(hasPermDimObjResult.getHasPermDimObjs());
            org.addAll(allOrg);
        }
        return org;
    }

    /**
     * 根据[采购组织]返回[启用供应商集中控制的组织]
     *
     * @param purOrgUnits 采购组织
     * @return 启用供应商集中控制的组织
     */
    public Collection<Long> assembleAvailableCtrl(List<Long> purOrgUnits) {
        Collection<Long> availableOrgCtrlUnit = new HashSet<>(1024);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview("bd_supplier");
        String treeType = ctrlView.getString("treetype");
        if ("16".equals(treeType)) {
            QFilter viewFilter = new QFilter("view.id", "=", ctrlView.getLong("id"));
            QFilter orgFilter = new QFilter("org.id", "in", purOrgUnits);
            QFilter[] filters = {viewFilter, orgFilter};
            // Loads only structure rows inside the control view for the requested organizations;
            // organizations not placed in the view contribute nothing.
            Map<Object, DynamicObject> viewOrgArr = BusinessDataServiceHelper.loadFromCache("bos_org_structure", filters);
            Map<Long, List<DynamicObject>> ctrlOrgParentMap = new HashMap<>(1024);
            for (Map.Entry<Object, DynamicObject> entry : viewOrgArr.entrySet()) {
                DynamicObject viewOrg = entry.getValue();
                Long tempOrgId = (Long) viewOrg.get("org.id");
                if (viewOrg.getBoolean("isctrlunit")) {
                    // A deeper control unit is held back, grouped under its parent id, until the
                    // parent has been checked in the second query. A control unit without a parent
                    // is dropped.
                    if (viewOrg.getInt("level") > 1) {
                        DynamicObject parentOrg = viewOrg.getDynamicObject("parent");
                        if (parentOrg != null) {
                            ctrlOrgParentMap.computeIfAbsent(parentOrg.getLong("id"), k -> new ArrayList<>()).add(viewOrg);
                        }
                    } else if (viewOrg.getInt("level") == 1) {
                        // A level-1 control unit has no parent to check and is accepted at once.
                        availableOrgCtrlUnit.add(tempOrgId);
                    }
                }
            }
            // The second query runs only when some deeper control unit is waiting on its parent.
            if (!CollectionUtils.isEmpty(ctrlOrgParentMap)) {
                Map<Object, DynamicObject> parentCheck = BusinessDataServiceHelper.loadFromCache("bos_org_structure", new QFilter[]{new QFilter("org.id", "in", ctrlOrgParentMap.keySet()).and(viewFilter)});
                for (Map.Entry<Object, DynamicObject> entry : parentCheck.entrySet()) {
                    DynamicObject viewOrg = entry.getValue();
                    Long tempOrgId = (Long) viewOrg.get("org.id");
                    List<DynamicObject> ctrlOrgs = ctrlOrgParentMap.get(tempOrgId);
                    // A child is kept only if its parent is itself a control unit in the same
                    // view. Example: A at level 2 under P; if P is marked isctrlunit, A is added,
                    // otherwise A is left out.
                    if (null != ctrlOrgs && viewOrg.getBoolean("isctrlunit")) {
                        ctrlOrgs.forEach(ctrlOrg -> availableOrgCtrlUnit.add(ctrlOrg.getLong("org.id")));
                    }
                }
            }
        }
        return availableOrgCtrlUnit;
    }


}
