// Stand-in for the Kingdee Cosmic platform (kd.bos): the conversion rules, records of "botp_convertrule" in the store
// (sourceentitynumber, targetentitynumber, and optionally targetentry: the target entry the source rows go to, and
// fieldmap: "source:target,..." for fields copied to a target field of another name; groupmode: one target bill per
// source bill when unset, "row": one per selected row, "all": one for all selected rows).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConvertMetaServiceHelper {
    public static final String RULE_ENTITY = "botp_convertrule";

    /**
     * Only the id and the two entity numbers are filled here, unlike the platform, which loads
     * each rule's full metadata.
     */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (DynamicObject rec : QueryServiceHelper.query(RULE_ENTITY, "id,sourceentitynumber,targetentitynumber",
                new QFilter("sourceentitynumber", "=", sourceEntityNumber)
                        .and("targetentitynumber", "=", targetEntityNumber).toArray())) {
            ConvertRuleElement rule = new ConvertRuleElement();
            rule.setId(rec.getString("id"));
            rule.setSourceEntityNumber(sourceEntityNumber);
            rule.setTargetEntityNumber(targetEntityNumber);
            rules.add(rule);
        }
        return rules;
    }
}
