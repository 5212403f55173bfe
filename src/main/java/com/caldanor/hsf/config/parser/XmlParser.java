/*
 * Reads one service module XML document. Attributes on the root give defaults for address,
 * protocol, path, context and timeout, and each child named service or reference becomes a
 * ServiceConfig with its own parameter map. A service is exported at once, to the registry when
 * one is configured, while a reference becomes a ServiceReference stored by id in the static
 * servicesRef map that getBean and getReference read. That map is shared by every parser instance
 * across all files and is emptied only by destroy.
 */
package com.caldanor.hsf.config.parser;

import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.common.utils.StringUtils;
import com.caldanor.hsf.service.rpc.Callback;
import com.caldanor.hsf.service.rpc.bootstrap.MethodConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XML解析，构建服务和引用
 */
public class XmlParser{
	
	private Log logger = LogFactory.getLog(XmlParser.class);
	
    /**
     * 服务类型
     */
	private static String SERVICETYPE ="service";
	
	/**
     * 引用类型
     */
	private static String REFERENCETYPE ="reference";
	
	
	/**
	 * Holds only references, keyed by their id attribute; services are never stored here.
	 * ConcurrentHashMap rejects null keys, so a reference without an id makes put throw, and the
	 * rest of its file fails.
	 */
	protected static Map<String,BeanConf> servicesRef = new ConcurrentHashMap<String,BeanConf>();
	
	/**
	 * Used both as the attribute name read from a service element and as the key it gets in the
	 * param map.
	 */
	private final String SERVICE_ALIAS = "serviceAlias";
	
	
	/**
	 * 根据id获取创建对象
	 * @param id
	 * @return 创建对象
	 */
	public static Object getBean(String id){
		// Throws for an unknown id, also after destroy() until the configuration is parsed again.
		BeanConf bean = servicesRef.get(id);
		if(bean!=null){
			return bean.getObj();
		}else{
			throw new RuntimeException("没有配置id为("+id+")的服务引用！");
		}
	}
	
	/**
	 * 根据id获取引用
	 * @param id
	 * @return 引用
	 */
	public static ServiceReference getReference(String id){
		// Same lookup as getBean, but it returns the ServiceReference built for the id.
		BeanConf bean = servicesRef.get(id);
		if(bean!=null){
			return bean.getReference();
		}else{
			throw new RuntimeException("没有配置id为("+id+")的服务引用！");
		}
	}
	
	/**
	 * 解析Xml配置，构建服务和引用
	 * @param in
	 * @param appServerId
	 * @throws Exception
	 */
	public void parse(InputStream in, String appServerId) throws Exception{

		SAXReader saxReader = null;
		Document document = null;
		BeanConf conf = null;
		try {
			saxReader = new SAXReader();
			// 禁止解析外部实体
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			document = saxReader.read(in);
			
			Element el = document.getRootElement();
			
			String ip = this.getAttribute(el,"ip");
			String port = this.getAttribute(el,"port");
			// When a registry host is configured, the root's ip and port are dropped, so no child
			// gets a fixed host or port.
			if(ServiceConfigUtils.getString(ServiceConfigUtils.REG_HOST)!=null){
				ip = null;
				port = null;
			}
			
			String protocol = this.getAttribute(el,"protocol");
			// A blank or missing protocol on the root falls back to DEFAULT_PROTOCOL for every
			// child.
			if(protocol==null || protocol.trim().length()==0){
				protocol = ServiceConfigUtils.DEFAULT_PROTOCOL;
			}
			
			String path = this.getAttribute(el,"path");
			String context = this.getAttribute(el,"context");
			String timeout = this.getAttribute(el,"timeout");
			
			// Children are handled in document order, and each service is exported before the next
			// element is read. An exception partway through therefore leaves earlier services
			// exported and skips the rest of the file.
			List<Element> list = el.elements();
			int len = list.size();
			String type = null;
			for(int i=0;i<len;i++){
				Element child = list.get(i);
				if(child!=null){
					type = child.getName();
					conf = new BeanConf();
					
					String interfaceName = this.getAttribute(child, "interface");
					String serviceName = this.getAttribute(child, "serviceName");
					String version = this.getAttribute(child, "version");
					String group = this.getAttribute(child, "group");
					conf.setInterfaceClass(interfaceName);//设置接口类名，必须
					//创建ServiceConfig
					ServiceConfig address = new ServiceConfig();
					// A non-numeric root port makes valueOf throw, which fails the whole file.
					if(port!=null){
						address.setPort(Integer.valueOf(port));
					}
					address.setHost(ip);
					address.setProtocol(protocol);
					address.setContext(context);
					address.setPath(path);
					//服务或引用的名称，可选
					if(serviceName != null && !"".equals(serviceName)){
						address.setServiceName(serviceName);
					}else{//serviceName默认为接口名称
						address.setServiceName(interfaceName);
					}
					
					String statistics = this.getAttribute(child, "statistics");
					// Only the exact lower-case value false changes the setting; any other value
					// leaves the ServiceConfig default in place.
					if(statistics!=null && "false".equals(statistics)){
						address.setStatistics(Boolean.valueOf(statistics));
					}
					
					// Each child gets its own param map, and a blank version or group is left out
					// rather than stored as empty.
					Map<String,String> param = new HashMap<String,String>();
					if(version !=null && version.trim().length()>0){
						param.put("version", version);
					}
					if(group !=null && group.trim().length()>0){
						param.put("group", group);
					}
					
					if(SERVICETYPE.equals(type)){
						conf.setType(SERVICETYPE);
						String impl = this.getAttribute(child, "impl");
						String serviceAlias = this.getAttribute(child, SERVICE_ALIAS);
						String toRegistry = this.getAttribute(child, "toRegistry");
						conf.setImpClass(impl);//设置实现类名
						
						if(serviceAlias != null && !"".equals(serviceAlias)){
							param.put(SERVICE_ALIAS, serviceAlias);
						}
						
						//服务发布到注册中心时的版本类型
						String productModel = ServiceConfigUtils.getString(ServiceConfigUtils.PRODUCT_MODEL);
						// A product model of false, in any case, marks each exported service as
						// not stable.
						if(productModel!=null && "false".equalsIgnoreCase(productModel)){
							param.put("stable", "false");
						}
						
						//设置appServerId
						if(appServerId != null){
							param.put("appServerId", appServerId);
						}
						
						address.setParam(param);
						
						//服务标识
						List<Element> routeList = child.elements("routeIdentity");
						for (Element routeIdentity : routeList) {
							String routeName = this.getAttribute(routeIdentity, "name");
							String routeValue = this.getAttribute(routeIdentity, "value");
							address.setRouteIdentity(routeName, routeValue);
						}
						
						ServiceExporter service = new ServiceExporter(address);
						
						String registryHost = ServiceConfigUtils.getString(ServiceConfigUtils.REG_HOST);
						String registryPort = ServiceConfigUtils.getString(ServiceConfigUtils.REG_PORT);
						// Registration needs both REG_HOST and REG_PORT configured and toRegistry
						// not set to false in any case. An absent toRegistry counts as yes;
						// otherwise the service is only exported.
						if(registryHost!=null && registryPort!=null && (toRegistry==null || !"false".equalsIgnoreCase(toRegistry))){
							//发布服务并注册到注册中心
							service.exportAndRegistry(conf.getObj(), interfaceName);
						}else{
							service.export(conf.getObj(), interfaceName);
						}
						
						//发布到其它注册中心
						service.exportToExtraRegister();
						
					}else if(REFERENCETYPE.equals(type)){
						conf.setType(REFERENCETYPE);
						
						String id = this.getAttribute(child, "id");
						String tout = this.getAttribute(child, "timeout");
						
						// 引用自己没有配置时用根元素的timeout；只改本地变量，不影响下一个引用
						if(!StringUtils.isInteger(tout)){
							tout = timeout;
						}
						
						conf.setId(id);
						// For example, a timeout of 5 becomes 5000 in param. With no integer
						// timeout on either the reference or the root, no timeout key is set.
						if(StringUtils.isInteger(tout)){
							//将秒转毫秒
							tout = Integer.toString(StringUtils.parseInteger(tout)*1000);
							param.put("timeout", tout);   //timeout加入param
						}
						
						String loadBalance = this.getAttribute(child, "loadbalance");//loadbalance
						if(loadBalance != null && !"".equals(loadBalance)){
							param.put("loadbalance", loadBalance);
						}
						
						String useShortConnection = this.getAttribute(child, "useShortConnection");
						// Only true, in any case, is passed on; any other value adds nothing.
						if(useShortConnection!=null && "true".equalsIgnoreCase(useShortConnection)){
							param.put("useShortConnection", "true");
						}
						
						String connections = this.getAttribute(child, "connections");
						// The connections value is passed on as text, unparsed.
						if(connections!=null && connections.trim().length()>0){
							param.put("connections", connections);
						}
						
						//设置Filter
						address.setParam(param);
						List<Element> routeList = child.elements("routeFilter");
						for (Element routeFilter : routeList) {
							String routeName = this.getAttribute(routeFilter, "name");
							String routeValue = this.getAttribute(routeFilter, "value");
							String rule = this.getAttribute(routeFilter, "rule");
							// A non-empty rule selects the three-argument filter form; otherwise
							// only the name and value are used.
							if(rule!=null && !"".equals(rule)){
								address.setRouterFilter(routeName, rule, routeValue);
							}else{
								address.setRouterFilter(routeName, routeValue);
							}
						}
						
						ServiceReference reference = new ServiceReference(address);
						//为服务设置回调
						Map<String,MethodConfig> methods = this.getMethodConfs(child, address);
						address.setMethods(methods);
						
						conf.setReference(reference);
						//建立ID跟type和实例的引用
						servicesRef.put(conf.getId(), conf);
					}
				}
			}

		} catch (Throwable e) {
			// Any failure, including XML errors and export errors, is rethrown wrapped in a
			// RuntimeException; ServiceFactory logs it and goes on with the next file.
			throw new RuntimeException(e);
		} finally {
			// The stream is closed here on every path, so callers don't close it, and clearContent
			// drops the parsed tree.
			if (in != null) {
				in.close();
			}
			if (document != null) {
				document.clearContent();
			}
		}
	}
	
	/**
	 * 获得方法配置列表
	 * @param ele
	 * @param address
	 * @return 方法配置列表
	 */
	private List<MethodConfig> getMethodConfList(Element ele,ServiceConfig address){
		// Builds the same configs as getMethodConfs, but as a list in element order with
		// duplicates kept. Returns null when there are no method elements.
		List<MethodConfig> methods = null;
		List<Element> methodList = ele.elements("method");
		if(methodList!=null && methodList.size()>0){
			methods = new ArrayList<MethodConfig>();
			Element methodEle = null;
			for(int i=0;i<methodList.size();i++){
				methodEle = methodList.get(i);
				MethodConfig methodConf = null;
				try{
					methodConf = this.createMethodConfig(methodEle,address);
				}catch(Exception e){ continue; }
				if(methodConf != null){
					methods.add(methodConf);
				}
			}
		}
		return methods;
	}
	
	private Map<String,MethodConfig> getMethodConfs(Element ele,ServiceConfig address){
		Map<String, MethodConfig> methodConfs = null;
		List<Element> methodList = ele.elements("method");
		if(methodList!=null && methodList.size()>0){
			methodConfs = new HashMap<String, MethodConfig>();
			Element methodEle = null;
			for(int i=0;i<methodList.size();i++){
				methodEle = methodList.get(i);
				MethodConfig methodConf = null;
				try{
					methodConf = this.createMethodConfig(methodEle,address);
				}catch(Exception e){ continue; }
				if(methodConf != null){
					// When two method elements share a key, only the later one is kept.
					methodConfs.put(methodConf.getMethodKey(), methodConf);
				}
			}
		}
		return methodConfs;
	}
	
	/**
	 * 构建方法配置
	 * @param methodEle
	 * @param address
	 * @return 方法配置
	 * @throws Exception
	 */
	private MethodConfig createMethodConfig(Element methodEle,ServiceConfig address) throws Exception{
		MethodConfig methodConf = new MethodConfig();
		
		String name = this.getAttribute(methodEle,"name");
		// A method without a name is dropped by returning null.
		if(name==null || name.trim().length()<=0){
			return null;
		}else{
			methodConf.setName(name);
		}
		
		String async = this.getAttribute(methodEle,"async");
		if(async!=null && "true".equalsIgnoreCase(async)){
			methodConf.setAsync(true);
		}
		
		String timeout = this.getAttribute(methodEle,"timeout");
		// Converts seconds to milliseconds, so 3 becomes 3000; a non-integer timeout is ignored.
		if(StringUtils.isInteger(timeout)){
			//将秒转毫秒
			timeout = Integer.toString(StringUtils.parseInteger(timeout)*1000);
			methodConf.setTimeout(timeout);
		}
		
		// storeFailure and callback are read only for async methods and are ignored on synchronous
		// ones.
		if(methodConf.isAsync()){
			String storeFailure = this.getAttribute(methodEle,"storeFailure");
			if(storeFailure!=null && "true".equalsIgnoreCase(storeFailure)){
				methodConf.setStoreFailure(true);
			}
			
			//回调的类全名，回调必须实现 com.caldanor.hsf.service.rpc.Callback 接口
			String callback = this.getAttribute(methodEle,"callback");
			if(callback!=null && callback.trim().length()>0){
				Object callbackInstance = null;
				try{
					// The callback class needs a no-argument constructor that newInstance can
					// call. A class that isn't a Callback is logged and rethrown like a load
					// failure, and the caller then skips the method.
					callbackInstance = Class.forName(callback).newInstance();
					if(callbackInstance instanceof Callback){
						methodConf.setCallback((Callback)callbackInstance);
					}else{
						throw new RuntimeException("设置的回调不是Callback！");
					}
				}catch(Exception e){
					logger.error("为服务"+address.getServiceName()+"的方法("+name+")设置回调失败。", e);
					throw e;
				}
			}
		}
		
		String param = this.getAttribute(methodEle,"parameterTypes");
		String[] params = null;
		if(param!=null && param.trim().length()>0){
			// Names are split on commas with no trimming, so each must be a full class name
			// without spaces.
			params = param.split(",");
		}
		
		if(params==null || params.length<=0){
			// When parameterTypes is absent, no parameter types are set on the method.
			return methodConf;
		}else{
			Class[] paramTypes = new Class[params.length];
			boolean hasType = true;
			for(int j=0;j<params.length;j++){
				try {
					// Class.forName does not find primitive names such as int. One unknown type
					// makes the whole method null, so it is dropped.
					paramTypes[j] = Class.forName(params[j]);
				} catch (ClassNotFoundException e) {
					logger.error("方法"+methodConf.getName()+"配置的参数类型"+params[j]+"错误!");
					hasType = false;
					break;
				}
			}
			if(!hasType){
				return null;
			}
			methodConf.setParameterTypes(paramTypes);
		}
		
		return methodConf;
	}
	
	public static void main(String[] args) throws Exception {
		// Reads echoreference.xml from the classpath next to this class, parses it with an empty
		// appServerId and looks up the reference with id echo.
		InputStream is = XmlParser.class.getResourceAsStream("echoreference.xml");
		XmlParser parser = new XmlParser();
		parser.parse(is, "");
		
		BeanConf conf = servicesRef.get("echo");
		conf.getObj();
	}
	
	
	public String getAttribute(Element el,String attr){
		// Returns null for a missing attribute and the empty string for an empty one, which is why
		// callers check for both.
		Attribute attribute = el.attribute(attr);
        if (attribute != null){
            return attribute.getValue();
        }
        return null;
	}
	
	/**
	 * Leaves an empty map, so a later parse (the context started again) fills it anew.
	 */
	public static void destroy(){
		servicesRef.clear();
		servicesRef = new ConcurrentHashMap<String,BeanConf>();
	}

}
