// Stand-in for the Kingdee Cosmic platform (kd.bos): organisations, from the org records ("bos_org") in the store.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
}
