/*
 * Base for device profiles holding name, level and restricted and supported flags; the constructor
 * sets the root path from external storage, always ending in a slash.
 */
package device.profiles;

import android.os.Environment;

import java.text.SimpleDateFormat;

public abstract class DeviceConfig
{
	protected int    level     ;
	protected String platformName;
	protected String rootPath    ;
	protected boolean restricted  ;
	protected boolean supported   ;
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public DeviceConfig()
	{
		setRootPath( Environment.getExternalStorageDirectory().getAbsolutePath() );
	}

	private void setRootPath( String path )
	{
		// Appends a slash only when missing, so both forms end the same.
		rootPath = ( !path.endsWith( "/" ) ) ? path + "/" : path;
	}

	public String getPlatformName( )
	{
		return platformName;
	}
}
