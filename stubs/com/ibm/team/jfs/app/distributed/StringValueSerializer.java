/* Stand-in for the JFS framework's StringValueSerializer (host absent): strings are stored as they are. */
package com.ibm.team.jfs.app.distributed;

public class StringValueSerializer implements IDistributedMap.Serializer<String, String> {
	public String deserialize(String stored) {
		return stored;
	}

	public String serialize(String value) {
		return value;
	}
}
