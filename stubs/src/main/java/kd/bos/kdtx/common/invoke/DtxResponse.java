// Stand-in for the Kingdee Cosmic platform (kd.bos): what a service of a distributed transaction answers.
package kd.bos.kdtx.common.invoke;

public abstract class DtxResponse {
}
