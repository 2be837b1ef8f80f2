// Replacement for the supply-chain common library (kd.scm.common): the event argument of a data-handle plug-in's
// assembleCosmicHandleArgs.
package kd.scm.common.helper.scdatahandle.args;

public class AssembleHandleArgs {
}
