/*
 * Maps protocol names to implementation class names and creates a Protocol by name. The map is
 * filled once, in the static block, from every copy of the service file found on the classpath. A
 * later file or line that uses the same name replaces the earlier class name. A failure while
 * reading is logged and does not stop class initialisation, so the map may be partial or empty.
 * Each lookup builds a new instance.
 */
package com.caldanor.hsf.service.rpc.protocol;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 协议工厂，获取协议。
 *
 */
public class ProtocolFactory {
    //协议工厂。
    private static HashMap<String, String> protocols = new HashMap<String, String>();

    private static final String FILE_NAME = "META-INF/services/com.caldanor.hsf.service.rpc.protocol.Protocol";

    private static Log logger =LogFactory.getLog(ProtocolFactory.class);

    //静态代码块
    static {
        try {
            // 1. 读取classpath下所有META-INF/services/com.caldanor.hsf.service.rpc.protocol.Protocol配置文件内容
            // 2. 遍历所有的已配置的协议加入到protocols中。
            ClassLoader cl = ProtocolFactory.class.getClassLoader();
            // getResources returns every matching resource across all jars and directories, not
            // just the first one.
            Enumeration<URL> urls = cl.getResources(FILE_NAME);
            if (urls != null) {
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(
                                new InputStreamReader(url.openStream(), "utf-8"));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            if(line.startsWith("#")){
                                continue;
                            }
                            // Lines with no "=" or starting with "=" are skipped. For example,
                            // "netty=a.b.NettyProtocol" gives the name "netty". Neither part is
                            // trimmed, so spaces around "=" become part of the key or the class
                            // name.
                            int index = line.indexOf("=");
                            if(index <= 0){
                                continue;
                            }
                            String name = line.substring(0, index);
                            String clazz = line.substring(index + 1);
                            protocols.put(name, clazz);
                        }
                    } catch (Throwable t) {
                        logger.error("加载协议配置文件出错:"+url.toString(),t);
                    } finally {
                        if(reader != null){
                            // Runs even when reading fails part-way. If close itself throws, the
                            // outer catch logs it and the remaining URLs are not read.
                            reader.close();
                        }
                    }
                }

            }
        } catch (Throwable t) {
            logger.error("加载协议配置文件出错",t);
        }
    }

    /**
     * 通过协议名获取对应协议。
     */
    public static Protocol getProtocol(String name) {
        String className = protocols.get(name);
        if (className == null) {
            throw new RuntimeException("unknown protocol:" + name);
        }
        try {
            // Calls the no-argument constructor on every call. Any failure, including a class that
            // does not implement Protocol, is rethrown wrapped in a RuntimeException.
            return (Protocol) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private ProtocolFactory() {
    } // disable
}
