/*
 * Unchecked exception for bad requests, built from a message or a wrapped exception, always
 * reporting status 400.
 */
package com.brisaren.uniapp.plugin.mogu.utils;

public class BadRequestException extends RuntimeException{
	
	private Integer status = 400;
	
	public BadRequestException(String msg){
		super(msg);
	}
	
	public BadRequestException(Exception exception){
		super(exception);
	}

	public Integer getStatus() {
		return status;
	}
	
}
