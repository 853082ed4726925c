/*
 * SemcConfig child that replaces the inherited name instead of appending.
 */
package device.profiles;

public class R800aConfig extends SemcConfig
{
	public R800aConfig()
	{
		platformName = "R800a";
	}
}
