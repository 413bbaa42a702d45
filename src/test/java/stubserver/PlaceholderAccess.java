package stubserver;

/** A small PNG for tests that need a picture. */
public class PlaceholderAccess {
    public static byte[] png() {
        return Placeholder.png(7);
    }
}
