/*
 * Stores one camera's saved connection settings: address, HTTP and RTSP ports, channel, type and
 * model codes, login name and password, and feature flags. Setting the login name or password
 * through setUid or setPwd also refreshes a URL-encoded copy kept alongside, which getUid_enc and
 * getPwd_enc return. copy produces a separate instance with the same field values.
 */
package com.ralvazo.m7.data;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class M7CameraInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final int M7_CAMERA_PRIMARY_STREAM = 0;//Primary Stream
	public static final int M7_CAMERA_SECONDARY_STREAM = 1;//Secondary Stream
	public static final int M7_CAMERA_TERTIARY_STREAM =2;//Third Stream
	
	//Camera Type.
	public static final int M7_TYPE_RALVAZO = 0;
	public static final int M7_TYPE_RALVAZO_HD = 1;
	public static final int M7_TYPE_NB = 2;
	public static final int M7_TYPE_NB_P2P = 3;
	public static final int M7_TYPE_OTHERS = 99;//Others

	private String camId;
	private String ip = "";
	private String name="";
	/**
	 * New instances default to model M7_TYPE_NB_P2P, type M7_TYPE_RALVAZO_HD, HTTP port 80 and
	 * RTSP port 554.
	 */
	private int model = M7_TYPE_NB_P2P;
	private int port=80;//http port
	private int rtsp = 554;//rtsp port
	private String uid = "admin";
	private String pwd = "password";
	/**
	 * The encoded forms start equal to the raw defaults because "admin" and "password" contain
	 * only letters, which URLEncoder leaves unchanged.
	 */
	private String uid_enc = "admin";
	private String pwd_enc = "password";
	private int	channel = 0;
	private int type = M7_TYPE_RALVAZO_HD;
	private int audio = 1;
	private int alert = 1;
	private int cvr = 0;
	private String p2pip = "";
	private int  chip_type = 0;
	
	/*
	 * copy a object with same data but different address. 
	 */
	public M7CameraInfo copy(){
		// Assigns every field, including the encoded credentials, so the copy needs no
		// re-encoding; the strings are shared references.
		M7CameraInfo mci = new M7CameraInfo();
		
		mci.camId = this.camId;
		mci.model = this.model;
		mci.name = this.name;
		mci.ip = this.ip;
		mci.port = this.port;
		mci.rtsp = this.rtsp;
		mci.channel = this.channel;
		mci.type = this.type;
		mci.uid = this.uid;
		mci.pwd = this.pwd;
		mci.uid_enc = this.uid_enc;
		mci.pwd_enc = this.pwd_enc;
		mci.audio = this.audio;
		mci.alert = this.alert;
		mci.cvr = this.cvr;
		mci.p2pip = this.p2pip;
		mci.chip_type = this.chip_type;
		
		return mci;
	}
	
	public String getCamId() {
		return camId;
	}
	public void setCamId(String camId) {
		this.camId = camId;
	}	
	public int getModel(){
		return this.model;
	}
	public void setModel(int model){
		this.model = model;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getRtsp() {
		return rtsp;
	}
	public void setRtsp(int rtsp) {
		this.rtsp = rtsp;
	}	
	public int getChannel() {
		return channel;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
	public int getChip_type(){
		return chip_type;
	}
	public void setChip_type(int chip_type){
		this.chip_type = chip_type;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
		// URLEncoder with UTF-8 turns "a b@c" into "a+b%40c"; if the charset were rejected, the
		// raw value is stored instead.
		try{
			this.uid_enc = URLEncoder.encode(uid,"utf-8");
		}catch(UnsupportedEncodingException e){
			this.uid_enc = uid;
		}
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
		try{
			this.pwd_enc = URLEncoder.encode(pwd,"utf-8");
		}catch(UnsupportedEncodingException e){
			this.pwd_enc = pwd;
		}
	}
	public String getUid_enc() {
		return uid_enc;
	}
	/**
	 * Writes only the encoded form; uid keeps its value, and a later setUid overwrites what this
	 * stored.
	 */
	public void setUid_enc(String uidEnc) {
		uid_enc = uidEnc;
	}
	public String getPwd_enc() {
		return pwd_enc;
	}
	/**
	 * Like setUid_enc, this leaves pwd unchanged, and the next setPwd overwrites it.
	 */
	public void setPwd_enc(String pwdEnc) {
		pwd_enc = pwdEnc;
	}
	public int getAudio() {
		return audio;
	}
	public void setAudio(int audio) {
		this.audio = audio;
	}
	public int getAlert() {
		return alert;
	}
	public void setAlert(int alert) {
		this.alert = alert;
	}
	public int getCvr() {
		return cvr;
	}
	public void setCvr(int cvr) {
		this.cvr = cvr;
	}
	public String getP2pip() {
		return p2pip;
	}
	public void setP2pip(String p2pip) {
		this.p2pip = p2pip;
	}
}
