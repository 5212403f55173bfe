/*
 * Chooses the route filter implementation by name and passes the pattern name and target value
 * through; only the compare filter receives the rule.
 */
package com.caldanor.hsf.service.cluster.routefilter;

import com.caldanor.hsf.service.cluster.routefilter.impl.CompareRouteFilter;
import com.caldanor.hsf.service.cluster.routefilter.impl.RegexRouteFilter;

/**
 * 路由过滤器工厂类
 */
public class RouteFilterFactory {

    /**
     * 通过请求规则获取对应的规则过滤器
     * 1、只设置了targetvalue，则缺省为equal过滤器
     * 2、设置了matchType，则走匹配的规则设置
     * @param routeFilterName 当前请求指定的路由数
     * @param patternName
     * @param targetValue
     * @param rule
     * @return 过滤器
     */
    public static RouteFilter getRouteFilter(String routeFilterName, String patternName, String targetValue, String rule){
        if(CompareRouteFilter.NAME.equals(routeFilterName)){
            return new CompareRouteFilter(patternName, targetValue, rule);
        } else if(RegexRouteFilter.NAME.equals(routeFilterName)){
            return new RegexRouteFilter(patternName, targetValue);
        } else{
            // Unknown or null names also get a compare filter, so the rule alone decides matching;
            // with rule "equals" that means case-insensitive equality.
            return new CompareRouteFilter(patternName, targetValue, rule);
        }
    }

}
