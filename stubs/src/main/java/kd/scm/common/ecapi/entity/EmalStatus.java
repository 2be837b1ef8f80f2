// Replacement for the supply-chain common library (kd.scm.common): a state of a mall platform mapped to the state
// number used here (a record of pbd_emalstatus).
package kd.scm.common.ecapi.entity;

public class EmalStatus {
    private final String number;
    private final String name;

    public EmalStatus(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
