// Stand-in for the Kingdee Cosmic platform (kd.bos): organisations, from the org records ("bos_org") in the store.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    /** The root of the organisation tree: the org with no parent (0 when there is no org). */
    public static long getRootOrgId() {
        for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.servicehelper.DataStore.load("bos_org", null)) {
            if (org.getDynamicObject("parent") == null) {
                return org.getLong("id");
            }
        }
        return 0L;
    }

    /** The orgs in a view (e.g. "02" purchase): those whose "orgviews" (view numbers, comma separated) name it. */
    public static java.util.List<Long> getAllOrg(String viewNumber) {
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.servicehelper.DataStore.load("bos_org", null)) {
            if (java.util.Arrays.asList(String.valueOf(org.get("orgviews")).split(",")).contains(viewNumber)) {
                orgs.add(org.getLong("id"));
            }
        }
        return orgs;
    }
}
