package net.lorvaren.compoundvmod.power;

/** The random pools a V power definition can be placed in. */
public enum VPowerPool {
  /** Compound V candidates. */
  COMPOUND_V,
  /** Temp V candidates. */
  TEMP_V,
  /** Mutation candidates. Every entry needs mutation announcement metadata. */
  MUTATION,
  /** Legendary candidates. */
  LEGENDARY
}
