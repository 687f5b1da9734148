package com.ibm.team.repository.migration.internal.applicationmigration;

/* Stand-in for the Jazz framework's MigrationState enumerator (host absent): values 1 and 2 are in progress, 5 is finished. */
public enum MigrationState {
	STARTED(1), IN_PROGRESS(2), FAILED(3), CANCELED(4), FINISHED(5), NOT_NEEDED(6);

	private final int value;

	private MigrationState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** The state of that name, or null. */
	public static MigrationState getByName(String name) {
		for (MigrationState state : values())
			if (state.name().equals(name))
				return state;
		return null;
	}
}
