/*
 * Parent of two profiles; differs from DefaultConfig only in platform name.
 */
package device.profiles;

public class LgConfig extends DefaultConfig
{
	public LgConfig()
	{
		platformName = "LG";
	}
}
