/*
 * Custom parameter plugin that loads records for the given primary-key ids by delegating to the
 * inherited loadDynamicObjects, adding no filtering or field handling of its own.
 */
package kd.scm.pur.service.jointplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

public final class PurInvoiceCreateApBillForXkStdPlugin extends AbstractCustomParamPlugin {
	@Override
	public List<DynamicObject> getDynamicObjects(final Long[] pkIds) {
		return super.loadDynamicObjects(pkIds);
	}

	@Override
	public ScMultiParamArgs assembleJointParam(final List<DynamicObject> dynamicObjects) {
		return null;
	}

}
