/*
 * Renames IdenDefaultConfig; flags and level come from DefaultConfig unchanged.
 */
package device.profiles;

public class I1xConfig extends IdenDefaultConfig
{
	public I1xConfig()
	{
		platformName = "I1X";
	}
}
