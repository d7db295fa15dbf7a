/*
 * Holds one serializable reply envelope from the AI model service: a data body, a return code, a
 * success flag, an error message and an API request id, each behind plain getters and setters.
 * Instances carry no logic beyond a text form built for logging.
 */
package kd.bos.gptas.adapter.llm.kdai.model;

import java.io.Serializable;

public class KDAILLMAPIMsg implements Serializable {
    /**
     * @see KDAILLMData
     * 返回数据体
     */
    private KDAILLMData data;
    /**
     * 服务返回码，非“0“为异常
     */
    private String errCode;
    /**
     * 服务处理结果是否成功
     */
    private boolean status;
    /**
     * 服务返回信息，一般是接口报错时的信息
     */
    private String errMsg;
    /**
     * api请求id
     */
    private String APIRequestId;

    public String getAPIRequestId() {
        return APIRequestId;
    }

    public void setAPIRequestId(String APIRequestId) {
        this.APIRequestId = APIRequestId;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public KDAILLMData getData() {
        return data;
    }

    public void setData(KDAILLMData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Fields are appended in a fixed order; status is always printed, and every other field
        // only when non-null, so an instance with status false and only errMsg set prints as
        // KDAILLMAPIMsg{status=false, errMsg='...'}.
        final StringBuilder sb = new StringBuilder("KDAILLMAPIMsg{");
        sb.append("status=").append(status);
        if (this.data != null) {
            // The nested data body is printed through its own toString, so its fields appear
            // inline.
            sb.append(", data=").append(this.data);
        }
        if (this.errCode != null) {
            sb.append(", errCode='").append(this.errCode).append('\'');
        }
        if (this.errMsg != null) {
            sb.append(", errMsg='").append(this.errMsg).append('\'');
        }
        if (this.APIRequestId != null) {
            sb.append(", APIRequestId='").append(this.APIRequestId).append('\'');
        }
        sb.append('}');
        return sb.toString();
    }
}
