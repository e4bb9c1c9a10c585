/*
 * Holds the network and identity details one camera reports in a discovery answer, as a
 * serializable bean of string and int fields with plain getters and setters. The only logic is
 * equals, which decides whether two reports describe the same camera. It matches either by camera
 * id alone or by a set of network fields, depending on the mf value of the object passed in.
 */
package com.ralvazo.m7.data;

import java.io.Serializable;

public class M7CameraBroadcastInfo implements Serializable {

	/**
	 * Explicit serialVersionUID; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -1680884016937073415L;

	private String cam_id;
	private String device_type;
	private String vendor;
	private String ip_addr;
	private int index=0;
	private String version_no;
	private int port_no=0;
	private int web_port=0;
	private int server_type=0;
	private int sub_type=0;
	private String net_mask;
	private int dhcp=0;
	private int ddns=0;
	
	public String getFdns() {
		return fdns;
	}
	public void setFdns(String fdns) {
		this.fdns = fdns;
	}
	public String getSdns() {
		return sdns;
	}
	public void setSdns(String sdns) {
		this.sdns = sdns;
	}
	public int getDhcp() {
		return dhcp;
	}
	public void setDhcp(int dhcp) {
		this.dhcp = dhcp;
	}
	public int getDdns() {
		return ddns;
	}
	public void setDdns(int ddns) {
		this.ddns = ddns;
	}
	/**
	 * These fields are declared below the accessors that use them, which has no effect in Java;
	 * the strings start as null.
	 */
	private String gw_addr;
	private String mac_addr;
	private String fdns;
	private String sdns;
	private int mf = 0;	//2: matched by camera id only
	
	public int getMf() {
		return mf;
	}
	public void setMf(int mf) {
		this.mf = mf;
	}
	public String getCam_id() {
		return cam_id;
	}
	public void setCam_id(String cam_id) {
		this.cam_id = cam_id;
	}

	public String getVendor() {
		return vendor;
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	public String getIp_addr() {
		return ip_addr;
	}
	public void setIp_addr(String ip_addr) {
		this.ip_addr = ip_addr;
	}
	
	public String getNet_mask() {
		return net_mask;
	}
	public void setNet_mask(String net_mask) {
		this.net_mask = net_mask;
	}
	public String getGw_addr() {
		return gw_addr;
	}
	public void setGw_addr(String gw_addr) {
		this.gw_addr = gw_addr;
	}
	public String getVersion_no() {
		return version_no;
	}
	public void setVersion_no(String version_no) {
		this.version_no = version_no;
	}
	public String getDevice_type() {
		return device_type;
	}
	public void setDevice_type(String device_type) {
		this.device_type = device_type;
	}
	public int getPort_no() {
		return port_no;
	}
	public void setPort_no(int port_no) {
		this.port_no = port_no;
	}
	

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public int getServer_type() {
		return server_type;
	}
	public void setServer_type(int server_type) {
		this.server_type = server_type;
	}
	public int getSub_type() {
		return sub_type;
	}
	public void setSub_type(int sub_type) {
		this.sub_type = sub_type;
	}
	public int getWeb_port() {
		return web_port;
	}
	public void setWeb_port(int web_port) {
		this.web_port = web_port;
	}
	public String getMac_addr() {
		return mac_addr;
	}

	public void setMac_addr(String mac_addr) {
		this.mac_addr = mac_addr;
	}


	 /**
	  * The rule is picked by the argument's mf, not this object's. Vendor, device type, version,
	  * mask, gateway, DNS, DHCP and DDNS never take part in the comparison.
	  */
	 @Override  
	    public boolean equals(Object object){
		 	if(object == null)return false;	 		
		 	if(!(object instanceof M7CameraBroadcastInfo))return false;
		 	
		 	M7CameraBroadcastInfo other = (M7CameraBroadcastInfo)object;
		 	
	        // With mf 2 only cam_id counts, ignoring case, so "AB12" equals "ab12" even when the
	        // IP or ports differ.
	        if(other.getMf() == 2){	
	        	if(this.getCam_id().equalsIgnoreCase(other.getCam_id()))return true;
	        	else return false;
	        }else
	        {
		        // Otherwise all five must agree: server type, IP and MAC ignoring case, port and
		        // web port. For example, the same IP and MAC with web ports 80 and 8080 gives
		        // false.
		        if(this.getServer_type() == other.getServer_type()&&
		        		this.getIp_addr().equalsIgnoreCase(other.getIp_addr()) &&
		        		this.getMac_addr().equalsIgnoreCase(other.getMac_addr())&&
		        		this.getPort_no() == other.getPort_no()&&
		        		this.getWeb_port() == other.getWeb_port())	return true;
		        else return false;
	        }
	    } 
}
