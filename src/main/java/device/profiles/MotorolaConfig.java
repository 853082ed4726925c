/*
 * Parent of four profiles; renames the default profile, flags unchanged.
 */
package device.profiles;

public class MotorolaConfig extends DefaultConfig
{
	public MotorolaConfig()
	{
		platformName = "MOTOROLA";
	}
}
