/*
 * Holds the file-specific details of an API response on top of the shared entity-or-relationship
 * response: where the file lives, how it is named, typed and cached, its size, and whether it is a
 * preview or marked for deletion. Every value is a plain field that is set and read through its
 * accessor, with no checks or derived values, so whoever builds the response is responsible for
 * keeping the values consistent.
 */
package com.calvodex.sdpod.v3api;

public class FileResponse extends EntityOrRelationshipResponse{

	public FileResponse(String entityOrRelationshipName) {
		super(entityOrRelationshipName);
	}public FileResponse(String entityOrRelationshipName, boolean isBulk) {
		super(entityOrRelationshipName,isBulk);
	}
	
    /**
     * Stays null until a path is set; the name has no initializer, so it also starts as null.
     */
    private String filePath = null;
    private String fileName;
    private boolean toDelete = false;
  	private boolean isPreview = false;
  	
  	private int fileLength = 0;

  	public boolean isPreview() {
  		return isPreview;
  	}

  	public void setPreview(boolean preview) {
  		isPreview = preview;
  	}

  	public int getFileLength() {
  		return fileLength;
  	}

  	public void setFileLength(int fileLength) {
  		this.fileLength = fileLength;
  	}
  	
  	private Long authenticationID = null;

  	
  	
  	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	private  String contentType = null;
    private String cacheControl = null;
  	public void setCachecontrol(String cacheControl) {
  		this.cacheControl = cacheControl;
  	}

  	public String getCacheControl() {
  		return this.cacheControl;
  	}

  	public void setFilePath(String filePath) {
  		this.filePath = filePath;
  	}

  	public String getFilePath() {
  		return this.filePath;
  	}

  	public void setFileName(String fileName) {
  		this.fileName = fileName;
  	}
  	public String getFileName() {
  		return this.fileName;
  	}

  	public void setToDelete(boolean toDelete) {
  		this.toDelete = toDelete;
  	}
  	public boolean isToDelete() {
  		return this.toDelete;
  	}

  	public void setAuthenticationID(Long authenticationID) {
  		this.authenticationID = authenticationID;
  	}
  	public Long  getAuthenticationID() {
  		return this.authenticationID;
  	}

}
