/*
 * Decrypts one 8-byte block, the only working operation of this KeyExchange implementation.
 * decryptBlock reads the block as two 32-bit words. It passes them through a fixed chain of stages
 * built from 64-bit and 32-bit rotations, byte exchanges, additions or subtractions of one word's
 * shift-and-xor mix into the other, and modular inverses or affine steps on 16-bit and 8-bit
 * fields. It then writes the words back in the same byte order. The class has no fields, so the
 * result depends only on the eight input bytes and calls need no particular order. encryptBlock
 * throws.
 */
package qhs.codec;

import app.core.CertificateInfo;
import app.core.KeyExchange;

public class BlockTransform implements KeyExchange {
    /**
     * The body is empty: neither the alias nor the certificate is stored, so calling this before
     * or after decryptBlock never changes a block result.
     */
    @Override
    public void setCertificate(int alias, CertificateInfo certificateInfo) {}

    @Override
    public String getAlgorithm() {
        return "";
    }

    /**
     * Constant result; nothing in the class can change it.
     */
    @Override
    public int getKeySize() {
        return 8;
    }

    /**
     * Always throws UnsupportedOperationException before touching either array, so this transform
     * only works in the decrypt direction.
     */
    @Override
    public void encryptBlock(byte[] src, byte[] dst) {
        throw new UnsupportedOperationException("");
    }

    /**
     * src and dst each need at least 8 bytes. A short src throws ArrayIndexOutOfBoundsException
     * before dst is touched, while a short dst is partly written before the exception. A null
     * array throws NullPointerException. All eight input bytes are read into locals before any
     * output is written, so src and dst may be the same array.
     */
    @Override
    public void decryptBlock(byte[] src, byte[] dst) {
        // The block is two little-endian 32-bit halves; rounds 0 and 2 fall through into the following round.
        int left = src[0] & 0xff | (src[1] & 0xff) << 8 | (src[2] & 0xff) << 16 | src[3] << 24;
        // right takes bytes 4..7 the same way. In every 64-bit rotation below, left acts as the
        // high word and right as the low word.
        int right = src[4] & 0xff | (src[5] & 0xff) << 8 | (src[6] & 0xff) << 16 | src[7] << 24;

        // Because of the fall-through, the case bodies run in the order 0, 1, 1, 2, 3, 3. Round 0
        // continues into case 1 and breaks, then round 1 selects case 1 again. Round 2 continues
        // into case 3 and round 3 repeats it. That makes six stage passes, each working on the
        // left and right left by the one before.
        for (int round = 0; round < 4; round++)
        {
            switch (round) {
                // This stage runs only once, at the very start, and hands its result to the case 1
                // body through left and right.
                case 0:
                    {
                        // This is a 64-bit rotation of left:right by 7 bits to the left. carry7
                        // holds the seven top bits of left that wrap into the bottom of the low
                        // word.
                        int carry7 = left >>> 25;
                        int rotHi = left << 7 | right >>> 25;
                        int rotLo = right << 7 | carry7;
                        // These three steps swap bytes 1 and 2 of rotHi. movedHi carries old byte
                        // 1 up to byte 2, patchedHi copies old byte 2 down to byte 1, and
                        // swappedHi merges the two. Example: 0x44332211 becomes 0x44223311.
                        int movedHi = rotHi << 16 >>> 24 << 16;
                        int patchedHi = rotHi >>> 16 << 16 | rotHi << 24 >>> 24 | rotHi << 8 >>> 24 << 8;
                        int swappedHi = patchedHi >>> 24 << 24 | patchedHi << 16 >>> 16 | movedHi;
                        // The same pattern for rotLo swaps bytes 1 and 3 instead. movedLo brings
                        // byte 3 down to byte 1, and patchedLo copies byte 1 up to byte 3.
                        // Example: 0x88776655 becomes 0x66778855.
                        int movedLo = rotLo << 0 >>> 24 << 8;
                        int patchedLo = 0 | rotLo << 8 >>> 8 | rotLo << 16 >>> 24 << 24;
                        int swappedLo = patchedLo >>> 16 << 16 | patchedLo << 24 >>> 24 | movedLo;
                        // multiply the low 16 bits of each half by a modular inverse (extended Euclid)
                        for (int part = 0; part < 2; part++) {
                            // The inverse of this fixed factor is recomputed on every pass. The
                            // extended Euclidean loop keeps two rules, where a is the starting
                            // factor: prevCoef·a ≡ dividend and coef·a ≡ factor, both modulo
                            // modulus. Once factor reaches 0, dividend holds the gcd, so prevCoef
                            // is the inverse of a, possibly negative.
                            int factor = 54907;
                            if (factor > 1) {
                                int modulus = 65536;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; factor > 0; factor = remainder) {
                                    int quotient = dividend / factor;
                                    remainder = dividend % factor;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = factor;
                                }
                                // Bezout coefficients from this loop never exceed half the modulus
                                // in size. So a single addition of the modulus always makes the
                                // result non-negative.
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            // Part 0 uses the high word and part 1 the low word. Each result is
                            // stored before the next part runs, so the two words never mix in this
                            // step.
                            if (part == 0) {
                                word = swappedHi;
                            } else {
                                word = swappedLo;
                            }
                            // The product may overflow int, but 2^32 is a multiple of 65536, so
                            // the wrapped value still has the right residue. Subtracting the
                            // constant and then multiplying by the inverse maps c·x + k (mod
                            // 65536) back to x, where c is the original factor and k the constant.
                            int product = factor * ((word << 16 >>> 16) - 1574518127) % 65536;
                            // Java's % keeps the sign of the dividend, so a negative residue needs
                            // one more 65536. Example: −15 % 65536 is −15, and adding 65536 gives
                            // 65521.
                            if (product < 0) {
                                product += 65536;
                            }
                            // Only the low 16 bits take the product; the upper 16 bits pass
                            // through untouched.
                            int updated = word >>> 16 << 16 | product;
                            if (part == 0) {
                                swappedHi = updated;
                            } else {
                                swappedLo = updated;
                            }
                        }
                        // This is a 64-bit rotation of swappedHi:swappedLo right by 27, which
                        // equals left by 37. carry5 holds the high word's bits that land at the
                        // top of the new low word.
                        int carry5 = swappedHi << 5;
                        int shiftedHi = swappedHi >>> 27 | swappedLo << 5;
                        int shiftedLo = swappedLo >>> 27 | carry5;
                        // replace a 16-bit field of each half by its inverse modulo 65537
                        for (int part = 0; part < 2; part++) {
                            int value;
                            if (part == 0) {
                                // For the high word the 16-bit field is bits 16..31.
                                value = shiftedHi >>> 16;
                            } else {
                                // For the low word the field is bits 8..23. Its top and bottom
                                // bytes are kept when the result is written back.
                                value = shiftedLo << 8 >>> 16;
                            }
                            // Values 0 and 1 skip the inversion and pass through unchanged. 65537
                            // is prime, so each value 2..65535 has an inverse that also lies in
                            // 2..65535. That result fits back into the 16-bit field, and applying
                            // the step twice returns the original.
                            if (value > 1) {
                                int modulus = 65537;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                // Example with value 2: the first pass gives quotient 32768,
                                // remainder 1 and coef −32768. The second pass gives quotient 2
                                // and remainder 0. The loop ends with prevCoef −32768, which
                                // becomes 32769, and 2·32769 = 65538 ≡ 1 (mod 65537).
                                for (; value > 0; value = remainder) {
                                    int quotient = dividend / value;
                                    remainder = dividend % value;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = value;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                value = prevCoef;
                            }
                            if (part == 0) {
                                shiftedHi = shiftedHi << 16 >>> 16 | value << 16;
                            } else {
                                // Byte 3 and byte 0 of shiftedLo are kept, and the 16-bit result
                                // is written into bits 8..23.
                                shiftedLo = shiftedLo >>> 24 << 24 | shiftedLo << 24 >>> 24 | value << 8;
                            }
                        }
                        // Byte 0 moves between the words. lowByte saves the high word's byte 0
                        // before mixedHi takes the low word's byte 0 in its place.
                        int lowByte = shiftedHi << 24 >>> 24 << 0;
                        int mixedHi = shiftedHi >>> 8 << 8 | 0 | shiftedLo << 24 >>> 24 << 0;
                        // The low word takes its exchanged byte and then gains a value computed
                        // only from mixedHi. mixedHi is not changed here, so subtracting the same
                        // expression undoes the step.
                        int mixedLo = (shiftedLo >>> 8 << 8 | 0 | lowByte) + (mixedHi >>> 13 ^ mixedHi << 12 ^ 0xae6a3424);
                        // These are independent 32-bit rotations: the high word left by 6 and the
                        // low word left by 15.
                        int rotatedHi = mixedHi << 6 | mixedHi >>> 26;
                        int rotatedLo = mixedLo << 15 | mixedLo >>> 17;
                        // This swaps bytes 0 and 3 of each word. The inner expression copies byte
                        // 3 into byte 0, <<8>>>8 drops the old byte 3, and the last term writes
                        // the old byte 0 there. Example: 0x44332211 becomes 0x11332244.
                        int orderedHi = 0 | (rotatedHi >>> 8 << 8 | 0 | rotatedHi << 0 >>> 24 << 0) << 8 >>> 8 | rotatedHi << 24 >>> 24 << 24;
                        int orderedLo = 0 | (rotatedLo >>> 8 << 8 | 0 | rotatedLo << 0 >>> 24 << 0) << 8 >>> 8 | rotatedLo << 24 >>> 24 << 24;
                        // Byte 1 of the high word trades places with byte 0 of the low word.
                        // byteHi saves the high word's byte before it is overwritten.
                        int byteHi = orderedHi << 16 >>> 24 << 0;
                        int exchangedHi = orderedHi >>> 16 << 16 | orderedHi << 24 >>> 24 | orderedLo << 24 >>> 24 << 8;
                        int exchangedLo = orderedLo >>> 8 << 8 | 0 | byteHi;
                        // This is a 64-bit rotation left by 11, with carry21 holding the high
                        // word's bits that wrap into the low word.
                        int carry21 = exchangedHi >>> 21;
                        int turnedHi = exchangedHi << 11 | exchangedLo >>> 21;
                        int turnedLo = exchangedLo << 11 | carry21;
                        // The high word gains a mix of turnedLo, which is not changed here. +
                        // binds tighter than ^, so the two shifted copies are added before the xor
                        // with the constant. Their sum is not a plain rotation, since 26 + 25 is
                        // not 32.
                        int sumHi = turnedHi + ((turnedLo >>> 26) + (turnedLo << 25) ^ 0x595e8e7b);
                        // The same inversion modulo 65537 is applied to bits 16..31 of sumHi and
                        // bits 8..23 of turnedLo.
                        for (int part = 0; part < 2; part++) {
                            int value;
                            if (part == 0) {
                                value = sumHi >>> 16;
                            } else {
                                value = turnedLo << 8 >>> 16;
                            }
                            if (value > 1) {
                                int modulus = 65537;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; value > 0; value = remainder) {
                                    int quotient = dividend / value;
                                    remainder = dividend % value;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = value;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                value = prevCoef;
                            }
                            if (part == 0) {
                                sumHi = sumHi << 16 >>> 16 | value << 16;
                            } else {
                                turnedLo = turnedLo >>> 24 << 24 | turnedLo << 24 >>> 24 | value << 8;
                            }
                        }
                        // This is a 64-bit rotation left by 4.
                        int carry28 = sumHi >>> 28;
                        int nextHi = sumHi << 4 | turnedLo >>> 28;
                        int nextLo = turnedLo << 4 | carry28;
                        // Byte 3 of the high word trades with byte 0 of the low word.
                        int topByte = nextHi << 0 >>> 24 << 0;
                        int packedHi = 0 | nextHi << 8 >>> 8 | nextLo << 24 >>> 24 << 24;
                        int packedLo = nextLo >>> 8 << 8 | 0 | topByte;
                        // Within the high word, bytes 0 and 2 trade places. Example: 0x44332211
                        // becomes 0x44112233.
                        int lowToMid = packedHi << 24 >>> 24 << 16;
                        int midHi = packedHi >>> 8 << 8 | 0 | packedHi << 8 >>> 24 << 0;
                        int finalHi = midHi >>> 24 << 24 | midHi << 16 >>> 16 | lowToMid;
                        // Within the low word, bytes 2 and 3 trade places. topToMid moves byte 3
                        // down, and midLo copies byte 2 up. Example: 0x88776655 becomes
                        // 0x77886655.
                        int topToMid = packedLo << 0 >>> 24 << 16;
                        int midLo = 0 | packedLo << 8 >>> 8 | packedLo << 8 >>> 24 << 24;
                        int finalLo = midLo >>> 24 << 24 | midLo << 16 >>> 16 | topToMid;
                        // These are 32-bit rotations right: the high word by 6 and the low word by
                        // 13.
                        int spunHi = finalHi >>> 6 | finalHi << 26;
                        int spunLo = finalLo >>> 13 | finalLo << 19;
                        for (int part = 0; part < 2; part++) {
                            // This is the byte-sized variant: the factor is inverted modulo 256
                            // and applied to byte 1 (bits 8..15) of each word. The factor exceeds
                            // the modulus, so the first Euclid pass has quotient 0 and only swaps
                            // dividend and factor. After the second pass the state matches that of
                            // inverting factor % 256.
                            int factor = 65521;
                            if (factor > 1) {
                                int modulus = 256;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; factor > 0; factor = remainder) {
                                    int quotient = dividend / factor;
                                    remainder = dividend % factor;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (part == 0) {
                                word = spunHi;
                            } else {
                                word = spunLo;
                            }
                            // 2^32 is also a multiple of 256, so int overflow and the large
                            // constant still leave the right residue.
                            int product = factor * ((word << 16 >>> 24) - 1321467490) % 256;
                            if (product < 0) {
                                product += 256;
                            }
                            // Bytes 0, 2 and 3 pass through unchanged; only byte 1 takes the
                            // product.
                            int updated = word >>> 16 << 16 | word << 24 >>> 24 | product << 8;
                            if (part == 0) {
                                spunHi = updated;
                            } else {
                                spunLo = updated;
                            }
                        }
                        // This is a 64-bit rotation right by 4, written straight into left and
                        // right for the case 1 body that follows.
                        int carry4 = spunHi << 28;
                        left = spunHi >>> 4 | spunLo << 28;
                        right = spunLo >>> 4 | carry4;
                    }
                // This body runs twice in a row, once reached by fall-through and once selected by
                // round 1. Each time it starts from the current left and right.
                case 1:
                    {
                        // These are 32-bit rotations right: left by 18 and right by 2.
                        int rotHi = left >>> 18 | left << 14;
                        int rotLo = right << 30 | right >>> 2;
                        // Byte 1 of each word goes through the mod-256 step, with this stage's
                        // constant.
                        for (int part = 0; part < 2; part++) {
                            int factor = 65521;
                            if (factor > 1) {
                                int modulus = 256;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; factor > 0; factor = remainder) {
                                    int quotient = dividend / factor;
                                    remainder = dividend % factor;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (part == 0) {
                                word = rotHi;
                            } else {
                                word = rotLo;
                            }
                            int product = factor * ((word << 16 >>> 24) - 1156181742) % 256;
                            if (product < 0) {
                                product += 256;
                            }
                            int updated = word >>> 16 << 16 | word << 24 >>> 24 | product << 8;
                            if (part == 0) {
                                rotHi = updated;
                            } else {
                                rotLo = updated;
                            }
                        }
                        // Two 64-bit rotations in a row, right by 1 and then left by 29, give a
                        // net rotation left by 28.
                        int carry31 = rotHi << 31;
                        int shiftedHi = rotHi >>> 1 | rotLo << 31;
                        int shiftedLo = rotLo >>> 1 | carry31;
                        int carry3 = shiftedHi >>> 3;
                        int turnedHi = shiftedHi << 29 | shiftedLo >>> 3;
                        int turnedLo = shiftedLo << 29 | carry3;
                        // Byte 3 of the high word trades with byte 2 of the low word.
                        int topToMid = turnedHi << 0 >>> 24 << 16;
                        int packedHi = 0 | turnedHi << 8 >>> 8 | turnedLo << 8 >>> 24 << 24;
                        int packedLo = turnedLo >>> 24 << 24 | turnedLo << 16 >>> 16 | topToMid;
                        // This swaps bytes 1 and 3 of each word. The inner expression puts byte 3
                        // into byte 1, and the last term puts byte 1 into byte 3. Example:
                        // 0x44332211 becomes 0x22334411.
                        int orderedHi = 0 | (packedHi >>> 16 << 16 | packedHi << 24 >>> 24 | packedHi << 0 >>> 24 << 8) << 8 >>> 8
                                | packedHi << 16 >>> 24 << 24;
                        int orderedLo = 0 | (packedLo >>> 16 << 16 | packedLo << 24 >>> 24 | packedLo << 0 >>> 24 << 8) << 8 >>> 8
                                | packedLo << 16 >>> 24 << 24;
                        // The inversion modulo 65537 is applied to the same two 16-bit fields as
                        // in the first stage.
                        for (int part = 0; part < 2; part++) {
                            int value;
                            if (part == 0) {
                                value = orderedHi >>> 16;
                            } else {
                                value = orderedLo << 8 >>> 16;
                            }
                            if (value > 1) {
                                int modulus = 65537;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; value > 0; value = remainder) {
                                    int quotient = dividend / value;
                                    remainder = dividend % value;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = value;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                value = prevCoef;
                            }
                            if (part == 0) {
                                orderedHi = orderedHi << 16 >>> 16 | value << 16;
                            } else {
                                orderedLo = orderedLo >>> 24 << 24 | orderedLo << 24 >>> 24 | value << 8;
                            }
                        }
                        // The low word loses a mix of orderedHi, which is not changed here. The
                        // shifted copies are xored, orderedHi is added, and the constant is xored
                        // last.
                        int mixedLo = orderedLo - ((orderedHi << 7 ^ orderedHi >>> 8) + orderedHi ^ 0xc7998a97);
                        for (int part = 0; part < 2; part++) {
                            // This is the affine step on the low 16 bits, modulo 65536, with a
                            // different factor. Subtracting a negative constant adds its
                            // magnitude.
                            int factor = 60107;
                            if (factor > 1) {
                                int modulus = 65536;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; factor > 0; factor = remainder) {
                                    int quotient = dividend / factor;
                                    remainder = dividend % factor;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (part == 0) {
                                word = orderedHi;
                            } else {
                                word = mixedLo;
                            }
                            int product = factor * ((word << 16 >>> 16) - -560457321) % 65536;
                            if (product < 0) {
                                product += 65536;
                            }
                            int updated = word >>> 16 << 16 | product;
                            if (part == 0) {
                                orderedHi = updated;
                            } else {
                                mixedLo = updated;
                            }
                        }
                        // Byte 0 of the high word trades with byte 1 of the low word.
                        int lowToMid = orderedHi << 24 >>> 24 << 8;
                        int exchangedHi = orderedHi >>> 8 << 8 | 0 | mixedLo << 16 >>> 24 << 0;
                        int exchangedLo = mixedLo >>> 16 << 16 | mixedLo << 24 >>> 24 | lowToMid;
                        // The inversion modulo 65537 runs again, now on the exchanged words.
                        for (int part = 0; part < 2; part++) {
                            int value;
                            if (part == 0) {
                                value = exchangedHi >>> 16;
                            } else {
                                value = exchangedLo << 8 >>> 16;
                            }
                            if (value > 1) {
                                int modulus = 65537;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; value > 0; value = remainder) {
                                    int quotient = dividend / value;
                                    remainder = dividend % value;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = value;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                value = prevCoef;
                            }
                            if (part == 0) {
                                exchangedHi = exchangedHi << 16 >>> 16 | value << 16;
                            } else {
                                exchangedLo = exchangedLo >>> 24 << 24 | exchangedLo << 24 >>> 24 | value << 8;
                            }
                        }
                        // The high word gains a mix of exchangedLo. Then byte 0 of the high word
                        // and byte 1 of the low word trade places again.
                        int sumHi = exchangedHi + ((exchangedLo << 16 ^ exchangedLo >>> 17) + exchangedLo ^ 0xace3db9c);
                        int sumByte = sumHi << 24 >>> 24 << 8;
                        int finalHi = sumHi >>> 8 << 8 | 0 | exchangedLo << 16 >>> 24 << 0;
                        int finalLo = exchangedLo >>> 16 << 16 | exchangedLo << 24 >>> 24 | sumByte;
                        // This is a 64-bit rotation right by 8, written directly to left and
                        // right, so the following mod-256 step works on the state variables
                        // themselves.
                        int carry24 = finalHi << 24;
                        left = finalHi >>> 8 | finalLo << 24;
                        right = finalLo >>> 8 | carry24;
                        for (int part = 0; part < 2; part++) {
                            int factor = 65521;
                            if (factor > 1) {
                                int modulus = 256;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; factor > 0; factor = remainder) {
                                    int quotient = dividend / factor;
                                    remainder = dividend % factor;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (part == 0) {
                                word = left;
                            } else {
                                word = right;
                            }
                            int product = factor * ((word << 16 >>> 24) - 1189222391) % 256;
                            if (product < 0) {
                                product += 256;
                            }
                            int updated = word >>> 16 << 16 | word << 24 >>> 24 | product << 8;
                            if (part == 0) {
                                left = updated;
                            } else {
                                right = updated;
                            }
                        }
                        // This stops the fall-through, so case 1 runs only once per iteration.
                        // Without it, cases 2 and 3 would also run after each case 1 pass and the
                        // stage sequence would change.
                        break;
                    }
                // This body runs once, in round 2, and falls through into case 3.
                case 2:
                    {
                        // These are 32-bit rotations left: left by 7 and right by 2.
                        int rotHi = left >>> 25 | left << 7;
                        int rotLo = right >>> 30 | right << 2;
                        // This is the affine step on the low 16 bits with the first stage's factor
                        // and a negative constant.
                        for (int part = 0; part < 2; part++) {
                            int factor = 54907;
                            if (factor > 1) {
                                int modulus = 65536;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; factor > 0; factor = remainder) {
                                    int quotient = dividend / factor;
                                    remainder = dividend % factor;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (part == 0) {
                                word = rotHi;
                            } else {
                                word = rotLo;
                            }
                            int product = factor * ((word << 16 >>> 16) - -1107700919) % 65536;
                            if (product < 0) {
                                product += 65536;
                            }
                            int updated = word >>> 16 << 16 | product;
                            if (part == 0) {
                                rotHi = updated;
                            } else {
                                rotLo = updated;
                            }
                        }
                        // This is a 64-bit rotation right by 30, and the low word then loses a mix
                        // of shiftedHi. By precedence the mix is the sum of two shift-xor pairs,
                        // xored with (0xde3a52e8 ^ shiftedHi) minus the constant.
                        int carry2 = rotHi << 2;
                        int shiftedHi = rotHi >>> 30 | rotLo << 2;
                        int mixedLo = (rotLo >>> 30 | carry2)
                                - ((shiftedHi >>> 13 ^ shiftedHi << 10) + (shiftedHi >>> 11 ^ shiftedHi << 12) ^ (0xde3a52e8 ^ shiftedHi) - 1186738876);
                        // Byte 2 of the high word trades with byte 1 of the low word.
                        int midByte = shiftedHi << 8 >>> 24 << 8;
                        int exchangedHi = shiftedHi >>> 24 << 24 | shiftedHi << 16 >>> 16 | mixedLo << 16 >>> 24 << 16;
                        int exchangedLo = mixedLo >>> 16 << 16 | mixedLo << 24 >>> 24 | midByte;
                        // This is the mod-256 step on byte 1 with another factor above 256, so
                        // again the first Euclid pass has quotient 0.
                        for (int part = 0; part < 2; part++) {
                            int factor = 51893;
                            if (factor > 1) {
                                int modulus = 256;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; factor > 0; factor = remainder) {
                                    int quotient = dividend / factor;
                                    remainder = dividend % factor;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (part == 0) {
                                word = exchangedHi;
                            } else {
                                word = exchangedLo;
                            }
                            int product = factor * ((word << 16 >>> 24) - 434921145) % 256;
                            if (product < 0) {
                                product += 256;
                            }
                            int updated = word >>> 16 << 16 | word << 24 >>> 24 | product << 8;
                            if (part == 0) {
                                exchangedHi = updated;
                            } else {
                                exchangedLo = updated;
                            }
                        }
                        // This is a 64-bit rotation right by 15.
                        int carry17 = exchangedHi << 17;
                        int turnedHi = exchangedHi >>> 15 | exchangedLo << 17;
                        int turnedLo = exchangedLo >>> 15 | carry17;
                        // The high word gains an xor mix of turnedLo. turnedLo also appears inside
                        // the constant term, so the mix still depends only on the low word, which
                        // is not changed here.
                        int sumHi = turnedHi
                                + (turnedLo >>> 20 ^ turnedLo << 12 ^ (turnedLo >>> 13 ^ turnedLo << 19) ^ (0xb8c93166 ^ turnedLo ^ 0xedb6a49d));
                        // topByte is byte 3 of sumHi left in place. This step and the next two
                        // exchange byte 3 between the words.
                        int topByte = sumHi << 0 >>> 24 << 24;
                        int packedHi = 0 | sumHi << 8 >>> 8 | turnedLo << 0 >>> 24 << 24;
                        int packedLo = 0 | turnedLo << 8 >>> 8 | topByte;
                        // The inversion modulo 65537 runs on the two 16-bit fields.
                        for (int part = 0; part < 2; part++) {
                            int value;
                            if (part == 0) {
                                value = packedHi >>> 16;
                            } else {
                                value = packedLo << 8 >>> 16;
                            }
                            if (value > 1) {
                                int modulus = 65537;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; value > 0; value = remainder) {
                                    int quotient = dividend / value;
                                    remainder = dividend % value;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = value;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                value = prevCoef;
                            }
                            if (part == 0) {
                                packedHi = packedHi << 16 >>> 16 | value << 16;
                            } else {
                                packedLo = packedLo >>> 24 << 24 | packedLo << 24 >>> 24 | value << 8;
                            }
                        }
                        // This is a 64-bit rotation right by 20. It is followed by 32-bit
                        // rotations left (high by 5, low by 8) and then a 64-bit rotation left by
                        // 14.
                        int carry12 = packedHi << 12;
                        int nextHi = packedHi >>> 20 | packedLo << 12;
                        int nextLo = packedLo >>> 20 | carry12;
                        int spunHi = nextHi << 5 | nextHi >>> 27;
                        int spunLo = nextLo << 8 | nextLo >>> 24;
                        int carry18 = spunHi >>> 18;
                        int finalHi = spunHi << 14 | spunLo >>> 18;
                        int finalLo = spunLo << 14 | carry18;
                        // These steps swap bytes 1 and 2 of finalHi into left. Example: 0x44332211
                        // becomes 0x44223311.
                        int movedByte = finalHi << 8 >>> 24 << 8;
                        int patchedHi = finalHi >>> 24 << 24 | finalHi << 16 >>> 16 | finalHi << 16 >>> 24 << 16;
                        left = patchedHi >>> 16 << 16 | patchedHi << 24 >>> 24 | movedByte;
                        // This swaps bytes 0 and 2 of finalLo into right. The inner expression
                        // writes byte 0 into byte 2, and the last term writes byte 2 into byte 0.
                        // Example: 0x88776655 becomes 0x88556677.
                        right = (finalLo >>> 24 << 24 | finalLo << 16 >>> 16 | finalLo << 24 >>> 24 << 16) >>> 8 << 8 | 0
                                | finalLo << 8 >>> 24 << 0;
                    }
                // This body runs twice: once reached by fall-through from case 2, then again when
                // round 3 selects it.
                case 3:
                    {
                        // This is the affine step modulo 65536 on the low 16 bits of left and
                        // right, with a factor inverted modulo 65536 here rather than 256.
                        for (int part = 0; part < 2; part++) {
                            int factor = 65521;
                            if (factor > 1) {
                                int modulus = 65536;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; factor > 0; factor = remainder) {
                                    int quotient = dividend / factor;
                                    remainder = dividend % factor;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (part == 0) {
                                word = left;
                            } else {
                                word = right;
                            }
                            int product = factor * ((word << 16 >>> 16) - 1052032925) % 65536;
                            if (product < 0) {
                                product += 65536;
                            }
                            int updated = word >>> 16 << 16 | product;
                            if (part == 0) {
                                left = updated;
                            } else {
                                right = updated;
                            }
                        }
                        // This is a 64-bit rotation left by 30.
                        int carry2 = left >>> 2;
                        int rotHi = left << 30 | right >>> 2;
                        int rotLo = right << 30 | carry2;
                        // Byte 3 trades between the words, and the low word then gains an xor mix
                        // of packedHi.
                        int topByte = rotHi << 0 >>> 24 << 24;
                        int packedHi = 0 | rotHi << 8 >>> 8 | rotLo << 0 >>> 24 << 24;
                        int mixedLo = (0 | rotLo << 8 >>> 8 | topByte) + (packedHi >>> 7 ^ packedHi << 23 ^ (packedHi >>> 24 ^ packedHi << 6) ^ 0xa96e98e3);
                        // The affine step on the low 16 bits runs again, with this stage's factor
                        // and negative constant.
                        for (int part = 0; part < 2; part++) {
                            int factor = 51893;
                            if (factor > 1) {
                                int modulus = 65536;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; factor > 0; factor = remainder) {
                                    int quotient = dividend / factor;
                                    remainder = dividend % factor;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (part == 0) {
                                word = packedHi;
                            } else {
                                word = mixedLo;
                            }
                            int product = factor * ((word << 16 >>> 16) - -497047269) % 65536;
                            if (product < 0) {
                                product += 65536;
                            }
                            int updated = word >>> 16 << 16 | product;
                            if (part == 0) {
                                packedHi = updated;
                            } else {
                                mixedLo = updated;
                            }
                        }
                        // Bytes 0 and 2 swap inside each word. Example: 0x44332211 becomes
                        // 0x44112233.
                        int lowToMidHi = packedHi << 24 >>> 24 << 16;
                        int midHi = packedHi >>> 8 << 8 | 0 | packedHi << 8 >>> 24 << 0;
                        int swappedHi = midHi >>> 24 << 24 | midHi << 16 >>> 16 | lowToMidHi;
                        int lowToMidLo = mixedLo << 24 >>> 24 << 16;
                        int midLo = mixedLo >>> 8 << 8 | 0 | mixedLo << 8 >>> 24 << 0;
                        int swappedLo = midLo >>> 24 << 24 | midLo << 16 >>> 16 | lowToMidLo;
                        // This is a 64-bit rotation right by 13. Then the high word gains a mix of
                        // turnedLo, with the two shift-xor pairs added before the xor with the
                        // constant.
                        int carry19 = swappedHi << 19;
                        int turnedHi = swappedHi >>> 13 | swappedLo << 19;
                        int turnedLo = swappedLo >>> 13 | carry19;
                        int sumHi = turnedHi + ((turnedLo >>> 7 ^ turnedLo << 23) + (turnedLo >>> 24 ^ turnedLo << 6) ^ 0x35df8e9b);
                        // The inversion modulo 65537 is applied to bits 16..31 of sumHi and bits
                        // 8..23 of turnedLo.
                        for (int part = 0; part < 2; part++) {
                            int value;
                            if (part == 0) {
                                value = sumHi >>> 16;
                            } else {
                                value = turnedLo << 8 >>> 16;
                            }
                            if (value > 1) {
                                int modulus = 65537;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; value > 0; value = remainder) {
                                    int quotient = dividend / value;
                                    remainder = dividend % value;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = value;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                value = prevCoef;
                            }
                            if (part == 0) {
                                sumHi = sumHi << 16 >>> 16 | value << 16;
                            } else {
                                turnedLo = turnedLo >>> 24 << 24 | turnedLo << 24 >>> 24 | value << 8;
                            }
                        }
                        // Byte 1 of each word goes through the mod-256 step, using this stage's
                        // constant.
                        for (int part = 0; part < 2; part++) {
                            int factor = 65521;
                            if (factor > 1) {
                                int modulus = 256;
                                int dividend = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int remainder;
                                for (; factor > 0; factor = remainder) {
                                    int quotient = dividend / factor;
                                    remainder = dividend % factor;
                                    int nextCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = nextCoef;
                                    dividend = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (part == 0) {
                                word = sumHi;
                            } else {
                                word = turnedLo;
                            }
                            int product = factor * ((word << 16 >>> 24) - -490321115) % 256;
                            if (product < 0) {
                                product += 256;
                            }
                            int updated = word >>> 16 << 16 | word << 24 >>> 24 | product << 8;
                            if (part == 0) {
                                sumHi = updated;
                            } else {
                                turnedLo = updated;
                            }
                        }
                        // This is a 64-bit rotation left by 24.
                        int carry8 = sumHi >>> 8;
                        int nextHi = sumHi << 24 | turnedLo >>> 8;
                        int nextLo = turnedLo << 24 | carry8;
                        // Byte 2 of the high word trades with byte 1 of the low word.
                        int midByte = nextHi << 8 >>> 24 << 8;
                        int exchangedHi = nextHi >>> 24 << 24 | nextHi << 16 >>> 16 | nextLo << 16 >>> 24 << 16;
                        int exchangedLo = nextLo >>> 16 << 16 | nextLo << 24 >>> 24 | midByte;
                        // Bytes 2 and 3 swap inside each word before the results land in left and
                        // right. Example: 0x44332211 becomes 0x33442211.
                        int topToMid = exchangedHi << 0 >>> 24 << 16;
                        int patchedHi = 0 | exchangedHi << 8 >>> 8 | exchangedHi << 8 >>> 24 << 24;
                        left = patchedHi >>> 24 << 24 | patchedHi << 16 >>> 16 | topToMid;
                        right = 0 | (exchangedLo >>> 24 << 24 | exchangedLo << 16 >>> 16 | exchangedLo << 0 >>> 24 << 16) << 8 >>> 8
                                | exchangedLo << 8 >>> 24 << 24;
                        // This ends the pass. After the first case 3 pass, round 3 runs this body
                        // once more before the loop exits.
                        break;
                    }
                default: break;
            }
        }

        // The write is little-endian, mirroring the read: left fills bytes 0..3 and right fills
        // bytes 4..7. Each cast keeps only the low 8 bits, so left = 0x84030201 yields 01 02 03
        // 84.
        dst[0] = (byte) (left & 0xFF);
        dst[1] = (byte) (left >>> 8);
        dst[2] = (byte) (left >>> 16);
        dst[3] = (byte) (left >>> 24);
        dst[4] = (byte) (right & 0xFF);
        dst[5] = (byte) (right >>> 8);
        dst[6] = (byte) (right >>> 16);
        dst[7] = (byte) (right >>> 24);
    }
}
