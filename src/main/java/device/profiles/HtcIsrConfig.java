/*
 * HtcConfig child that overrides the name and clears restricted.
 */
package device.profiles;

public class HtcIsrConfig extends HtcConfig
{
	public HtcIsrConfig()
	{
		platformName = "HTC_ISR";
		restricted   = false;
	}
}
