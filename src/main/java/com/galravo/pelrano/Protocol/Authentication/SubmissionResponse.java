/*
 * Plain holder for a submission result: user token, description, message and popup id. The
 * no-argument constructor leaves all four null, and the four-argument constructor sets them
 * directly.
 */
package com.galravo.pelrano.Protocol.Authentication;

public class SubmissionResponse
{
	public String userToken;
	public String description;
	public String message;
	public Integer popuId;

	SubmissionResponse()
	{
		userToken = null;
		description = null;
		message = null;
		popuId = null;
	}

	SubmissionResponse(String userToken, String description,
			String message, Integer popupId)
	{
		this.userToken = userToken;
		this.description = description;
		this.message = message;
		this.popuId = popupId;
	}
}
