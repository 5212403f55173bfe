/*
 * Turns a ServiceConfig into a client-side handle for a remote service: a proxy for an interface
 * through get, or calls by method name through invoke. Both paths go through getInvoker. It reuses
 * a core invoker cached in ServiceMgr under the service key, or else builds one. With a direct
 * host and port it refers the service through a protocol, and otherwise it subscribes to one or
 * more registries and merges the results through clusters. Around that core it always adds failure
 * storing, and adds statistics and failure logging when configured. get also checks the configured
 * methods against the interface and writes defaults back into the shared ServiceConfig.
 */
package com.caldanor.hsf.service.rpc.bootstrap;

import com.caldanor.hsf.service.cluster.Cluster;
import com.caldanor.hsf.service.cluster.directory.StaticDirectory;
import com.caldanor.hsf.service.cluster.impl.AvailableCluster;
import com.caldanor.hsf.service.cluster.impl.ClusterFactory;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.CollectionUtils;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.mgr.ServiceMgr;
import com.caldanor.hsf.service.registry.RegistryAgent;
import com.caldanor.hsf.service.registry.impl.RegistryDirectory;
import com.caldanor.hsf.service.registry.impl.RegistryImpl;
import com.caldanor.hsf.service.rpc.Constants;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcInvocation;
import com.caldanor.hsf.service.rpc.monitor.failurelog.ConsumerFailureLogInvoker;
import com.caldanor.hsf.service.rpc.monitor.statistics.ConsumerStatisticsInvoker;
import com.caldanor.hsf.service.rpc.protocol.AbstractProtocol;
import com.caldanor.hsf.service.rpc.protocol.Protocol;
import com.caldanor.hsf.service.rpc.protocol.ProtocolFactory;
import com.caldanor.hsf.service.rpc.proxy.ProxyFactory;
import com.caldanor.hsf.service.rpc.proxy.jdk.JdkProxyFactory;
import com.caldanor.hsf.service.rpc.transcation.humanredo.StoreFailureInvoker;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The unqualified loadRegistries call comes from RegistryLoader; it supplies the registry URLs
 * whenever no special registry mapping applies.
 */
public class ServiceReference extends RegistryLoader {
    private Log log = LogFactory.getLog(ServiceReference.class);
    /**
     * Default proxy builder; setProxyFactory replaces it, and get uses whichever factory is set at
     * that moment.
     */
    private ProxyFactory proxyFactory = new JdkProxyFactory();
    /**
     * Shared with the caller and not only read: get may set its service name and its method map.
     */
    private final ServiceConfig address;


    /**
     * Stays false until the first registry lookup finishes, so every registry in that first lookup
     * is subscribed; later registry lookups on this instance build directories without
     * subscribing.
     */
    private boolean hasSubscribed = false;

    /**
     * Rejects a null config at once, so the other methods use address without null checks.
     */
    public ServiceReference(ServiceConfig address) {
        if (address == null)
            throw new NullPointerException("创建服务引用失败，服务地址为空。");
        this.address = address;
    }

    /**
     * The name is resolved with the thread context class loader, so the interface must be visible
     * to that loader; a missing class is rethrown as IllegalStateException wrapping the
     * ClassNotFoundException.
     */
    public Object get(String interfaceClass) {
        checkInterface(interfaceClass);
        Class<?> clazz = null;
        try {
            clazz = Thread.currentThread().getContextClassLoader().loadClass(interfaceClass);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return get(clazz);
    }


    /**
     * Checks the interface and completes the method map first, then defaults the service name to
     * the interface's fully qualified name when unset, and finally hands the invoker and that
     * method map to the proxy factory.
     */
    public Object get(Class<?> interfaceClass) {
        check(interfaceClass);
        if (address.getServiceName() == null) {
            address.setServiceName(interfaceClass.getName());
        }
        Invoker invoker = getInvoker();
        return proxyFactory.getProxy(invoker, interfaceClass, address.getMethods());
    }

    /**
     * Point-to-point path: the address URL plus any extra parameters goes to the protocol named by
     * the URL scheme, with no registry or subscription involved.
     */
    private Invoker createInvokerWithoutRegistry() {

        URL url = URL.valueOf(address.toURLString());

        Map<String, String> param = address.getParam();

        if (param != null && param.size() > 0) {
            url = url.addParameters(param);
        }

        Protocol protocol = ProtocolFactory.getProtocol(url.getProtocol());

        return protocol.refer(url);
    }


    private Invoker getInvoker() {

        // The key is derived from the full URL including parameters, so references whose configs
        // yield the same key share one cached core invoker.
        URL url = URL.valueOf(address.toURLString()).addParameters(address.getParam());
        String serviceKey = AbstractProtocol.serviceKey(url);

        // The plain reference cache is checked before the registry-reference cache.
        Invoker invoker = ServiceMgr.findRefService(serviceKey);
        if (invoker == null) {
            invoker = ServiceMgr.findRefRegService(serviceKey);
        }

        if (invoker == null) {

            String host = address.getHost();
            int port = address.getPort();

            // A direct connection needs both a host and a nonzero port; if either is missing,
            // registry discovery is used instead.
            if (host != null && port != 0) {
                invoker = createInvokerWithoutRegistry();
            } else {

                List<URL> registryURLs = null;

                String specialRegister = ServiceConfigUtils.getString(ServiceConfigUtils.SPECIAL_FIND_REGISTER);

                // Only when the special-register setting is non-empty can a service map to its own
                // registries; an empty or missing mapping falls back to the default registry list.
                if (specialRegister != null && !"".equals(specialRegister)) {
                    List<String> registers = ServiceConfigUtils.getSpecialRegister(address.getServiceName());

                    if (registers == null || registers.size() == 0) {
                        registryURLs = loadRegistries();
                    } else {

                        registryURLs = getSpecialRegisterURL(registers);
                    }
                } else {

                    registryURLs = loadRegistries();
                }

                if (registryURLs == null || registryURLs.size() <= 0) {
                    throw new IllegalStateException("没有配置直接访问的服务的地址，也没有配置服务注册中心的地址。");
                }

                invoker = getRegistried(registryURLs);
                hasSubscribed = true;
            }

            String registryServerName = ServiceConfigUtils.getString(ServiceConfigUtils.REG_SERVER_SERVICENAME);

            // A service whose name equals the configured registry-server service name, ignoring
            // case, is never cached, so each getInvoker call for it builds a new core invoker.
            if (registryServerName == null || !registryServerName.equalsIgnoreCase(url.getServiceName())) {
                ServiceMgr.addRefService(serviceKey, invoker);
            }
        }

        // statistics=true && 引用配置项true
        if ("true".equals(ServiceConfigUtils.getString(ServiceConfigUtils.STATISTICS)) && address.isStatistics()) {
            invoker = new ConsumerStatisticsInvoker(invoker);
        }

        String failurelog = ServiceConfigUtils.getString(ServiceConfigUtils.FAILURE_LOG);
        if ("true".equalsIgnoreCase(failurelog)) {
            invoker = new ConsumerFailureLogInvoker(invoker);
        }

        // The wrappers are added outside the cache on every call, so the cached invoker stays bare
        // and each caller gets its own chain: statistics innermost, then failure logging, with
        // StoreFailureInvoker always outermost.
        invoker = new StoreFailureInvoker(invoker);

        return invoker;
    }

    /**
     * Each call rebuilds the wrapper chain through getInvoker and sends an invocation carrying the
     * invoker's URL, the method name, the arguments and the per-method flags.
     */
    public Object invoke(String method, Object[] args) throws Throwable {

        Invoker invoker = getInvoker();

        RpcInvocation invocation = new RpcInvocation();
        invocation.setUrl(invoker.getUrl());
        invocation.setMethodName(method);
        invocation.setArguments(args);

        // Timeout precedence is the method-specific parameter, then the MethodConfig timeout, then
        // the general timeout parameter, then 60000 ms. For method query with no query.timeout
        // parameter, a MethodConfig timeout of 3000 and a timeout parameter of 5000, the result is
        // 3000.
        String param = address.getParam(method + "." + "timeout");
        long timeout;

        //获得并传入配置的方法的配置信息
        MethodConfig mc = getMethodConfig(method);
        if (mc != null) {
            invocation.setAsync(mc.isAsync());
            invocation.setStoreFailure(mc.isStoreFailure());
            if (mc.getCallback() != null) {
                invocation.setCallback(mc.getCallback());
            }

            if (param == null || "".equals(param)) {
                String methodTimeout = mc.getTimeout();
                if (methodTimeout != null && !"".equals(methodTimeout)) {
                    param = methodTimeout;
                }
            }


        }

        if (param == null || "".equals(param)) {
            param = address.getParam("timeout");
        }
        if (param != null && !"".equals(param)) {
            // A non-numeric timeout throws NumberFormatException here, before any remote call is
            // made.
            timeout = Long.valueOf(param);
        } else {
            timeout = 60000L;
        }

        invocation.setTimeout(timeout);


        long start = System.currentTimeMillis();
        Object ret = invoker.invoke(invocation).recreate();
        long end = System.currentTimeMillis();

        String throwExceptionInAsync = ServiceConfigUtils.getString(ServiceConfigUtils.THROW_EXCE_IN_ASYNC, "false");

        // A success line is logged for synchronous calls; async calls are logged only when
        // throw-exception-in-async is set to true, which defaults to false.
        if (invocation.isAsync() == false || "true".equals(throwExceptionInAsync)) {
            if (log.isInfoEnabled()) {
                log.info("成功调用服务:" + invocation + "。开始时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(start)) + "，结束时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "，耗时：" + (end - start) + " ms。");
            }
        }


        return ret;
    }


    /**
     * Looks up by bare method name, so all overloads of a name share one config; returns null when
     * the map is missing or empty or has no entry for the name.
     */
    private MethodConfig getMethodConfig(String method) {
        Map<String, MethodConfig> methods = address.getMethods();
        if (methods == null || methods.isEmpty()) {
            return null;
        }

        return methods.get(getMethodKey(method));
    }

    private String getMethodKey(String method) {
        return method;
    }

    /**
     * Builds the reference URL from the configured protocol, or netty when none is set, with no
     * host, port 0 and the service name as path, then adds the extra parameters.
     */
    private Invoker getRegistried(List<URL> registryURLs) {
        List<Invoker> invokers = new ArrayList<Invoker>();

        URL url = null;
        String protocol = address.getProtocol();
        if (protocol != null && !"".equals(protocol)) {
            url = new URL(protocol, null, 0, address.getServiceName());
        } else {
            url = new URL("netty", null, 0, address.getServiceName());
        }
        Map<String, String> param = address.getParam();
        if (param != null && param.size() > 0) {
            url = url.addParameters(param);
        }

        // The URL is serialized once and parsed again for each registry in
        // getRegistriedFromSingleRegistry.
        String serviceURL = url.toFullString();

        // A single registry's invoker is returned as is; with several, each registry's invoker
        // becomes a member of a StaticDirectory merged by the available cluster.
        if (registryURLs.size() == 1) {
            return getRegistriedFromSingleRegistry(serviceURL, registryURLs.get(0));
        }

        for (URL registryURL : registryURLs) {
            Invoker registryInvoker = getRegistriedFromSingleRegistry(serviceURL, registryURL);
            invokers.add(registryInvoker);
        }

        Cluster cluster = ClusterFactory.getCluster(AvailableCluster.NAME);

        return cluster.merge(new StaticDirectory(invokers));
    }

    /**
     * The directory follows the providers this registry lists for referURL, and the cluster named
     * by the URL's cluster parameter merges them, using Constants.DEFAULT_CLUSTER when that
     * parameter is absent.
     */
    private Invoker getRegistriedFromSingleRegistry(String serviceURL, URL registryURL) {
        URL referURL = URL.valueOf(serviceURL);

        RegistryAgent registry = RegistryImpl.getRegistry(registryURL);
        RegistryDirectory directory = new RegistryDirectory(referURL, registryURL);

        if (!hasSubscribed) {
            subscribeService(registry, referURL, registryURL, directory);
        }

        String clusterName = referURL.getParameter(Constants.CLUSTER_KEY, Constants.DEFAULT_CLUSTER);
        Cluster cluster = ClusterFactory.getCluster(clusterName);
        return cluster.merge(directory);
    }

    private void subscribeService(RegistryAgent registry, URL referURL, URL registryURL, RegistryDirectory directory) {
        registry.subscribe(referURL, directory);
    }

    /**
     * Interface checks run before method configs are validated and completed; both throw
     * IllegalStateException on failure.
     */
    private void check(Class<?> interfaceClass) {
        checkInterface(interfaceClass);
        checkInterfaceMethodConfig(interfaceClass, address.getMethods());
    }

    protected void checkInterface(String interfaceClass) {
        if (interfaceClass == null || interfaceClass.length() == 0) {
            throw new IllegalStateException("未指定服务接口类!");
        }
    }

    public ProxyFactory getProxyFactory() {
        return proxyFactory;
    }

    public void setProxyFactory(ProxyFactory proxyFactory) {
        this.proxyFactory = proxyFactory;
    }

    protected void checkInterface(Class<?> interfaceClass) {

        if (interfaceClass == null) {
            throw new IllegalStateException("未指定服务接口类!");
        }
        if (!interfaceClass.isInterface()) {
            throw new IllegalStateException("服务接口类不是interface类型(" + interfaceClass + ")!");
        }
    }

    /**
     * Each configured method needs a non-empty name and a matching public method on the interface,
     * inherited ones included. Null parameter types match any overload with that name; otherwise
     * the type arrays must match under CollectionUtils.isSameClassArray, so a config for save with
     * types {String} fails against an interface that has only save(Long).
     */
    @SuppressWarnings("rawtypes")
    protected void checkInterfaceAndMethods(Class<?> interfaceClass, Map<String, MethodConfig> methods) {

        if (interfaceClass == null) {
            throw new IllegalStateException("未指定服务接口类!");
        }
        if (!interfaceClass.isInterface()) {
            throw new IllegalStateException("服务接口类不是interface类型(" + interfaceClass + ")!");
        }
        if (methods != null && methods.size() > 0) {

            for (Iterator iter = methods.keySet().iterator(); iter.hasNext(); ) {
                MethodConfig mconfig = methods.get(iter.next());
                String methodName = mconfig.getName();
                Class[] mpTypes = mconfig.getParameterTypes();
                if (methodName == null || methodName.length() == 0) {
                    throw new IllegalStateException("未指定方法名称!");
                }

                boolean hasMethod = false;

                Method[] interfaceMethods = interfaceClass.getMethods();
                for (Method imethod : interfaceMethods) {
                    String imName = imethod.getName();
                    Class[] impTypes = imethod.getParameterTypes();
                    if (imName.equals(methodName)) {
                        if (mpTypes == null) {
                            hasMethod = true;
                            break;
                        } else {
                            if (CollectionUtils.isSameClassArray(impTypes, mpTypes)) {
                                hasMethod = true;
                                break;
                            }
                        }
                    }
                }

                if (hasMethod == false) {
                    throw new IllegalStateException("未定义的方法,类名:" + interfaceClass.getName() + ",方法名:" + methodName);
                }
            }
        }
    }


    /**
     * After validation, adds a synchronous default MethodConfig for each interface method that no
     * config covers, so getMethodConfig finds an entry for every method name.
     */
    protected void checkInterfaceMethodConfig(Class<?> interfaceClass, Map<String, MethodConfig> methods) {
        checkInterfaceAndMethods(interfaceClass, methods);
        Method[] iMethods = interfaceClass.getMethods();

        // With no map configured, a new empty map is created and handed to address before it is
        // filled.
        if (methods == null) {
            methods = new HashMap<String, MethodConfig>();
            address.setMethods(methods);
        }

        for (Method im : iMethods) {
            String imName = im.getName();
            Class[] impTypes = im.getParameterTypes();
            boolean hasConfiged = false;

            for (Iterator iter = methods.keySet().iterator(); iter.hasNext(); ) {
                MethodConfig mconfig = methods.get(iter.next());
                String mName = mconfig.getName();
                Class[] mpTypes = mconfig.getParameterTypes();
                if (imName.equals(mName)) {
                    if (mpTypes == null) {
                        hasConfiged = true;
                        break;
                    } else {
                        if (CollectionUtils.isSameClassArray(impTypes, mpTypes)) {
                            hasConfiged = true;
                            break;
                        }
                    }
                }
            }

            if (hasConfiged == false) {
                MethodConfig methodConfig = new MethodConfig();
                methodConfig.setAsync(false);
                methodConfig.setName(imName);
                methodConfig.setParameterTypes(impTypes);
                String key = getMethodKey(imName);

                // Overloads share one key, so a default never replaces a config already there.
                if (!methods.containsKey(key)) {
                    methods.put(key, methodConfig);
                }
            }
        }

    }


    /**
     * Only reads the two caches and never builds an invoker, so it returns false until a cached
     * invoker exists for this service key.
     */
    public boolean isInvokerRefAvailable() {

        URL url = URL.valueOf(address.toURLString()).addParameters(address.getParam());
        String serviceKey = AbstractProtocol.serviceKey(url);

        Invoker invoker = ServiceMgr.findRefService(serviceKey);
        if (invoker == null) {
            invoker = ServiceMgr.findRefRegService(serviceKey);
        }
        if (invoker != null) {
            return invoker.isAvailable();
        }
        return false;
    }
}
