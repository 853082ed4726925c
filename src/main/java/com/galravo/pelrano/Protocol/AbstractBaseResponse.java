/*
 * Maps the "status" and "error" JSON fields shared by server replies. getError never returns null:
 * when no error was sent, the subclass's createError(-2) supplies one.
 */
package com.galravo.pelrano.Protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.galravo.Protocol.ResponseBody;

public abstract class AbstractBaseResponse<ERR extends ResponseError> implements ResponseBody {
	// 0 is the error status, 1 is success
	@Expose
	@SerializedName("status")
	protected int status = 0;
	
	@Expose
	@SerializedName("error")
	protected ERR error = null;
	
	public ERR getError() {
		return (this.error != null) ? this.error : this.createError(-2);
	}

	public int getStatus(){
		return status;
	}
	
	protected abstract ERR createError(int errCode);


	@Override
	public String toString() {
		return "AbstractBaseResponse{" +
				"status=" + status +
				", error=" + error +
				'}';
	}
}
