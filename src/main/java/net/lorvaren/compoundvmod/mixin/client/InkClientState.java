/*
 * Declares an empty class with no members and suppresses unused-code warnings.
 */
package net.lorvaren.compoundvmod.mixin.client;

@SuppressWarnings("unused")
public class InkClientState {
}
