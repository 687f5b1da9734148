/*
 * Pairs start, which opens a resource change for a notification id, with end, which closes it.
 */
package com.ibm.team.jfs.indexing.service;

public interface ChangeNotifier
{

	public IHttpIndexingService.ResourceChange start(String notificationId);

	public void end(IHttpIndexingService.ResourceChange change);
}
