/*
 * LgConfig child that only changes the platform name string.
 */
package device.profiles;

public class LgP970hConfig extends LgConfig
{
	public LgP970hConfig()
	{
		platformName = "LG-P970h";
	}
}
