/*
 * Maps a cluster name to a new Cluster instance on every call; names are compared
 * case-sensitively, and anything unmatched, null included, gets failover.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.Cluster;

/**
 * 服务集群管理实例工厂
 *
 */
public class ClusterFactory {
	/**
	 * Private, so the factory is used only through its static method.
	 */
	private ClusterFactory(){
		
	}
	
	/**
	 * 根据名称获取集群管理实例
	 * 
	 * @param clusterName
	 */
	public static Cluster getCluster(String clusterName){
		// A null clusterName is fine here, since equals on the constant returns false.
		if(AvailableCluster.NAME.equals(clusterName)){
			return new AvailableCluster();
		}
		else if(FailbackCluster.NAME.equals(clusterName)){
			return new FailbackCluster();
		}
		else if(FailfastCluster.NAME.equals(clusterName)){
			return new FailfastCluster();
		}
		else if(FailoverCluster.NAME.equals(clusterName)){
			return new FailoverCluster();
		}
		else if(FailsafeCluster.NAME.equals(clusterName)){
			return new FailsafeCluster();
		}else if(ForkingCluster.NAME.equals(clusterName)){
			return new ForkingCluster();
		}
		/**
		 *如果以上均不匹配的话，默认返回FailoverCluster。
		 */
		else{
			return new FailoverCluster();
		}
	}
}
