// Stand-in for the Kingdee Cosmic platform (kd.bos): the option object the platform hands to plug-ins.
package kd.bos.dataentity;

public class OperateOptionPrivate extends OperateOption {
}
