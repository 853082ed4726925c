/*
 * Adds a typed "data" payload to the status and error of AbstractBaseResponse. Each constructor
 * that sets a status keeps the error only when that status is 0.
 */
package com.galravo.pelrano.Protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class AbstractBaseObjectWrapper< T, ERR extends ResponseError> extends AbstractBaseResponse<ERR> {
	@Expose
	@SerializedName("data")
	private T data = null;
	
	public T getData(){
		return data;
	}

	public AbstractBaseObjectWrapper(ERR error)
	{
		super();
		status = 0;
		this.error = error;
	}

	/**
	 * Copies status and, for status 0, the error; the source's data is not copied, so data stays
	 * null.
	 */
	public AbstractBaseObjectWrapper(AbstractBaseObjectWrapper<T, ERR> src) {
		super();
		this.status = src.status;
		if (status == 0)
			this.error = src.error;
	}
	
	public AbstractBaseObjectWrapper(T data)
	{
		// A data-only wrapper counts as a success: status 1 and no error.
		this(data, 1, null);
	}
	
	public AbstractBaseObjectWrapper(T data, int status, ERR error)
	{
		super();
		this.status = status;
		if (status == 0)
			this.error = error;
		this.data = data;
	}
}
