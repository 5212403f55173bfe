/*
 * Resolves a web-application path to a file-system path. It tries ServletContext.getRealPath
 * first, then the URL path from getResource, then a path derived from the class loader root.
 */
package com.caldanor.hsf.service.common.utils;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

public class FileUtil {
	/**
	 * fetch file's real path according to context path
	 * @param servletContext
	 * @param path
	 * @return
	 */
	public static String getRealPath(ServletContext servletContext,String path) {
		String fileRealPath = servletContext.getRealPath(path);
		if (fileRealPath == null) {
			URL url = null;
			try {
				// A null or empty path is treated as "/" for the fallback lookups only.
				if(path==null || "".equals(path) ){
					path = "/";
				}
				url = servletContext.getResource(path);
				if (url != null) {
					fileRealPath = url.getPath();
				} else {
					String classPath = FileUtil.class.getClassLoader().getResource("/").getPath();
					// Drops the last 17 characters of the class loader root path and appends path.
					fileRealPath = classPath.substring(0, classPath.length() - 17) + path;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return fileRealPath;
	}
}
