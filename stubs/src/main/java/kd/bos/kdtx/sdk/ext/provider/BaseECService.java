// Stand-in for the Kingdee Cosmic platform (kd.bos): a service of a distributed transaction (eventual consistency).
// The coordinator calls execute with the transaction's parameters; a failed service leaves the store as it was.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.servicehelper.DataStore;

public abstract class BaseECService {

    protected abstract DtxResponse doExecute(Object param, Object lastReturn) throws Exception;

    /** The coordinator's entry: runs the service on the parameters, undoing its changes if it fails. */
    public DtxResponse execute(CommonParam param) {
        Object snapshot = DataStore.snapshot();
        try {
            return doExecute(param, null);
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            throw e;
        } catch (Exception e) {
            DataStore.restore(snapshot);
            throw new KDException(e, new ErrorCode("DTX_ERROR", e.getMessage()));
        }
    }
}
