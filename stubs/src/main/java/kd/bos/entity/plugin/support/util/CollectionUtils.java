// Stand-in for the Kingdee Cosmic platform (kd.bos): collection helpers, the same as the ORM's.
package kd.bos.entity.plugin.support.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
