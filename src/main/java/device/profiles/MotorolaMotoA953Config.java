/*
 * Registered as MotoA953, which ConfigRegistry stores upper-cased as MOTOA953.
 */
package device.profiles;

public class MotorolaMotoA953Config extends MotorolaConfig
{
	public MotorolaMotoA953Config()
	{
		platformName = "Motorola_MotoA953";
		restricted   = false;
	}
}
