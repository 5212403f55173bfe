/*
 * Builds the list of registry URLs a service is published to. The constructor adds one registry
 * read from configuration, taking host and port as given, the protocol defaulting to
 * Constants.NETTY and the service name defaulting to SrrRegister. addRegister can append more.
 * loadRegistries turns each ServiceConfig into a URL, fills a blank service name with
 * RegistryService's class name and drops duplicate URLs. getSpecialRegisterURL builds URLs for
 * named registries from keys of the form name.host.
 */
package com.caldanor.hsf.service.rpc.bootstrap;

import com.caldanor.hsf.service.common.Constants;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NetUtils;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.registry.RegistryService;

import java.util.ArrayList;
import java.util.List;

public class RegistryLoader {
    /**
     * Protected and not final, so it may have been replaced with null; the methods that use it
     * recreate it before touching it.
     */
    protected List<ServiceConfig> registries = new ArrayList<ServiceConfig>();
    /**
     * Service name used when configuration gives none.
     */
    protected final String REGISTER_SERVICE_NAME = "SrrRegister";

    public RegistryLoader() {
        addRegisterFromServiceConfig();
    }

    /**
     * 返回注册中心URL
     *
     * @return 注册中心URL列表
     */
    public List<URL> loadRegistries() {

        if (registries == null) {
            registries = new ArrayList<ServiceConfig>();
        }

        List<URL> registryList = new ArrayList<URL>();
        if (registries.size() > 0) {
            for (ServiceConfig config : registries) {
                String serviceName = config.getServiceName();
                // The default is written back into the config itself, so later calls and
                // getRegistries see the filled name.
                if (serviceName == null || serviceName.length() == 0) {
                    config.setServiceName(RegistryService.class.getName());
                }
                URL url = URL.valueOf(config.toURLString());
                // Duplicates, judged by URL equality, are added once and keep first-seen order.
                if (!registryList.contains(url)) {
                    registryList.add(url);
                }
            }
        }

        return registryList;
    }

    /**
     * 增加注册中心
     * 从配置文件注册中心配置读取
     */
    private void addRegisterFromServiceConfig() {
        String registryHost = ServiceConfigUtils.getString(ServiceConfigUtils.REG_HOST);
        String registryPort = ServiceConfigUtils.getString(ServiceConfigUtils.REG_PORT);
        String registryProtocol = ServiceConfigUtils.getString(ServiceConfigUtils.REG_PROTOCOL, Constants.NETTY);
        String serviceName = ServiceConfigUtils.getString(ServiceConfigUtils.REG_SERVICENAME, REGISTER_SERVICE_NAME);

        // 用本机IP代替localhost
        if ("localhost".equals(registryHost)) {
            registryHost = NetUtils.getLocalHost();
        }

        ServiceConfig addConfig = new ServiceConfig();
        addConfig.setHost(registryHost);

        // A missing port leaves the ServiceConfig default; a non-numeric value throws
        // NumberFormatException from Integer.valueOf.
        if (registryPort != null) {
            addConfig.setPort(Integer.valueOf(registryPort));
        }
        addConfig.setServiceName(serviceName);
        addConfig.setProtocol(registryProtocol);

        if (!registries.contains(addConfig)) {
            addRegister(addConfig);
        }
    }

    public List<ServiceConfig> getRegistries() {
        return registries;
    }

    /**
     * 增加注册中心
     *
     * @param registerConfig 注册中心配置
     */
    public void addRegister(ServiceConfig registerConfig) {
        if (registries == null) {
            registries = new ArrayList<ServiceConfig>();
        }
        registries.add(registerConfig);
    }

    /**
     * For a name such as regA it reads regA.host, regA.port, regA.protocol and regA.serviceName;
     * unlike loadRegistries it neither removes duplicates nor fills a blank service name.
     */
    protected List<URL> getSpecialRegisterURL(List<String> registers) {
        List<URL> registryList = new ArrayList<URL>();
        for (String registerName : registers) {

            String registryHost = ServiceConfigUtils.getString(registerName + "." + "host");
            String registryPort = ServiceConfigUtils.getString(registerName + "." + "port");
            String registryProtocol = ServiceConfigUtils.getString(registerName + "." + "protocol", Constants.NETTY);
            String registryServiceName = ServiceConfigUtils.getString(registerName + "." + "serviceName", REGISTER_SERVICE_NAME);

            if ("localhost".equals(registryHost)) {
                registryHost = NetUtils.getLocalHost();
            }


            ServiceConfig config = new ServiceConfig();
            config.setHost(registryHost);
            if (registryPort != null) {
                config.setPort(Integer.valueOf(registryPort));
            }
            config.setServiceName(registryServiceName);
            config.setProtocol(registryProtocol);

            URL url = URL.valueOf(config.toURLString());

            registryList.add(url);
        }

        return registryList;
    }

}
