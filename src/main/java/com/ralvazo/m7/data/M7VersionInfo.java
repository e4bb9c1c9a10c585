/*
 * Plain holder of version, date, kernel, device type, serial number and capability fields, with no
 * behavior.
 */
package com.ralvazo.m7.data;

public class M7VersionInfo {
	public String version_number;
	public String version_date;
	public String leave_factory_date;
	public String kernel_version;
	public String device_type;
	public String device_serial_no;
	public int server_type;
	public int sub_type;
	public int is_support_d1;
	public int is_support_wifi;
}
