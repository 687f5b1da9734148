/*
 * Shares indexing progress between nodes through distributed maps and a value holder from the
 * distributed operation service. Every operation picks one of two parallel map sets, the baseline
 * set when the type is TYPE.BASELINE and the regular set otherwise. A requester stores a single
 * "timestamp#consumerKey" request entry; each node publishes a progress string under its node id,
 * and each publish first copies the current request timestamp into that node's timestamp entry.
 * Writes are optimistic loops of get followed by putIfAbsent or replace, retried until one
 * succeeds. activate must run first, because all fields are null until it does, and deactivate
 * sets them back to null.
 */
package com.ibm.team.jfs.indexing.service.internal.grid;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.jfs.indexing.service.IIndexingProgressService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.ITimeService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

public class IndexingProgressService extends AbstractService implements IIndexingProgressService {
	
	/**
	 * Converts values to byte arrays with standard Java object serialization; it is used for the
	 * shared member map value.
	 */
	public class SerializeableSerializer<T extends Serializable> implements IDistributedMap.Serializer<T, byte[]> {

		/**
		 * Any failure, including an unknown class or corrupt bytes, is wrapped in
		 * DistributedOperationException.
		 */
		public T deserialize(byte[] input)  throws DistributedOperationException {
			ByteArrayInputStream bais = new ByteArrayInputStream(input);
			try {
				ObjectInputStream ois = new ObjectInputStream(bais);
				@SuppressWarnings("unchecked")
				T value = (T) ois.readObject();
				return value;
			} catch (Exception e) {
				throw new DistributedOperationException("The serialized object failed to be deserialized.", e); //$NON-NLS-1$
			}
		}

		public byte[] serialize(T value) throws DistributedOperationException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(value);
				return baos.toByteArray();
			} catch (Exception e) {
				throw new DistributedOperationException("The serializable object failed to be serialized.", e); //$NON-NLS-1$
			}
		}
		
	}
	
	// identifies this progress service instance in the member map
	private static final String progressServiceId = UUID.randomUUID().toString();
	/**
	 * The only key used in each request map; the whole request is held in that one string.
	 */
	private static final String PROGRESS_REQUEST ="progress-request"; //$NON-NLS-1$
	
	/**
	 * Node id to that node's last published progress string for regular indexing.
	 */
	private IDistributedMap<String, String, TeamRepositoryException> distributedMap;
	/**
	 * Shared map from node id to the progressServiceId of the service instance that registered it,
	 * replaced as a whole on every change.
	 */
	private IDistributedValue<HashMap<String,String>, TeamRepositoryException> distributedMapMembers;
	private IDistributedMap<String, String, TeamRepositoryException> progressRequest; // PROGRESS_REQUEST
	/**
	 * Node id to the request timestamp, as a decimal string, that was current when the node last
	 * published progress.
	 */
	private IDistributedMap<String, String, TeamRepositoryException> distributedMapTimestamps;
	
	// baseline-level data
	private IDistributedMap<String, String, TeamRepositoryException> distributedMap_BL;
	private IDistributedMap<String, String, TeamRepositoryException> progressRequest_BL; // PROGRESS_REQUEST
	private IDistributedMap<String, String, TeamRepositoryException> distributedMapTimestamps_BL;
	
	
	@Override
	protected void activate() {
		super.activate();		
		
		IDistributedOperationService distributedOperationService = 
			this.getService(IDistributedOperationService.class);
		try {	
			this.distributedMapMembers =
				distributedOperationService.getValueHolder(IIndexingProgressService.class.getName()+".statusMember", new SerializeableSerializer<HashMap<String, String>>() );  //$NON-NLS-1$
			this.distributedMapTimestamps = 
				distributedOperationService.getStringKeyedMap(
						IIndexingProgressService.class.getName() + ".statusTimestamp",  //$NON-NLS-1$
					new StringValueSerializer());
			this.distributedMap = 
				distributedOperationService.getStringKeyedMap(
						IIndexingProgressService.class.getName() + ".status", //$NON-NLS-1$
					new StringValueSerializer());
			this.progressRequest = 
				distributedOperationService.getStringKeyedMap(
						IIndexingProgressService.class.getName() + ".progressRequest", //$NON-NLS-1$
						new StringValueSerializer());
			
			// Installs an empty member map only when no value exists yet, so a later activation on
			// another node keeps what is already stored.
			this.distributedMapMembers.compareAndSet(null, new HashMap<String, String>());
			
			this.distributedMapTimestamps_BL = 
				distributedOperationService.getStringKeyedMap(
						IIndexingProgressService.class.getName() + ".statusTimestampBL",  //$NON-NLS-1$
						new StringValueSerializer());
			
			this.distributedMap_BL = 
				distributedOperationService.getStringKeyedMap(
						IIndexingProgressService.class.getName() + ".statusBL", //$NON-NLS-1$
						new StringValueSerializer());
			
			this.progressRequest_BL = 
				distributedOperationService.getStringKeyedMap(
						IIndexingProgressService.class.getName() + ".progressRequestBL", //$NON-NLS-1$
						new StringValueSerializer());
		} catch (TeamRepositoryException e) {
			// if this exception is thrown, not much can be done, wrap it as a runtime exception
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Copy-on-write update: reads the map, builds a changed copy and swaps it in with
	 * compareAndSet, looping whenever another writer changed the value between the read and the
	 * swap.
	 */
	private void addUpdateMap(String nodeId, String value) throws TeamRepositoryException
	{
		boolean success = false;
		IDistributedValue<HashMap<String,String>, TeamRepositoryException> dhash = this.distributedMapMembers;
		
		while (!success) {		
			
			HashMap<String, String> old = dhash.get();		
			HashMap<String, String> copy = new HashMap<String, String>(old);
			if (old.containsKey(nodeId)) {
				copy.remove(nodeId);
			}
			copy.put(nodeId, value);
			success = dhash.compareAndSet(old, copy);
		}
	}

	@Override
	protected void deactivate() {
		// just remove the reference on the way out
		this.distributedMapMembers = null;
		this.distributedMap = null;
		this.distributedMapTimestamps = null;
		this.progressRequest = null;
		
		// baseline
		this.distributedMap_BL = null;
		this.progressRequest_BL = null;
		this.distributedMapTimestamps_BL= null;
		
		super.deactivate();
	}
	
	/**
	 * Takes the part before the first '#': "1234#k" gives 1234. A missing entry, no '#', or an
	 * unparsable prefix gives -1; the "-1" written by resetProgressRequest has no '#', so it also
	 * gives -1.
	 */
	public long getLastProgressRequestTimeStamp(TYPE type) throws TeamRepositoryException {
		IDistributedMap<String, String, TeamRepositoryException> map = (type == TYPE.BASELINE) ? this.progressRequest_BL : this.progressRequest;

		String timeStampInfo = map.get(PROGRESS_REQUEST);
		if (timeStampInfo == null) { return -1; }
		int hash = timeStampInfo.indexOf('#');
		if ( hash< 0) {return -1;}
		try {
		return Long.parseLong(timeStampInfo.substring(0, hash));}
		catch (NumberFormatException e) { return -1;}
	}

	/**
	 * Returns the text after the first '#': "1234#k" gives "k", while "1234#" or "-1" give null.
	 */
	public String getLastProgressRequestConsumerKey(TYPE type) throws TeamRepositoryException {
		IDistributedMap<String, String, TeamRepositoryException> map = (type == TYPE.BASELINE) ? this.progressRequest_BL : this.progressRequest;

		String timeStampInfo = map.get(PROGRESS_REQUEST);
		if (timeStampInfo == null) { return null; }
		int hash = timeStampInfo.indexOf('#');
		if (hash < 0) {
			return null;
		}
		if (timeStampInfo.length() == hash + 1) {
			return null;
		}
		return timeStampInfo.substring(hash + 1);
	}
	
	public HashMap<String, String> getNodeIdSet() throws TeamRepositoryException
	{
		return this.distributedMapMembers.get();
	}
	
	/**
	 * synchronized only serialises callers on this instance; other nodes read the same distributed
	 * map without this lock.
	 */
	public synchronized String getProgressInfo(String nodeId, TYPE type) throws TeamRepositoryException {
		return (type == TYPE.BASELINE) ? this.distributedMap_BL.get(nodeId) : this.distributedMap.get(nodeId);
	}
	/**
	 * A missing entry makes parseLong receive null, which throws NumberFormatException, so it
	 * returns -1 just like an unparsable value.
	 */
	public long getProgressInfoTimestamp(String nodeId, TYPE type) throws TeamRepositoryException {
		try {
		IDistributedMap<String, String, TeamRepositoryException> map = (type == TYPE.BASELINE) ? this.distributedMapTimestamps_BL : this.distributedMapTimestamps;

		return Long.parseLong(map.get(nodeId));
		}
		catch (NumberFormatException e) {
			return -1L;
		}
	}

	public void removeProgressInfo(String nodeId, TYPE type) throws TeamRepositoryException {
		if (type == TYPE.BASELINE)
			this.distributedMap_BL.remove(nodeId);
		else
			this.distributedMap.remove(nodeId);
	}
	
	/**
	 * Writes "-1" with no '#', which later reads as no timestamp and no consumer key. The loop
	 * repeats until a write succeeds, so it only ever returns true.
	 */
	public boolean resetProgressRequest(TYPE type) throws TeamRepositoryException {
		while (true) {
			IDistributedMap<String, String, TeamRepositoryException> map = (type == TYPE.BASELINE) ? this.progressRequest_BL : this.progressRequest;

			String oldValue = map.get(PROGRESS_REQUEST);
			String newTimeStampInfo = String.valueOf(-1);
			if (oldValue == null) {
				String conValue = map.putIfAbsent(PROGRESS_REQUEST, newTimeStampInfo);
				if (conValue == null) {
					return true;
				}
				else {
					// Another writer created the entry after the read; loop to read it and use
					// replace instead.
					continue;
				}
			}
			else {
				boolean success = map.replace(PROGRESS_REQUEST, oldValue, newTimeStampInfo);
				if (success) {
					return true;
				}
			}
		}		
	}

	/**
	 * The timestamp goes first, so the node's timestamp entry holds the request time current when
	 * this value was published.
	 */
	public boolean sendProgressInfo(String nodeId, TYPE type, String value) throws TeamRepositoryException {
		this.updateTimestamp(nodeId, type);
		while (true) {		
			String oldValue = this.getProgressInfo(nodeId, type);
			IDistributedMap<String, String, TeamRepositoryException> map = (type == TYPE.BASELINE) ? this.distributedMap_BL : this.distributedMap;		
			// No value yet: putIfAbsent; a non-null return means another writer won, so the loop
			// re-reads and tries replace.
			if (oldValue == null) {
				String conValue = map.putIfAbsent(nodeId, value);
				if (conValue == null) {
					return true;
				}
				else {
					continue;
				}
			}
			else {
				boolean success = map.replace(nodeId, oldValue, value);
				if (success) {
					return true;
				}
			}
		}
	}

	/**
	 * Builds "millis#" without a key or "millis#key" with one, for example 1234 and "k" give
	 * "1234#k"; the time is read again on each retry.
	 */
	public boolean sendProgressRequest(TYPE type, String consumerKey) throws TeamRepositoryException {
		while (true) {
			IDistributedMap<String, String, TeamRepositoryException> map = (type == TYPE.BASELINE) ? this.progressRequest_BL : this.progressRequest;

			String oldValue = map.get(PROGRESS_REQUEST);
			String newTimeStampInfo = null;
			if (consumerKey == null) {
				newTimeStampInfo = String.valueOf(getService(
						ITimeService.class).getCurrentTimeMillis()+"#");
			}
			else {
				newTimeStampInfo = String.valueOf(getService(
				ITimeService.class).getCurrentTimeMillis()+"#"+consumerKey);  //$NON-NLS-1$
			}
			
			if (oldValue == null) {
				String conValue = map.putIfAbsent(PROGRESS_REQUEST, newTimeStampInfo);
				if (conValue == null) {
					return true;
				}
				else {
					continue;
				}
			}
			else {
				boolean success = map.replace(PROGRESS_REQUEST, oldValue, newTimeStampInfo);
				if (success) {
					return true;
				}
			}
		}
	}
	
	// records the node in the member map together with this service's id
	public void updateMemberNodeId(String nodeId) throws TeamRepositoryException {
		// Registers the node under this instance's random id, created once per class load.
		this.addUpdateMap(nodeId, progressServiceId);
	}
	
	/**
	 * Copies the current request timestamp, or -1 when there is none, into the node's entry; it
	 * returns at once if the stored value already matches, and otherwise retries until putIfAbsent
	 * or replace succeeds.
	 */
	private boolean updateTimestamp(String nodeId, TYPE type) throws TeamRepositoryException {
		IDistributedMap<String, String, TeamRepositoryException> map = (type == TYPE.BASELINE) ? this.distributedMapTimestamps_BL : this.distributedMapTimestamps;

		while (true) {
			String newValue = String.valueOf(this.getLastProgressRequestTimeStamp(type));
			String oldValue = map.get(nodeId);
			if (newValue.equals(oldValue)) {
				return true;
			}
			
			if (oldValue == null) {
				String conValue = map.putIfAbsent(nodeId, newValue);
				if (conValue == null) {
					return true;
				}
				else {
					continue;
				}
			}
			else {
				boolean success = map.replace(nodeId, oldValue, newValue);
				if (success) {
					return true;
				} else {
					continue;
				}
			}
		}
	}
}
