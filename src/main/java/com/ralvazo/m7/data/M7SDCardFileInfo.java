/*
 * Describes one entry of a file listing: name, path, size as text, modification time, and flags
 * for parent, directory and recording entries. copy gives a new instance with the same values.
 */
package com.ralvazo.m7.data;

import java.io.Serializable;
import java.util.Date;

public class M7SDCardFileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName = "";
	private String filePath = "";
	private String fileSize = "";
	/**
	 * Null until set, so getModifiedTime can return null; the size is kept as preformatted text
	 * rather than a number.
	 */
	private Date modifiedTime = null;	
	private boolean isParent = false;
	private boolean isDirectory = false;
	private boolean isRecord = false;

	public M7SDCardFileInfo copy(){
		M7SDCardFileInfo fileInfo = new M7SDCardFileInfo();
		
		fileInfo.fileName = this.fileName;
		fileInfo.filePath = this.filePath;
		fileInfo.fileSize = this.fileSize;
		// The Date is shared, not cloned, so changing it through one object also changes it for
		// the copy.
		fileInfo.modifiedTime = this.modifiedTime;
		fileInfo.isParent = this.isParent;
		fileInfo.isDirectory = this.isDirectory;
		fileInfo.isRecord = this.isRecord;
		
		return fileInfo;
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public Date getModifiedTime() {
		return modifiedTime;
	}
	public void setModifiedTime(Date modifiedTime) {
		this.modifiedTime = modifiedTime;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public boolean isParent() {
		return isParent;
	}
	public void setParent(boolean isParent) {
		this.isParent = isParent;
	}
	public boolean isDirectory() {
		return isDirectory;
	}
	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
	public boolean isRecord() {
		return isRecord;
	}
	public void setRecord(boolean isRecord) {
		this.isRecord = isRecord;
	}

}
