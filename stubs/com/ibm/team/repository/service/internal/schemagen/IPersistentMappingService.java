package com.ibm.team.repository.service.internal.schemagen;

/* Stand-in for the Jazz framework's IPersistentMappingService (host absent): only handed on to jfs DeferredDeletionMarker. */
public interface IPersistentMappingService {
}
