/*
 * Keeps an invoker when its route identity value for patternName compares to targetValue as rule
 * says. "equals" compares the values as text, ignoring case. The operator rules parse both values
 * as numbers and are tried only when the server value is numeric. A missing or empty identity, a
 * non-numeric server value under an operator rule, or an unknown rule rejects the invoker.
 */
package com.caldanor.hsf.service.cluster.routefilter.impl;

import com.caldanor.hsf.service.cluster.routefilter.RouterConstants;
import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.StringUtils;
import com.caldanor.hsf.service.rpc.Invoker;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 多种比较的路由过滤，当前有equals，=，!=,<,>,<=,>=
 */
public class CompareRouteFilter extends AbstractRouteFilter {

    private final Log logger = LogFactory.getLog(CompareRouteFilter.class);

    public static final String NAME = "compare";
    /**
     * Expected to hold one of the RouterConstants values: "equals" or one of the six comparison
     * operators "=", "!=", "<", ">", "<=", ">=".
     */
    private String rule; //规则类型

    public CompareRouteFilter(String patternName, String targetValue, String rule) {
        super(patternName, targetValue);
        this.rule = rule;
    }


    @Override
    public boolean serviceCheck(Invoker invoker) {
        boolean ret = false;
        URL invokerUrl = invoker.getUrl();
        Map<String, String> routeIdentMap = invokerUrl.getRouteIdentityParams();
        if (routeIdentMap != null) {
            // The lookup key joins the route identity prefix and the pattern name with a dot; for
            // example, pattern "zone" reads "routeIdentity.zone" from the URL's route identity
            // params.
            String identityValue = routeIdentMap.get(Constants.ROUTE_IDENTITY_KEY + "." + patternName);
            if (identityValue != null && !"".equals(identityValue)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("服务端设置路由值为：" + identityValue + "，客户端匹配路由值为：" + targetValue);
                }

                if (RouterConstants.DEFAULT_ROULE.equals(rule)) {
                    // equalsIgnoreCase returns false for a null targetValue, so a missing client
                    // value never matches under "equals".
                    return identityValue.equalsIgnoreCase(targetValue);
                } else if (StringUtils.isNum(identityValue)) {
                    //数字的判断的方法
                    double serverValue = StringUtils.parseNum(identityValue);
                    double clientValue = StringUtils.parseNum(targetValue);

                    // The server value is always the left operand. With rule "<", server 3 and
                    // client 5 keep the invoker because 3 < 5; server 5 and client 3 drop it.
                    if (RouterConstants.EQUAL_OPT.equals(rule)) {
                        if (serverValue == clientValue) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (RouterConstants.NOT_EQUAL_OPT.equals(rule)) {
                        if (serverValue != clientValue) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (RouterConstants.LESSTHAN_OPT.equals(rule)) {
                        if (serverValue < clientValue) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (RouterConstants.BIGERTHAN_OPT.equals(rule)) {
                        if (serverValue > clientValue) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (RouterConstants.LESSEQUAL_OPT.equals(rule)) {
                        if (serverValue <= clientValue) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (RouterConstants.BIGEREQUAL_OPT.equals(rule)) {
                        if (serverValue >= clientValue) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }
        // ret is never changed, so every path that reaches here rejects the invoker. This covers a
        // missing identity, a non-numeric server value under an operator rule, and an unrecognised
        // rule.
        return ret;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
