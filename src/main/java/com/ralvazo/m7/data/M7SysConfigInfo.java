/*
 * Plain holder of device configuration values, mostly Java char fields, which are unsigned 16-bit
 * values, plus a few ints and four 16-entry arrays.
 */
package com.ralvazo.m7.data;

public class M7SysConfigInfo {
	public char ptz_type;
	public char prober_num;
	public char dvr_type;
	public char D1_type;
	public char chip_num;
	public char channel_num;
	public char serial_num;
	public char[] resolv_capable_m = new char[16];
	public char[] resolv_capable_s = new char[16];
	public char[] resolv_capable_m1 = new char[16];
	public char[] resolv_capable_s1 = new char[16];
	public char ds_enable_flag;
	public char output_num;
	public char encode_format;
	public char language;
	public char product_type;
	public int dev_type;
	public char adchip_type;
	public char ccd_enable;
	public char cmos_enable;
	public char flat_type;
	public int sub_type;
	public char[] unused = new char[4];

	/**
	 * Package-private, so only classes in com.ralvazo.m7.data can create instances.
	 */
	M7SysConfigInfo() {}

}
