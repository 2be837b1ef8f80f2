// Stand-in for the Kingdee Cosmic platform (kd.bos): the login module's JSON helper, the same as the data entity's.
package kd.bos.login.actions;

public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
}
