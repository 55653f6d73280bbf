/*
 * Stand-in for the server's licence provider. Nothing in these tools checks a licence; this
 * stand-in grants no licensed feature.
 */
package com.bridalio.safeq.license;

public final class LicenseProviderImpl {
}
