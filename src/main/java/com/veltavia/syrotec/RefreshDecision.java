/*
 * A pure predicate that combines a request's reason, generation, timing, flags, ids and nonces
 * into one yes/no answer, reading and changing no state.
 */
package com.veltavia.syrotec;

import com.raldetor.fix.Reflect;

/** Decides whether a restart request is accepted. */
public final class RefreshDecision {
  /**
   * redeemedAt must lie between 0 and 90 000 inclusive, and generation must be positive and above
   * accepted; generation 5 with accepted 5 is refused.
   */
  public static boolean coalesce(String reason, long generation, long accepted, long redeemedAt,
      boolean can, boolean bound, String expectedUuid, String parentUuid, String witnessUuid,
      long condition, long mounted, long mountedReason, String nonce, String mountedNonce) {
    // Only a newer "mac_assigned" request whose ids and nonces all match is accepted.
    return "mac_assigned".equals(reason) && generation > 0 && generation > accepted
        && redeemedAt >= 0 && redeemedAt <= 90_000 && can && bound
        && parentUuid != null && Reflect.matches(parentUuid, "es-[a-f0-9]{32}")
        && parentUuid.equals(expectedUuid) && parentUuid.equals(witnessUuid)
        && condition == mountedReason && mounted == mountedReason && nonce != null
        && Reflect.matches(nonce, "[a-f0-9]{64}") && nonce.equals(mountedNonce);
  }
}
