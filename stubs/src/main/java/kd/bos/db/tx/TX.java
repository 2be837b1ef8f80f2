// Stand-in for the Kingdee Cosmic platform (kd.bos): transactions; in memory there is nothing to commit, the handles
// are no-ops.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
