package com.ibm.team.repository.common;

/* Stand-in for the Jazz framework's ILicenseService (host absent). */
public interface ILicenseService {
	void assertLicense(String licenseId) throws LicenseNotGrantedException;
}
