/*
 * Holds shared string keys, default values and status codes as constants; the private constructor
 * keeps the class from being instantiated. Route filters build their lookups from
 * ROUTE_IDENTITY_KEY.
 */
package com.caldanor.hsf.service.common;

public class Constants {

    public static final String SERVICE_FILE = "service.properties";
    public static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * 通讯超时
     */
    public static final String CONNECTION_TIMEOUT = "connectionTimeout";
    public static final long DEFAULT_CONNECTION_TIMEOUT = 3000;

    /**
     * Both timeout defaults are longs: 3000 for connecting and 60 * 1000 = 60000 for the general
     * timeout.
     */
    public static final long DEFAULT_TIMEOUT = 60 * 1000;
    public static final String TIMEOUT_KEY = "timeout";
    public static final String CHARSET_KEY = "charset";
    public static final String PORT_KEY = "port";
    public static final String HOST_KEY = "host";
    public static final String GROUP_KEY = "group";
    public static final String INTERFACE_KEY = "interface";
    public static final String SERVICE_NAME_KEY = "serviceName";
    public static final String VERSION_KEY = "version";

    public static final String NETTY = "netty";
    public static final String MINA = "mina";
    public static final String RABBITMQ = "rabbitmq";

    public static final String ANY_VALUE = "*";

    public static final String SERVER_KEY = "server";
    public static final String CLIENT_KEY = "client";
    public static final String CONNECTIONS_KEY = "connections";
    public static final String PROTOCOL_KEY = "protocol";

    /**
     * This field is not final, so code can reassign the default data source name at runtime, and
     * every later reader sees the new value.
     */
    public static String DEFAULT_DATASOURCE_NAME = "dataSource";

    public static final String ROUTE_FILTER_KEY = "routeFilter";
    /**
     * Route filters append "." and the pattern name to this prefix to find a provider's route
     * identity value.
     */
    public static final String ROUTE_IDENTITY_KEY = "routeIdentity";
    /**
     * This has the same value as RouterConstants.DEFAULT_ROULE, which is the one
     * CompareRouteFilter checks, so changing only this copy does not affect routing.
     */
    public static final String DEFAULT_ROULE = "equals";	// eq.: aaa.equal("bbb")

    public static final String RESULT_KEY = "result";
    public static final String STATUS_KEY = "status";
    /**
     * Status codes are strings, so they must be compared as text such as "200", with equals, not
     * as numbers.
     */
    public static final String STATUS_OK = "200";
    public static final String STATUS_AUTH_ERROR = "401";
    public static final String STATUS_NO_SERVICE_ERROR = "404";
    public static final String STATUS_NO_METHOD_ERROR = "406";
    public static final String STATUS_TIMEOUT_ERROR = "408";
    public static final String STATUS_ENCODE_ERROR = "411";
    public static final String STATUS_DECODE_ERROR = "412";
    public static final String STATUS_SERVICE_EXEC_ERROR = "500";
    public static final String ERROR_MSG = "error_msg";

    public static final String IS_HEARTBEAT = "isHeartbeat";

    public static final String HEARTBEAT_SERVICE = "HeartbeatService";
    public static final String HEARTBEAT_METHOD = "heartbeat";
    public static final String ENABLE_INVOKER_KEY = "enable_invoker_list";
    public static final String UNENABLE_INVOKER_KEY = "unenable_invoker_list";
    public static final String ALL_SERVICE_KEY = "all_service_key";
    public static final String PERMISSION_KEY = "permission_info";
    public static final String HEADER_PERMISSION_PREFIX = "permission_";
    public static final String HEADER_PERMISSION_PREFIX_OBJ = "permission_obj_";
    public static final String PROJECT_CONTEXT = "project_context";
    public static final String CLIENT_SUBSCRIBE_SERVICE = "clientSubscribeService";
    public static final String CLIENT_SUBSCRIBE_METHOD = "flushServiceUrls";

    public static final String TRANSACTION_KEY = "transactonId";
    public static final String TRANS_COMMAND_SERVICE = "transCommandService";

    private Constants() {
    }
}
