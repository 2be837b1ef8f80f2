// Replacement for the supply-chain common library (kd.scm.common): how the parameter map of a cosmic service call
// is handed to the service method: the whole map as one argument, or its values in order as the arguments.
package kd.scm.common.helper.multisystemjoint.constant;

public enum MServiceParamType {
    PARAMMAP,
    PARAMLIST
}
