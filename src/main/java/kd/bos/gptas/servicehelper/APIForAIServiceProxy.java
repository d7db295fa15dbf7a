/*
 * Exposes an OpenAPI POST endpoint, gpt_ai_proxy, that forwards an app/service/method call and its
 * arguments to the "ai" cloud through the dispatcher and wraps the result. Blank names, and any
 * combination outside a fixed allow list, are refused with error code 99 before anything is
 * dispatched.
 */
package kd.bos.gptas.servicehelper;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@ApiController(value = "gpt-ai-proxy", desc = "AI 相关service方法代理")
public class APIForAIServiceProxy {

    // appId/serviceName/methodName that may be proxied: what AIServiceProxy.invokeAICCServiceMethod sends in local mode
    private static final Set<String> ALLOWED_METHODS = Collections.singleton("aicc/AiccService/getService");

    @ApiPostMapping("gpt_ai_proxy")
    public CustomApiResult<Object> serviceProxy(
            @ApiParam("应用id") String appId,
            @ApiParam("服务名称") String serviceName,
            @ApiParam("方法名") String methodName,
            @ApiParam("参数") Object... params) {
        if (StringUtils.isBlank(appId) || StringUtils.isBlank(serviceName) || StringUtils.isBlank(methodName)) {
            return CustomApiResult.fail("99", "appId serviceName or methodName is empty");
        }
        // The key is built as appId/serviceName/methodName and must match an entry exactly,
        // including case.
        if (!ALLOWED_METHODS.contains(appId + "/" + serviceName + "/" + methodName)) {
            return CustomApiResult.fail("99", "service method not allowed");
        }
        Object result = DispatchServiceHelper.invokeBizService("ai", appId, serviceName, methodName, params);
        CustomApiResult<Object> apiResult = new CustomApiResult<>();
        // On success, the dispatcher's return value is placed unchanged into data.
        apiResult.setData(result);
        return apiResult;
    }
}
