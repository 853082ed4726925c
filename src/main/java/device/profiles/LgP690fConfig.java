/*
 * LgConfig child that renames the profile and clears restricted.
 */
package device.profiles;

public class LgP690fConfig extends LgConfig
{
	public LgP690fConfig()
	{
		platformName = "LG_P690f";
		restricted   = false     ;
	}
}
