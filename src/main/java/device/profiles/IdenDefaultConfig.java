/*
 * Default profile under another name, returned by resolveConfig for null tokens when defAppConfig
 * is set.
 */
package device.profiles;

public class IdenDefaultConfig extends DefaultConfig
{
	public IdenDefaultConfig()
	{
		platformName = "IdenDefConfig";
	}
}
