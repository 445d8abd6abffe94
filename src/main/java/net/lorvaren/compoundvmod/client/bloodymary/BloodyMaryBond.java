/*
 * Decodes a network bond level: 0 gives LOW, 2 gives HIGH, any other value MID.
 */
package net.lorvaren.compoundvmod.client.bloodymary;

public enum BloodyMaryBond {
	LOW,
	MID,
	HIGH;

	public static BloodyMaryBond fromNetwork(int value) {
		return switch (value) {
			case 0 -> LOW;
			case 2 -> HIGH;
			default -> MID;
		};
	}
}
