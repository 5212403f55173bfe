/*
 * Calls a named service that is found through registries, using soap URLs. invoke packs the method
 * name, arguments and types into an RpcInvocation and passes it to an invoker chain that
 * getInvoker builds once and caches. Building the chain chooses the registries, subscribes a
 * RegistryDirectory in each one and merges them with clusters. It then wraps the result in
 * optional statistics and failure-log layers and an outer StoreFailureInvoker.
 */
package com.caldanor.hsf.ws.axis2.client;

import com.caldanor.hsf.service.cluster.Cluster;
import com.caldanor.hsf.service.cluster.directory.StaticDirectory;
import com.caldanor.hsf.service.cluster.impl.AvailableCluster;
import com.caldanor.hsf.service.cluster.impl.ClusterFactory;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.registry.RegistryAgent;
import com.caldanor.hsf.service.registry.impl.RegistryDirectory;
import com.caldanor.hsf.service.registry.impl.RegistryImpl;
import com.caldanor.hsf.service.rpc.Constants;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcInvocation;
import com.caldanor.hsf.service.rpc.bootstrap.RegistryLoader;
import com.caldanor.hsf.service.rpc.monitor.failurelog.ConsumerFailureLogInvoker;
import com.caldanor.hsf.service.rpc.monitor.statistics.ConsumerStatisticsInvoker;
import com.caldanor.hsf.service.rpc.transcation.humanredo.StoreFailureInvoker;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client for calling a webservice that is looked up through the service registries.
 */
public class WebServiceClient extends RegistryLoader{

	private static Log log = LogFactory.getLog(WebServiceClient.class);
	private String serviceName = "";
	/**
	 * Cached invoker chain, null until the first successful getInvoker; it is only read and
	 * written inside that synchronized method.
	 */
	private Invoker invoker = null;

	public WebServiceClient(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * Calls a method of the service.
	 * 
	 * @param methodName
	 *            method name
	 * @param params
	 *            method arguments
	 * @param paramTypes
	 *            types used to read the return values
	 * @return the method's return values
	 */
	public Object[] invoke(String methodName, Object[] params,Class[] paramTypes) throws Throwable {
		// The invoker chain is built on the first call and reused by later calls of this client.
		Invoker invoker = getInvoker();
		RpcInvocation invocation = new RpcInvocation();
		invocation.setUrl(invoker.getUrl());
		invocation.setMethodName(methodName);
		invocation.setArguments(params);
		invocation.setParameterTypes(paramTypes);
		Object ret = invoker.invoke(invocation).recreate();
		if (log.isInfoEnabled()) {
			log.info("成功调用服务:" + invocation);
		}
		return (Object[])ret;
	}

	/**
	 * Synchronized so that concurrent first calls build and cache a single chain; a failure throws
	 * before anything is cached, so the next call tries again.
	 */
	private synchronized Invoker getInvoker() {
		if (this.invoker != null) {
			return this.invoker;
		}
		Invoker invoker = null;
		List<URL> registryURLs = null;
		// Registries named for this service in "specialFindRegister" are used; otherwise the
		// default registries are loaded.
		List<String> registers = ServiceConfigUtils.getSpecialRegister(serviceName);
		if (registers == null || registers.size() == 0) {
			registryURLs = loadRegistries();
		} else {
			registryURLs = getSpecialRegisterURL(registers);
		}
		// If no registries are found, no chain can be built and an IllegalStateException is raised
		// instead.
		if (registryURLs != null && registryURLs.size() > 0) {
			invoker = getRegistried(registryURLs);
			// STATISTICS must be exactly "true", while FAILURE_LOG below is compared ignoring
			// case, so the value "TRUE" enables only the failure log.
			if ("true".equals(ServiceConfigUtils.getString(ServiceConfigUtils.STATISTICS))) {
				invoker = new ConsumerStatisticsInvoker(invoker);
			}
			String failurelog = ServiceConfigUtils.getString(ServiceConfigUtils.FAILURE_LOG);
			if ("true".equalsIgnoreCase(failurelog)) {
				invoker = new ConsumerFailureLogInvoker(invoker);
			}
			// StoreFailureInvoker is always the outermost layer, over the failure-log layer, which
			// in turn wraps the statistics layer when both are enabled.
			invoker = new StoreFailureInvoker(invoker);
			this.invoker = invoker;
			return invoker;
		} else {
			throw new IllegalStateException("没有配置直接访问的服务的地址，也没有配置服务注册中心的地址。");
		}
	}

	private Invoker getRegistried(List<URL> registryURLs) {
		// The refer URL is built from the soap protocol name, no host, port 0 and the service
		// name, and its full string is re-parsed by valueOf for each registry.
		URL url = new URL(SoapProtocol.NAME,null,0,serviceName);
		String serviceURL = url.toFullString();
		// A single registry yields its cluster invoker directly; with two or more, each registry's
		// invoker is merged again by the available cluster over a static directory.
		if (registryURLs.size() == 1) {
			return getRegistriedFromSingleRegistry(serviceURL,registryURLs.get(0));
		} else {

			List<Invoker> invokers = new ArrayList<Invoker>();
			for (URL registryURL : registryURLs) {
				invokers.add(getRegistriedFromSingleRegistry(serviceURL, registryURL));
			}
			Cluster cluster = ClusterFactory.getCluster(AvailableCluster.NAME);
			return cluster.merge(new StaticDirectory(invokers));
		}
	}

	private Invoker getRegistriedFromSingleRegistry(String serviceURL,URL registryURL) {
		URL referURL = URL.valueOf(serviceURL);
		RegistryAgent registry = RegistryImpl.getRegistry(registryURL);
		RegistryDirectory directory = new RegistryDirectory(referURL, registryURL);
		// The directory is passed to registry.subscribe as the listener for referURL before a
		// cluster merges it.
		subscribeService(registry, referURL, registryURL, directory);
		// The cluster type is read from the refer URL's CLUSTER_KEY parameter and falls back to
		// DEFAULT_CLUSTER.
		String clusterName =referURL.getParameter(Constants.CLUSTER_KEY,Constants.DEFAULT_CLUSTER);
		Cluster cluster = ClusterFactory.getCluster(clusterName);
		return cluster.merge(directory);
	}

	private void subscribeService(RegistryAgent registry, URL referURL,URL registryURL, RegistryDirectory directory) {
		registry.subscribe(referURL, directory);
	}
}
