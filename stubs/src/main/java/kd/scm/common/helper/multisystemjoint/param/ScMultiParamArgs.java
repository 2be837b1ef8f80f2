// Replacement for the supply-chain common library (kd.scm.common): the parameters a joint plug-in assembles for
// the call to the connected system. A call refused by the plug-in's verifyEnable is not enabled.
package kd.scm.common.helper.multisystemjoint.param;

public class ScMultiParamArgs {
    private boolean enable = true;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
