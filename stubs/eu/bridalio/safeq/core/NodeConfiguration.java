/*
 * Stand-in for the server core's node configuration: what a tool tells the core about itself.
 */
package eu.bridalio.safeq.core;

import com.bridalio.SubsysId;

public final class NodeConfiguration {

	private final SubsysId subsysId;
	private final String configPath;
	private final String safeQDir;

	private NodeConfiguration(NodeConfigurationBuilder builder) {
		this.subsysId = builder.subsysId;
		this.configPath = builder.configPath;
		this.safeQDir = builder.safeQDir;
	}

	public static class NodeConfigurationBuilder {

		private SubsysId subsysId;
		private String configPath;
		private String safeQDir;

		public NodeConfigurationBuilder subsysId(SubsysId subsysId) {
			this.subsysId = subsysId;
			return this;
		}

		public NodeConfigurationBuilder configPath(String configPath) {
			this.configPath = configPath;
			return this;
		}

		public NodeConfigurationBuilder safeQDir(String safeQDir) {
			this.safeQDir = safeQDir;
			return this;
		}

		/** The subsystem and the configuration folder are required. */
		public NodeConfiguration build() {
			if (subsysId == null || configPath == null) {
				throw new IllegalStateException("Node configuration needs a subsystem id and a configuration path");
			}
			return new NodeConfiguration(this);
		}
	}
}
