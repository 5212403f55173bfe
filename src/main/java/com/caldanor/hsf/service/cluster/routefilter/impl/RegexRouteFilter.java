/*
 * Keeps an invoker when the client's targetValue fully matches the regular expression that the
 * provider publishes as its route identity value under "routeIdentity.<patternName>". Invokers
 * without that value are dropped.
 */
package com.caldanor.hsf.service.cluster.routefilter.impl;

import com.caldanor.hsf.service.cluster.routefilter.RouterConstants;
import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.Invoker;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 正则模式的路由过滤，有正则表达式
 */
public class RegexRouteFilter extends AbstractRouteFilter {

    private final Log logger = LogFactory.getLog(RegexRouteFilter.class);

    public static final String NAME = RouterConstants.REGEX_OPT;

    public RegexRouteFilter(String patternName, String targetValue) {
        super(patternName, targetValue);
    }

    @Override
    public boolean serviceCheck(Invoker invoker) {
        boolean ret = false;
        URL invokerUrl = invoker.getUrl();
        Map<String, String> routeIdentMap = invokerUrl.getRouteIdentityParams();
        if (routeIdentMap != null) {
            String identityValue = routeIdentMap.get(Constants.ROUTE_IDENTITY_KEY + "." + patternName);
            if (identityValue != null && !"".equals(identityValue)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("服务端设置路由值为：" + identityValue + "，客户端匹配路由值为：" + targetValue);
                }
                // The server value is the pattern and the client value is the input.
                // Pattern.matches needs the whole input to match, so "v1.*" accepts "v1.2" but not
                // "av1". A malformed server pattern throws PatternSyntaxException out of filter.
                return Pattern.matches(identityValue, targetValue);
            }
        }
        return ret;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
