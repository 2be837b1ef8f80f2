// Stand-in for the Kingdee Cosmic platform (kd.bos): one message a validator raised on a bill.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo(Object pkValue, String message) {
        super(pkValue, message);
    }
}
