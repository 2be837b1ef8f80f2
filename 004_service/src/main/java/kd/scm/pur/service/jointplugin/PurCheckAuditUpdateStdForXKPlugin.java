/*
 * Supplies no joint parameters for check-account rows: assembleJointParam returns null for any
 * input list, so callers get no args object from this plugin.
 */
package kd.scm.pur.service.jointplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

public final class PurCheckAuditUpdateStdForXKPlugin extends AbstractCustomParamPlugin {

	@Override
	protected ScMultiParamArgs assembleJointParam(List<DynamicObject> checkAccountDys) {
		return null;
	}

}
