// Replacement for the supply-chain common library (kd.scm.common): the answer of a platform API.
package kd.scm.common.helper.apiconnector.api;

import java.util.Map;

public class ApiResult<T> {
    private boolean success;
    private String resultCode;
    private String resultMessage;
    private T result;

    public ApiResult() {
    }

    /** From a platform's answer (success, resultCode, resultMessage); the result is set apart. */
    public ApiResult(Map<String, Object> answer) {
        this.success = Boolean.TRUE.equals(answer.get("success"));
        this.resultCode = answer.get("resultCode") == null ? null : String.valueOf(answer.get("resultCode"));
        this.resultMessage = answer.get("resultMessage") == null ? null : String.valueOf(answer.get("resultMessage"));
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", resultCode=" + resultCode + ", resultMessage=" + resultMessage
                + ", result=" + result + "}";
    }
}
