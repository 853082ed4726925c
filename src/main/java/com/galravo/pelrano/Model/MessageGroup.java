/*
 * Maps each server group id to an icon, a colour and its own power-of-two bit flag. fromServerId
 * falls back to UNDEF for an unknown id. MESSAGE_GROUPS_MASK ORs every group's flag together:
 * 1|2|4|8|16|32 gives 63.
 */
package com.galravo.pelrano.Model;

import com.pelephone.car_obd.R;

/**
 * Local display info/mapping for each server message group.
 */
public enum MessageGroup {
	/**
	 * UNDEF has icon id 0, meaning it has no drawable.
	 */
	UNDEF(			0, R.color.message_group_undef, 1, 0),
	SERVICE(		R.drawable.ico_message_service, R.color.message_group_service, 2, 1),
	CAR_MECHANIC(	R.drawable.ico_message_service, R.color.message_group_car_mechanic, 4,2),
	DRIVING_SAFETY(	R.drawable.ico_message_driving_safety, R.color.message_group_driving_safety, 8, 3),
	LOCATION(		R.drawable.ico_message_location, R.color.message_group_location, 16, 4),

	CAR_MECHANIC_2(	R.drawable.ico_message_service, R.color.message_group_car_mechanic2, 32,5);

	MessageGroup(int iconResourceID, int colorResourceID, int bitFlag, long serverID) {
		this.iconResourceID = iconResourceID;
		this.colorResourceID = colorResourceID;
		this.serverID = serverID;
		this.BIT_FLAG = bitFlag;
	}

	public final long serverID;
	public final int iconResourceID;
	public final int colorResourceID;
	public final int BIT_FLAG;
	/**
	 * Static fields of an enum are set up after its constants are built, so values() already holds
	 * every group here.
	 */
	public static int MESSAGE_GROUPS_MASK = computeBitMask();

	public static MessageGroup fromServerId(long serverID) {
		for (MessageGroup group : MessageGroup.values())
			if (group.serverID == serverID) return group;
		return UNDEF;
	}

	private static int computeBitMask() {
		MessageGroup[] fromServerValue = MessageGroup.values();
		int mask = 0;

		for( MessageGroup grp : fromServerValue) {
			mask |= grp.BIT_FLAG;
		}
		return mask;
	}
}
