/*
 * Builds and exports remote services from SCA component definitions at startup. init turns the web
 * app root into the path of WEB-INF/scaservices, and loadDefinitions walks that tree recursively,
 * handing each .xml file to parse. parse reads each service element and looks up the SCA component
 * by interface class and component name. It fills a ServiceConfig from the optional child elements
 * and exports it through ServiceExporter, also registering it when a registry is configured.
 * Errors are caught per file, and most per service, so a bad entry is logged rather than stopping
 * startup.
 */
package com.caldanor.hsf.config.sca.proxy;

import com.caldanor.hsf.service.common.utils.FileUtil;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.loushang.sca.ScaComponentFactory;

public class SCAServiceFactory {

	private static Log log = LogFactory.getLog(SCAServiceFactory.class);
	
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	
	private static String dir = "WEB-INF/scaservices";

	public static void init(ServletContext sc){
		String prefix = FileUtil.getRealPath(sc, "/");
		// Strips one trailing separator so the join below yields exactly one; for example a real
		// path of /opt/app/ becomes /opt/app and then /opt/app/WEB-INF/scaservices/ where the
		// separator is /.
		if(prefix.endsWith("/")||prefix.endsWith("\\")){
			prefix = prefix.substring(0,prefix.length()-1);
		}
		prefix = prefix+FILE_SEPARATOR+dir+FILE_SEPARATOR;
		
		// May be null; parse then adds no appServerId param to the services.
		String appServerId = (String)sc.getAttribute("appServerId");
		loadDefinitions(prefix,appServerId);
	}
	
	public static void loadDefinitions(String dir,String appServerId) {
        File root = new File(dir);
        loadDefinitionsInternel(root,appServerId);
    }
    
    /**
     *  遍历加载所以的配置文件
     * */
    
    private static void loadDefinitionsInternel(File file,String appServerId) {
		// A missing directory is only logged, so startup continues with no SCA services exported.
		if(file.exists()){
			File[] sub = file.listFiles();
			for (int i = 0; i < sub.length; i++) {
				if (sub[i].isFile() && sub[i].getName().endsWith(".xml") ) {
					// Each file is parsed in its own try, so a failure in one, including the
					// RuntimeException that parse wraps its errors in, is logged and the remaining
					// files still load.
					try{
						log.debug("load serviceModule start:"+sub[i].getAbsolutePath());
						parse(sub[i],appServerId);
						log.debug("load serviceModule end:"+sub[i].getAbsolutePath());
					}catch(Throwable e){
						log.error("加载配置出错",e);
					}
				}else if(sub[i].isDirectory()){
					loadDefinitionsInternel(sub[i],appServerId);
				}
			}
		}else{
			log.error("文件不存在："+file.getAbsolutePath());
		}
	}
    
    /**
     * 解析服务配置文件
     * */
    @SuppressWarnings("unchecked")
	private static void parse(File file,String appServerId) throws Exception {
    	SAXReader saxReader = null;
    	Document document = null;
    	InputStream in = new FileInputStream(file);
    	if(in==null){
    		log.error("读取文件失败，文件："+file.getName());
    		return;
    	}
        try{ 
        	saxReader = new SAXReader();
        	// do not resolve external entities or DTDs
        	saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		document = saxReader.read(in);
    		Element el = document.getRootElement();
    		// Only direct children named service are read; each is handled on its own, and an
    		// incomplete one is logged and skipped via continue.
    		List<Element> list = el.elements("service");
    		int len = list.size();
    		for(int i=0;i<len;i++){
    			Element serviceEle = list.get(i);
    			if(serviceEle!=null){
    				Element serviceNameEle = serviceEle.element("serviceName");
    				String serviceName = null;
    				if(serviceNameEle!=null){
    					serviceName = serviceNameEle.getStringValue();
    				}
    				String interfaceName = getAttribute(serviceEle,"interface");
    				// A blank or missing serviceName falls back to the interface attribute, so a
    				// service with interface com.x.Foo and no serviceName is exported as
    				// com.x.Foo.
    				if(serviceName==null||serviceName.trim().length()<=0){
    					serviceName = interfaceName;
    				}
    				if(interfaceName==null||interfaceName.trim().length()<=0){
    					log.error("服务："+serviceName+" 发布失败，失败原因：sca服务发布配置文件错误，缺少接口。配置文件："+file.getName());
    					continue;
    				}
    				String refSca = getAttribute(serviceEle,"refScaComponent");
    				if(refSca == null||refSca.trim().length()<=0){
    					log.error("服务："+serviceName+" 发布失败，失败原因：sca服务发布配置文件错误，缺少sca组件名。配置文件："+file.getName());
    					continue;
    				}
    				Object scaComponent = null;
    		        try{
    		        	// The interface class must be loadable here; a class-loading or lookup
    		        	// failure is caught as Throwable and skips only this service.
    		        	scaComponent = ScaComponentFactory.getService(Class.forName(interfaceName), refSca);	
    		        }catch(Throwable t){
    		        	log.error("服务："+serviceName+" 发布失败，失败原因：获取sca组件失败，sca组件： "+refSca,t);
    		        	continue;
    		        }
    		        if(scaComponent!=null){
    		        	Element versionEle = serviceEle.element("version");
        				Element hostEle = serviceEle.element("host");
        				Element portEle = serviceEle.element("port");
        				Element protocolEle = serviceEle.element("protocol");
        				Element statisticsEle = serviceEle.element("statistics");
        				Element serviceAliasEle = serviceEle.element("serviceAlias");
        				Element toRegistryEle = serviceEle.element("toRegistry");
        				ServiceConfig address = new ServiceConfig();
        			    address.setServiceName(serviceName);
        			    if(portEle!=null){
        			    	String port = portEle.getStringValue();
            				if(port!=null&&port.trim().length()>0){
            					// This runs outside the export try, so a non-numeric port makes
            					// Integer.valueOf throw into the outer catch, which ends parsing
            					// of the rest of this file.
            					address.setPort(Integer.valueOf(port.trim()));
            				}
        			    }
        			    if(hostEle!=null){
        			    	String host = hostEle.getStringValue();
            				if(host!=null&&host.trim().length()>0){
            					address.setHost(host);
            			    }
        			    }
        			    // The protocol is set only when the element is present: an empty element
        			    // gives DEFAULT_PROTOCOL, while a missing one leaves ServiceConfig's own
        			    // value.
        			    if(protocolEle!=null){
        			    	String protocol = protocolEle.getStringValue();
            				if(protocol==null||protocol.trim().length()==0){
            					protocol=ServiceConfigUtils.DEFAULT_PROTOCOL;
            			    }
            			    address.setProtocol(protocol);
        			    }
        			    
        			    if(statisticsEle!=null){
        			    	String statistics = statisticsEle.getStringValue();
            				// Only the exact text false changes statistics; true, False or any
            				// other text leaves the ServiceConfig default.
            				if(statistics!=null&&"false".equals(statistics))
            			    {
            					address.setStatistics(Boolean.valueOf(statistics));
            			    }
        			    }
        			    // Extra settings travel as string params: version and serviceAlias when
        			    // non-blank, stable=false when the global product model setting is false,
        			    // and appServerId when known.
        			    Map<String,String> param = new HashMap<String,String>();
        			    if(versionEle!=null){
        			    	String version = versionEle.getStringValue();
            				if(version!=null&&version.trim().length()>0){
            					param.put("version", version);
            				}
        			    }
        			    if(serviceAliasEle!=null){
        			    	String serviceAlias = serviceAliasEle.getStringValue();
            				if(serviceAlias!=null&&serviceAlias.trim().length()>0){
            					param.put("serviceAlias", serviceAlias);
            				}
        			    }
        			    String productModel = ServiceConfigUtils.getString(ServiceConfigUtils.PRODUCT_MODEL);
        				if(productModel!=null&&"false".equalsIgnoreCase(productModel)){
        					param.put("stable", "false");
        				}
        			    if(appServerId!=null){
        			    	 param.put("appServerId", appServerId);
        			    }
        			    address.setParam(param);
        			    List<Element> routeList = serviceEle.elements("routeIdentity");
        				// Each routeIdentity element adds one name/value pair; a missing attribute
        				// is passed on as null.
        				for(Element routeIdentity : routeList){
        					String routeName = getAttribute(routeIdentity,"name");
        					String routeValue = getAttribute(routeIdentity,"value");
        					address.setRouteIdentity(routeName, routeValue);
        				}
        			    try{
        			    	ServiceExporter service = new ServiceExporter(address);
        			    	 String registryHost = ServiceConfigUtils.getString(ServiceConfigUtils.REG_HOST);
        					 String registryPort = ServiceConfigUtils.getString(ServiceConfigUtils.REG_PORT);
        					 String toRegistry = null;
        					 if(toRegistryEle!=null){
        						toRegistry=toRegistryEle.getStringValue();
        					 }
        					 // Registers only when both registry host and port are configured and
        					 // toRegistry is absent or anything but false, ignoring case; for
        					 // example toRegistry FALSE exports without registering.
        					 if(registryHost!=null&&registryPort!=null&&(toRegistry == null||!("false".equalsIgnoreCase(toRegistry)))){
        						 service.exportAndRegistry(scaComponent,interfaceName);
         					 }else{
         						 service.export(scaComponent,interfaceName);
         					 }
         			        // Called after either branch, so it runs whether or not the main
         			        // registry was used.
         			        service.exportToExtraRegister();	
        			    }catch(Throwable e){
        			    	log.error("暴露服务出错： "+address.getServiceName() + "，异常信息："+e);
    						continue;
        			    }
    		        }
    			}
    		}
    	}catch(Throwable e){
    		// Any other failure, such as a malformed document, aborts the rest of this file and is
    		// rethrown unchecked for loadDefinitionsInternel to log.
    		throw new RuntimeException(e);
    	}finally{
    		if(in!= null){
    			in.close();
    		}
    		if(document!=null){
    			document.clearContent();
    		}
    	}
    }
    
    
    /**
     * Returns the attribute value, or null when the element lacks it; parse treats null and blank
     * alike for interface and refScaComponent.
     */
    private static String getAttribute(Element el,String attr){
    	Attribute attribute = el.attribute(attr);
		if(attribute!=null){
			return attribute.getValue();
		}
		return null;
    }
}
