/*
 * Error subclass carrying only a message, so no throws clause is needed.
 */
package app.errors;

@SuppressWarnings ( "serial" )
public class ConfigError extends Error
{
	public ConfigError( String message )
	{
		super( message );
	}
}
