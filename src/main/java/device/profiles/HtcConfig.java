/*
 * Renames the default profile; flags and level 1 stay as DefaultConfig set them.
 */
package device.profiles;

public class HtcConfig extends DefaultConfig
{
	public HtcConfig()
	{
		platformName = "HTC";
	}
}
