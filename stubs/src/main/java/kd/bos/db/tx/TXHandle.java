// Stand-in for the Kingdee Cosmic platform (kd.bos): a transaction handle (no-op, see TX).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
