package eu.pelviria.praxis.server.execution.platform;

import eu.pelviria.praxis.common.Configuration;

import java.io.Serializable;

/**
 * The platform the programs run on, described by the settings platform.&lt;name&gt;.
 */
public class PlatformDescription
implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Thrown when a workflow cannot run on the platform; Server turns it into an ERROR result.
	 */
	public static class CannotExecuteException
	extends Exception
	{
		private static final long serialVersionUID = 1L;
		
		public CannotExecuteException(String message)
		{
			super(message);
		}
	}
	
	
	/**
	 * @return the setting platform.&lt;name&gt;, null when it is not set
	 */
	public String getConfiguration(String name)
	{
		return Configuration.get("platform." + name);
	}
	
	public String getConfiguration(String name, String defaultValue)
	{
		// Names get the prefix platform.: "type" reads platform.type and "script-init" reads
		// platform.script-init.
		return Configuration.get("platform." + name, defaultValue);
	}
}
