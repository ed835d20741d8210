/*
 * Describes one server by its DNS name, priority, active flag and app type, held in private fields
 * behind plain getters and setters.
 */
package com.zalvomex.domain.reseller;

public class Server {

	private long serverId;
	private String serverDns;
	private long serverPriority;
	private boolean appActive;
	private String appType;
	
	public long getServerId() {
		return serverId;
	}
	public void setServerId(long serverId) {
		this.serverId = serverId;
	}
	public String getServerDns() {
		return serverDns;
	}
	public void setServerDns(String serverDns) {
		this.serverDns = serverDns;
	}
	public long getServerPriority() {
		return serverPriority;
	}
	public void setServerPriority(long serverPriority) {
		this.serverPriority = serverPriority;
	}
	public boolean isAppActive() {
		return appActive;
	}
	public void setAppActive(boolean appActive) {
		this.appActive = appActive;
	}
	public String getAppType() {
		return appType;
	}
	public void setAppType(String appType) {
		this.appType = appType;
	}
	
	/**
	 * Sets only serverDns and appType. serverId and serverPriority stay at 0 and appActive stays
	 * false until their setters run.
	 */
	public Server(String serverDns, String appType) {
		super();
		this.serverDns = serverDns;
		this.appType = appType;
	}
	@Override
	public String toString() {
		// Prints all five fields and quotes the two strings.
		return "Server{" +
				"serverId=" + serverId +
				", serverDns='" + serverDns + '\'' +
				", serverPriority=" + serverPriority +
				", appActive=" + appActive +
				", appType='" + appType + '\'' +
				'}';
	}
}
