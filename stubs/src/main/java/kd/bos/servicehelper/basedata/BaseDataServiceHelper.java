// Stand-in for the Kingdee Cosmic platform (kd.bos): base-data control. Base data is visible to the orgs that
// created it (createorg) or use it (useorg); the control view of a base-data entity comes from records
// "bd_basedatactrl" (entity, ctrlview: a "bos_org_viewschema" object with its treetype).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    /**
     * Ignores entityName and includeSelf, so every entity gets one createorg/useorg filter; the
     * platform's filter follows the entity's control strategy.
     */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("createorg.id", "in", orgIds).or("useorg.id", "in", orgIds);
    }

    /** The control view of the entity; an empty view (no tree type) when none is set. */
    public static DynamicObject getCtrlview(String entityName) {
        DynamicObject ctrl = BusinessDataServiceHelper.loadSingle("bd_basedatactrl", "ctrlview",
                new QFilter("entity", "=", entityName).toArray());
        DynamicObject view = ctrl == null ? null : ctrl.getDynamicObject("ctrlview");
        return view != null ? view : BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
    }
}
