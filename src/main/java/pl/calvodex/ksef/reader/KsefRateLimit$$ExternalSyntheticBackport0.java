/*
 * Declares an empty public class with no fields or methods.
 */
package pl.calvodex.ksef.reader;

public final class KsefRateLimit$$ExternalSyntheticBackport0 {
}
