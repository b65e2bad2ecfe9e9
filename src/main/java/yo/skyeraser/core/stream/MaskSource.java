package yo.skyeraser.core.stream;

/**
 * The photo's JPEG bytes for the landscape ZIP, read once for the entry's size and CRC and once
 * for its data.
 */
public abstract class MaskSource {
    private final byte[] bytes;

    protected MaskSource(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
