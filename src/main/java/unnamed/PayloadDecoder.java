package unnamed;

/**
 * Turns a received payload into the bytes the dispatcher reads. The server sends payloads plain.
 */
public final class PayloadDecoder {

    public static byte[] decode(byte[] payload) {
        return payload;
    }
}
