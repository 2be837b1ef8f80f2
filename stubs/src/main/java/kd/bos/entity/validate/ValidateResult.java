// Stand-in for the Kingdee Cosmic platform (kd.bos): the messages of one validator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        allErrorInfo.forEach(i -> sb.append(i.getMessage()).append('\n'));
        return sb.toString();
    }
}
