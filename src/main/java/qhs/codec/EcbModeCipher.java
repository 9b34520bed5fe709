/*
 * Block cipher mode with no IV: all four init variants discard the IV and random source and call
 * the superclass init with only mode and key. Each block goes straight through the underlying
 * cipher between the shared buffers, with nothing carried between blocks.
 */
package qhs.codec;

import app.core.CertificateInfo;
import app.core.IvParams;
import app.core.KeyExchange;

/**
 * Block mode without IV: every init variant ignores IV and random source.
 */
public class EcbModeCipher extends BlockModeCipher {

    public static final String UPPER_A = "a".toUpperCase();

    /**
     * Private, so outside code must supply an algorithm and padding.
     */
    private EcbModeCipher() {
        super();
    }

    public EcbModeCipher(final KeyExchange algo, final BlockPadding padding) {
        super(algo, padding);
    }

    @Override
    public void initKey(final int opmode, final CertificateInfo key) {
        super.init(opmode, key);
    }

    @Override
    public void initKeyIv(final int opmode, final CertificateInfo key, final IvParams params) {
        super.init(opmode, key);
    }

    @Override
    public void initKeyIvRandom(final int opmode, final CertificateInfo key, final IvParams params, final RandomPool random) {
        super.init(opmode, key);
    }

    @Override
    public void initKeyRandom(final int opmode, final CertificateInfo key, final RandomPool random) {
        super.init(opmode, key);
    }

    /**
     * Returns null rather than an empty array, so callers must check for null.
     */
    public byte[] getIv() {
        return null;
    }

    @Override
    protected void encryptBlock() throws Throwable {
        // Reads inputBuffer and writes outputBuffer with no value from earlier blocks mixed in.
        cipher.encryptBlock(inputBuffer, outputBuffer);
    }

    @Override
    protected void decryptBlock() throws Throwable {
        cipher.decryptBlock(inputBuffer, outputBuffer);
    }

}
