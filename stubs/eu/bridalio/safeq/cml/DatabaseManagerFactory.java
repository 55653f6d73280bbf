/*
 * Stand-in for the server core's database manager factory: it holds the licence provider and the
 * configuration that the core's managers would be built from.
 */
package eu.bridalio.safeq.cml;

import com.bridalio.safeq.license.LicenseProviderImpl;

import lib.dbconf.Configuration;

public final class DatabaseManagerFactory {

	private final LicenseProviderImpl licenseProvider;
	private final Configuration configuration;

	public DatabaseManagerFactory(LicenseProviderImpl licenseProvider, Configuration configuration) {
		this.licenseProvider = licenseProvider;
		this.configuration = configuration;
	}
}
