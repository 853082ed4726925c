/*
 * MotorolaConfig child, renamed and unrestricted, registered under token MB860.
 */
package device.profiles;

public class MotorolaMb860Config extends MotorolaConfig
{
	public MotorolaMb860Config()
	{
		platformName = "Motorola_MB860";
		restricted   = false;
	}
}
