package kd.bos.gptas.servicehelper;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

@ApiController(value = "gpt-ai-proxy", desc = "AI 相关service方法代理")
public class APIForAIServiceProxy {

    @ApiPostMapping("gpt_ai_proxy")
    public CustomApiResult<Object> serviceProxy(
            @ApiParam("应用id") String appId,
            @ApiParam("服务名称") String serviceName,
            @ApiParam("方法名") String methodName,
            @ApiParam("参数") Object... params) {
        if (StringUtils.isBlank(appId) || StringUtils.isBlank(serviceName) || StringUtils.isBlank(methodName)) {
            return CustomApiResult.fail("99", "appId serviceName or methodName is empty");
        }
        Object o = DispatchServiceHelper.invokeBizService("ai", appId, serviceName, methodName, params);
        CustomApiResult<Object> apiResult = new CustomApiResult<>();
        apiResult.setData(o);
        return apiResult;
    }
}
