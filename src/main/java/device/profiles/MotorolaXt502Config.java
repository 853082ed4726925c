/*
 * Extends DefaultConfig directly; its name matches its registry token exactly.
 */
package device.profiles;

public class MotorolaXt502Config extends DefaultConfig
{
	public MotorolaXt502Config()
	{
		platformName = "MOTOROLA-XT502";
	}
}
