/*
 * The player creates one Debouncer and uses none of it; key debouncing lives in KaserFixZap.
 */
package unnamed;

public final class Debouncer {
}
