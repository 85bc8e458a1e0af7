package javacardx.apdu;

/**
 * Marker for agents that accept extended length APDUs (Lc and Le of up to two bytes).
 */
public interface ExtendedLength {
}
