/*
 * Loads every service module XML file under WEB-INF/serviceconf of the deployed application,
 * recursing into subdirectories, and passes each file to a new XmlParser along with the deployment
 * id. Lookups by id and shutdown go straight to XmlParser's shared static state, so init must run
 * before getService or getServiceRef can find anything.
 */
package com.caldanor.hsf.config;

import com.caldanor.hsf.config.parser.XmlParser;
import com.caldanor.hsf.service.common.utils.FileUtil;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceReference;

import java.io.File;
import java.io.FileInputStream;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 加载服务配置，启动服务
 */
public class ServiceFactory {

	private static Log log = LogFactory.getLog(ServiceFactory.class);
	
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	
	private static String dir = "WEB-INF/serviceconf";
	
	/**
	 * 启动web模式服务
	 * @param sc
	 */
	public static void init(ServletContext sc){
		String prefix = FileUtil.getRealPath(sc, "/");
        // The trailing separator is dropped so the joined path has only one. For example, /app/
        // becomes /app/WEB-INF/serviceconf/ when the separator is /.
        if (prefix.endsWith("/") || prefix.endsWith("\\"))
        {
            prefix = prefix.substring(0,prefix.length() - 1);
        }
        prefix = prefix + FILE_SEPARATOR + dir + FILE_SEPARATOR;
        // This attribute is set by initAppInfo, which must run first; otherwise services are
        // exported without an appServerId parameter.
        String appServerId = (String)sc.getAttribute("appServerId");
		loadDefinitions(prefix, appServerId);
	}
	
	/**
	 * 停止服务
	 * @param sc
	 */
	public static void destroy(ServletContext sc){
		XmlParser.destroy();
	}
	
	/**
	 * 加载服务配置
	 * @param dir
	 * @param appServerId
	 */
	public static void loadDefinitions(String dir,String appServerId){
		File root = new File(dir);
		loadDefinitionsInternel(root, appServerId);
	}
	
	/**
	 * 通过服务ID获取服务实例
	 * @param id
	 * @return 服务的实例
	 */
	public static Object getService(String id){
		return XmlParser.getBean(id);
	}
	
	public static ServiceReference getServiceRef(String id){
		return XmlParser.getReference(id);
	}
	
	/**
	 * 读取配置文件，加载服务
	 * @param file
	 * @param appServerId
	 */
	private static void loadDefinitionsInternel(File file, String appServerId){
		// Each file is parsed on its own, so a failure is logged and the remaining files still
		// load. listFiles gives no fixed order, so when two files declare a reference with the
		// same id, the file loaded last wins.
		if(file.exists()){
			File[] sub = file.listFiles();
			for (int i = 0; i < sub.length; i++) {
				if(sub[i].isFile() && sub[i].getName().endsWith(".xml")){
					try {
						log.debug("load serviceModule start:"+sub[i].getAbsolutePath());
						// parse closes the stream in its finally block, whether parsing succeeds
						// or fails.
						new XmlParser().parse(new FileInputStream(sub[i]), appServerId);
						log.debug("load serviceModule end:"+sub[i].getAbsolutePath());
					} catch (Throwable e) {
						log.error("加载配置出错",e);
						continue;
					}
				}else if(sub[i].isDirectory()){
					loadDefinitionsInternel(sub[i], appServerId);
				}
			}
		}else{
			log.error("文件不存在："+file.getAbsolutePath());
		}
	}

}
