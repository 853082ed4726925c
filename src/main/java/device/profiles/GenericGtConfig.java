/*
 * Base for GT-style profiles: renames the default profile and marks it unsupported.
 */
package device.profiles;

public class GenericGtConfig extends DefaultConfig
{
	public GenericGtConfig()
	{
		platformName = "GT"          ;
		supported    = false         ;
	}
}
