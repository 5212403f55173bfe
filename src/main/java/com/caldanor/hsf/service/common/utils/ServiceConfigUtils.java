/*
 * Holds the service configuration as one class-wide property set, loaded lazily the first time
 * getString is called. Loading tries the file named by the system property service.propFile, then
 * falls back to Constants.SERVICE_FILE, looking on the classpath before the file system. The
 * system properties vcap.console.port and vcap.local.ip then override the service port and host.
 * On top of this it resolves the service port once, and parses two semicolon-separated settings
 * into per-service lists of registry names, caching each in a static map.
 */
package com.caldanor.hsf.service.common.utils;

import com.caldanor.common.utils.PropertiesUtil;
import com.caldanor.hsf.service.common.Constants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceConfigUtils {
	public  static final String SERVICE_PORT = "service.port";
	public  static final String SERVICE_PROTOCOL = "service.protocol";
	public  static final String SERVICE_HOST = "service.host";
	
	public  static final String DEFAULT_HOST = "localhost";
	public  static final String DEFAULT_PROTOCOL = "netty";
	
	public  static final String REG_HOST = "registry.host";
	public  static final String REG_PORT = "registry.port";
	public  static final String REG_PROTOCOL = "registry.protocol";

	public  static final String REG_SERVICENAME = "registry.serviceName";

	public  static final String REG_RECONNECT_PERIOD = "registry.reconnect.period";
	public  static final String REG_SERVER_SERVICENAME = "registryServer.serviceName";
	
	public  static final String STATISTICS = "statistics";
	public  static final String STATISTICS_URL = "statistics.url";
	public  static final String STATISTICS_INTERVAL = "statistics.interval";
	
	public  static final String FAILURE_LOG = "failurelog";
	public  static final String FAILURE_LOG_URL = "failurelog.url";
	public  static final String FAILURE_MANAGER_DS = "failureManager.datasource";
	public  static final String FAILURE_MANAGER_TYPE = "failureManager.type";
	public  static final String THROW_EXCE_IN_ASYNC = "throwExceptionInAsync";
	public  static final String DEPLOY_COMPT = "deploy.components";
	public  static final String DEPLOY_APPSERVER = "deploy.appServer";
    public static final String PRODUCT_MODEL = "productModel";
	public static final String ROUTER_ACTIVE = "routerActive";
	public static final String USE_SHORT_CONNECTION = "useShortConnection";
	
	
	private static Log log = LogFactory.getLog(ServiceConfigUtils.class);
	private static PropertiesUtil properties = new PropertiesUtil();
	/**
	 * Becomes true only after a file loads; while it is false, every getString call tries loading
	 * again.
	 */
	private static boolean hasLoad = false;
	/**
	 * Cached service port, where 0 means not yet resolved.
	 */
	private static int port = 0;	
	
	public static String getString(String key){
		if(!hasLoad){
			ServiceConfigUtils.loadServiceProps();
		}
		return properties.getProperty(key);
		
	}
	
	public static String getString(String key, String defaultValue){
		if (!hasLoad) {
			ServiceConfigUtils.loadServiceProps();
		}
		String value = properties.getProperty(key);
		// Blank values count as missing, so "  " returns defaultValue.
		if (value == null || value.trim().length() <= 0) {
			return defaultValue;
		} else {
			return value;
		}
	}
	
	private static void loadServiceProps(){
		String location = System.getProperty("service.propFile");
		if(location != null && location.trim().length() > 0){
			loadProperties(location);
		}
		
		// The default file is read only if the file named by service.propFile was absent or failed
		// to load.
		if(hasLoad == false){
			location = Constants.SERVICE_FILE;
			loadProperties(location);
		}
		
		// These overrides are applied on every load attempt, even when no file was found.
		String port = System.getProperty("vcap.console.port");
		if(port != null){
			properties.setProperty(SERVICE_PORT, port);
		}
		
		String ip = System.getProperty("vcap.local.ip");
		if(ip != null){
			properties.setProperty(SERVICE_HOST, ip);
		}
	}
	
	private static void loadProperties(String location){

		// Tries the classpath first, then the location as a file path. If neither exists, only a
		// debug message is logged and hasLoad is left unchanged.
		InputStream is = ServiceConfigUtils.class.getClassLoader().getResourceAsStream(location);
		if(is==null){
			try{
				is = new FileInputStream(location);
			}catch(FileNotFoundException e){}
		}
		if(is != null){
			try{
				//为了配置方便，添加HSF-COMM属性
				String hsfcomm = REG_PROTOCOL+","+REG_HOST + ","+REG_PORT + "," +REG_SERVICENAME; 
				properties.setComm(hsfcomm);
				properties.load(is);
				writePropertiesToLog(location);
				// This is the only place hasLoad becomes true; a load error logs the problem and
				// sets it false.
				hasLoad = true;
			}catch(IOException e){
				log.error("加载服务配置文件出错", e);
				hasLoad = false;
			}finally{
				try{
					is.close();
				}catch(IOException e){}
			}
		}else{
			log.debug(location + "文件不存在");
		}
	}
	
	public static boolean hasLoaded(){
		return hasLoad;
	}
		
	private static void writePropertiesToLog(String location){
	}
	
	/**
	 * Returns false only when path exactly equals one of the four listed names; any other path,
	 * including null, returns true.
	 */
	public static boolean needStatistics(String path){
		Map filterMap = new HashMap();
		filterMap.put("isStatistics", "isStatistics");
		filterMap.put("SrrRegister", "SrrRegister");
		filterMap.put("SrrRegistryServer", "SrrRegistryServer");
		filterMap.put("failureManager", "failureManager");
		if(!filterMap.containsValue(path)){
			return true;
		}
		return false;
	}


	/**
	 * A configured integer port is used as given; otherwise NetUtils.getAvailablePort supplies
	 * one, and the result is kept for later calls. Because 0 marks an unresolved port, a
	 * configured port of 0 is looked up again on every call.
	 */
	public static int getServicePort(){
		if (port != 0){
			return port;
		}
		
		String servicePort = getString(SERVICE_PORT);
		if(servicePort != null && StringUtils.isInteger(servicePort) ){
			port = Integer.parseInt(servicePort);
		}else{
			port = NetUtils.getAvailablePort();
		}
	
		return port;
		
	}
	
	public static Set<Object> getKeys() {
		return properties.getKeys();
	}

	/*抢注策略*/
	public static final String EXTRA_REGISTER = "extraRegister";
	/**
	 * Maps each service name to the registry names listed for it under extraRegister.
	 */
	private static Map<String, List<String>> extraRegisterMap = new HashMap<String, List<String>>();
	
	public static List<String> getExtraRegister(String serviceName){
		String extraValue = getString(EXTRA_REGISTER);
		if(extraValue == null || "".equals(extraValue)){
			return new ArrayList<String>();
		}
		// The map is parsed only while it is empty, so a setting with no usable entries is parsed
		// again on each call. A service not named in the setting gets null.
		if(extraRegisterMap.size() == 0){
			loadExtraRegister();
		}
		return extraRegisterMap.get(serviceName);
	}
	private static void loadExtraRegister(){
		String extraValue = getString(EXTRA_REGISTER);
		if(extraValue == null || "".equals(extraValue)){
			return;
		}
		// Example: "regA:svc1,svc2;regB:svc1" maps svc1 to [regA, regB] and svc2 to [regA].
		// Entries without a colon, or starting with one, are skipped.
		StringTokenizer st = new StringTokenizer(extraValue, ";");
		while(st.hasMoreTokens()){
			String entry = st.nextToken();
			int pos = entry.indexOf(":");
			if(pos > 0){
				String registerName = entry.substring(0,pos);
				String services = entry.substring(pos+1);
				StringTokenizer serviceST = new StringTokenizer(services, ",");
				while(serviceST.hasMoreTokens()){
					String serviceNameStr = serviceST.nextToken();
					List registrers = null;
					if(extraRegisterMap.containsKey(serviceNameStr)){
						registrers = extraRegisterMap.get(serviceNameStr);
					}else{
						registrers = new ArrayList<String>();
					}
					registrers.add(registerName);
					extraRegisterMap.put(serviceNameStr, registrers);
				}
			}
		}
	}
	
	public static final String SPECIAL_FIND_REGISTER = "specialFindRegister";
	/**
	 * Maps each service name to the registries listed for it under specialFindRegister. Here the
	 * service comes before the colon, the reverse of extraRegister.
	 */
	private static Map<String, List<String>> specialRegisterMap = new HashMap<String, List<String>>();
	
	public static List<String> getSpecialRegister(String serviceName){
		String specialRegister = getString(SPECIAL_FIND_REGISTER);
		if(specialRegister == null || "".equals(specialRegister)){
			return new ArrayList<String>();
		}
		if(specialRegisterMap.size() == 0){
			loadSpecialRegister();
		}
		return specialRegisterMap.get(serviceName);
	}
	private static void loadSpecialRegister(){
		// Called only after getSpecialRegister has found the setting non-empty.
		String specialRegister = getString(SPECIAL_FIND_REGISTER);
		// Example: "svc1:regA,regB;svc2:regC" maps svc1 to [regA, regB] and svc2 to [regC]. A
		// service named twice keeps only its last list.
		StringTokenizer st = new StringTokenizer(specialRegister, ";");
		while(st.hasMoreTokens()){
			String entry = st.nextToken();
			int pos = entry.indexOf(":");
			if(pos > 0){
				String serviceName = entry.substring(0,pos);
				String registerStr = entry.substring(pos+1);
				StringTokenizer registerST = new StringTokenizer(registerStr, ",");
				List registrers = new ArrayList<String>();
				while(registerST.hasMoreTokens()){
					String registerName = registerST.nextToken();
					registrers.add(registerName);
				}
				specialRegisterMap.put(serviceName, registrers);
			}
		}
	}
}
