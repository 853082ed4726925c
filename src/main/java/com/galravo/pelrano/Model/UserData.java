/*
 * Describes a user by id, phone number and name for JSON exchange; the owner and self flags lack
 * @Expose, so an expose-only Gson leaves them out.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.Protocol.RequestBody;

import java.io.Serializable;

@SuppressWarnings("unused")
public class UserData implements Serializable, Cloneable, RequestBody {

	@SerializedName("ID") 			@Expose public Long id = null;
	@SerializedName("msisdn") 		@Expose public String msisdn = "";
	@SerializedName("customerName") @Expose public String name = "";


	public boolean isOwner = false;
	public boolean isSelf = false;

	@Override
	public UserData clone(){
		try {
			return (UserData) super.clone();
		}catch (CloneNotSupportedException e){
			return null;
		}
	}

	public UserData() {}

	public UserData(String userName, String phoneNumber) {
		this(null, userName, phoneNumber);
	}

	public UserData(final Long id, String userName, String phoneNumber) {
		this.id = id;
		this.name = userName;
		this.msisdn = phoneNumber;
	}
}
