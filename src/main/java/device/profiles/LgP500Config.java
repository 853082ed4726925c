/*
 * Extends DefaultConfig directly, not LgConfig; registered under two token keys.
 */
package device.profiles;

public class LgP500Config extends DefaultConfig
{
	public LgP500Config()
	{
		platformName = "LG-P500"  ;
	}
}
