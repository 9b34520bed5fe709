/*
 * Implements ChecksumVerifier by passing each call, with its arguments unchanged, to a wrapped
 * verifier and returning that verifier's result as is. Any running state, such as a digest built
 * up between update and finish, lives only in the wrapped object, so it sets the valid call order.
 */
package qhs.codec;

import app.core.ChecksumVerifier;

public class ChecksumVerifierDelegate implements ChecksumVerifier {
    /**
     * Several holders may share this same verifier, and they see each other's updates.
     */
    private final ChecksumVerifier delegate;

    /**
     * No null check here; a null delegate fails with NullPointerException at the first forwarded
     * call.
     */
    public ChecksumVerifierDelegate(ChecksumVerifier delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean matchesRange(byte[] bytes, int start, int len) {
        return delegate.matchesRange(bytes, start, len);
    }

    @Override
    public boolean matches(byte[] data) {
        return delegate.matches(data);
    }

    @Override
    public byte[] getDigest() {
        return delegate.getDigest();
    }

    @Override
    public boolean updateRange(byte[] bytes, int start, int len) {
        return delegate.updateRange(bytes, start, len);
    }

    @Override
    public boolean update(byte[] data) {
        return delegate.update(data);
    }

    @Override
    public byte[] finish() {
        return delegate.finish();
    }

    @Override
    public int verifyAt(byte[] bytes, int offset) {
        return delegate.verifyAt(bytes, offset);
    }

    @Override
    public boolean verifyRange(byte[] bytes, int offset, int rangeLen) {
        return delegate.verifyRange(bytes, offset, rangeLen);
    }

    @Override
    public byte[] getChecksum() {
        return delegate.getChecksum();
    }

    @Override
    public int getDigestSize() {
        return delegate.getDigestSize();
    }

    @Override
    public int getBlockSize() {
        return delegate.getBlockSize();
    }

    @Override
    public String getAlgorithm() {
        return delegate.getAlgorithm();
    }

}
