package net.lorvaren.compoundvmod.config;

/// The runtime authority that must own a Control Center setting.
public enum ConfigAuthority {
	/**
	 * The string names in this enum are the stable form of each authority and must not change.
	 */
	CLIENT_PRESENTATION("client"),
	SERVER_GAMEPLAY("server"),
	WORLD_GAMEPLAY("world");

	private final String serializedName;

	ConfigAuthority(final String serializedName) {
		this.serializedName = serializedName;
	}

	/// Returns the stable lowercase name.
	public String serializedName() {
		return serializedName;
	}

	/// Returns whether the setting is owned by the server rather than the client.
	public boolean isServerControlled() {
		// Both the server and world authorities count as server-controlled.
		return this != CLIENT_PRESENTATION;
	}
}
