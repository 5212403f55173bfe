/*
 * Maps serializer names to Serialization class names read from every copy of a registry file
 * visible to this class's loader, then builds one by name on request. The static initializer fills
 * the map once, when the class loads, and logs instead of throwing on unreadable or malformed
 * files, so a bad entry only shows up later as an unknown name. Each getSerialization call
 * reflectively creates a fresh instance, so no Serialization object is shared between callers.
 */
package com.caldanor.hsf.service.common.serialize;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SerializerFactory {

    //<名称，类名>
    private static HashMap<String, String> sers = new HashMap<String, String>();
    private static final String FILE_NAME = "META-INF/services/com.caldanor.hsf.service.common.serialize.Serialization";
    private static Log logger = LogFactory.getLog(SerializerFactory.class);

    static {
        try {
            ClassLoader cl = SerializerFactory.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources(FILE_NAME);
            if (null != urls) {
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(url.openStream(), "utf-8"));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            if (line.startsWith("#"))
                                continue;
                            int index = line.indexOf("=");
                            // A line with no '=' (index -1) or starting with '=' (index 0) has no
                            // name and is skipped; neither side is trimmed, so "kryo = X"
                            // registers the key "kryo " and the class " X".
                            if (index <= 0)
                                continue;
                            String name = line.substring(0, index);
                            // The first file scanned wins for a name; later duplicates are logged
                            // and ignored.
                            if (sers.containsKey(name)) {
                                logger.error("序列化类的编号出现重复:" + url.toString() + "," + name);
                                continue;
                            }

                            // Everything after the first '=' is the class name, so
                            // "hessian1=a.b.C" gives name "hessian1" and class "a.b.C".
                            String clazz = line.substring(index + 1);
                            sers.put(name, clazz);
                        }
                    } catch (Throwable t) {
                        logger.error("加载对象序列化类配置文件出错:" + url.toString(), t);
                    } finally {
                        if (reader != null)
                            reader.close();
                    }
                }
            }

        } catch (Throwable t) {
            logger.error("加载对象序列化类配置文件出错。", t);
        }
    }

    private SerializerFactory() {
    }

    public static Serialization getSerialization(String serializer) {
        String className = sers.get(serializer);
        if (className == null) {
            throw new RuntimeException("未定义的对象序列化类:" + serializer);
        } else try {
            // The class is loaded through this class's own loader and built with its public no-arg
            // constructor; a missing, abstract or failing class becomes a RuntimeException.
            return (Serialization) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
