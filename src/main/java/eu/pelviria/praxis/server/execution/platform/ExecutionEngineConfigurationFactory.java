package eu.pelviria.praxis.server.execution.platform;

/**
 * Builds the configuration of the platform type named key(); the factories are listed in
 * META-INF/services/eu.pelviria.praxis.server.execution.platform.ExecutionEngineConfigurationFactory.
 */
public interface ExecutionEngineConfigurationFactory
{
	/**
	 * Compared with the setting platform.type by equals, so case counts.
	 */
	public String key();
	
	public ExecutionEngineConfiguration build(PlatformDescription platform);
}
