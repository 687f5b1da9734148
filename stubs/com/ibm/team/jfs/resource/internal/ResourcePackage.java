/* Stand-in for the JFS framework's ResourcePackage (host absent): the model's metadata, as far as the code reads it. */
package com.ibm.team.jfs.resource.internal;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EcoreFactory;

public class ResourcePackage {
	public static final ResourcePackage eINSTANCE = new ResourcePackage();
	private final EAttribute authKey = EcoreFactory.eINSTANCE.createEAttribute();

	private ResourcePackage() {
		authKey.setName("authKey");
	}

	/** The authKey attribute of application storage areas. */
	public EAttribute getApplicationStorageArea_AuthKey() {
		// Unlike an EMF-generated package, this attribute belongs to no class, so
		// getEContainingClass() gives null.
		return authKey;
	}
}
