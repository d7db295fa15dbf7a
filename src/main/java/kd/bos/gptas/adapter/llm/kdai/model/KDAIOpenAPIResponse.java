/*
 * Decodes a JSON reply from the model service's open API with Gson, returning the mapped object on
 * success and throwing OpenApiException otherwise. convert checks the return code and status
 * before mapping, so a returned instance always has errCode "0" and status true. The nested Data
 * type carries the model's text and reference information as plain strings.
 */
package kd.bos.gptas.adapter.llm.kdai.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.gptas.openapi.OpenApiException;

public class KDAIOpenAPIResponse {

    /**
     * One shared Gson instance serves all conversions; Gson instances are thread-safe, so sharing
     * is allowed.
     */
    private static final Gson GSON = new Gson();
    private Data data;
    private String requestId;
    private String errCode;
    private boolean status;

    public static KDAIOpenAPIResponse convert(JsonObject jsonObject) {
        // Both keys must be present; if either is missing, get returns null and the chained call
        // throws NullPointerException before any error message is built.
        String errCode = jsonObject.get("errCode").getAsString();
        boolean status = jsonObject.get("status").getAsBoolean();
        if (errCode.equals("0") && status) {
            // Gson fills the fields by name, so JSON keys data, requestId, errCode and status map
            // onto this class and the data object onto the nested Data type.
            return GSON.fromJson(jsonObject, KDAIOpenAPIResponse.class);
        }
        // errMsg takes precedence over message; for example errCode "500" with errMsg "busy"
        // yields the exception text busy(error_code=500), and with neither key the text is just
        // (error_code=500).
        JsonElement msg = jsonObject.get("errMsg") == null ? jsonObject.get("message") : jsonObject.get("errMsg");
        throw new OpenApiException(
            (msg == null ? "" : msg.getAsString())
                + "(error_code=" + errCode + ")");
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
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

    @Override
    public String toString() {
        return "Response{" +
            "data=" + data +
            ", requestId='" + requestId + '\'' +
            ", errCode='" + errCode + '\'' +
            ", status=" + status +
            '}';
    }

    /**
     * Body of a successful reply; referenceInfos stays a raw string with no further parsing here.
     */
    public static class Data {
        private String llmValue;
        private String referenceInfos;

        public String getLlmValue() {
            return llmValue;
        }

        public void setLlmValue(String llmValue) {
            this.llmValue = llmValue;
        }

        public String getReferenceInfos() {
            return referenceInfos;
        }

        public void setReferenceInfos(String referenceInfos) {
            this.referenceInfos = referenceInfos;
        }

        @Override
        public String toString() {
            return "Data{" +
                "llmValue='" + llmValue + '\'' +
                ", referenceInfos='" + referenceInfos + '\'' +
                '}';
        }
    }
}
