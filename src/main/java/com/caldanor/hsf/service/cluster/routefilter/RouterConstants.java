package com.caldanor.hsf.service.cluster.routefilter;

/**
 * 匹配规则类型
 */
public class RouterConstants {
    /**
     * Case-insensitive string equality. It must stay equal to Constants.DEFAULT_ROULE.
     */
    public static final String DEFAULT_ROULE = "equals";    // eq.: aaa.equal("bbb")
    /**
     * Numeric operators from here to ">=" apply only when the server value is numeric.
     */
    public static final String EQUAL_OPT = "=";             // equal: aaa=bbb
    public static final String NOT_EQUAL_OPT = "!=";        // not equal: aaa!=bbb
    public static final String LESSTHAN_OPT = "<";          // less than: aaa<bbb
    public static final String BIGERTHAN_OPT = ">";         // beger than: aaa>bbb
    public static final String LESSEQUAL_OPT = "<=";        // less equal: aaa<=bbb
    public static final String BIGEREQUAL_OPT = ">=";       // bigeer equal: aaa>=bbb
    /**
     * Name used by the regex filter. The compare filter does not handle it.
     */
    public static final String REGEX_OPT = "regex";         // regex pattern: aaa regex bbb
    public static final String PARAM_OPT = "param";         // param
    public static final String THREADLOCAL_OPT = "threadlocal"; // threadlocal
}
