// Stand-in for the Kingdee Cosmic platform (kd.bos): before the push groups source rows into target bills.
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildGroupModeEventArgs {
}
