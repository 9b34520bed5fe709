/*
 * Decrypts a single 8-byte block for the KeyExchange contract; the encrypting direction always
 * throws. decryptBlock packs the bytes into two little-endian 32-bit words, a and b, and treats a
 * as the high half of a 64-bit pair. The pair then goes through a fixed chain of steps: rotations
 * of the pair or of each word alone, byte swaps within a word or between the words, adding or
 * subtracting a value computed from the other word, and multiplications by modular inverses modulo
 * 65536, 256 or 65537. The four switch cases fall through in pairs, so the steps run as case 0,
 * case 1, case 1, case 2, case 3, case 3. The class has no fields, so each result depends only on
 * the eight source bytes and calls may come in any order.
 */
package qhs.codec;

import app.core.CertificateInfo;
import app.core.KeyExchange;

public class EightByteBlockCipher implements KeyExchange
{
    /**
     * Holds nothing to initialise, because decryptBlock works entirely from local variables.
     */
    public EightByteBlockCipher()
    {

    }

    @Override
    public void setCertificate(int socketIndex, CertificateInfo socketCertificate)
    {
    }
    
    @Override
    public String getAlgorithm()
    {
        return "";
    }
    
    @Override
    public int getKeySize()
    {
        // Matches the eight bytes that decryptBlock reads from source and writes to destination.
        return 8;
    }

    @Override
    public void encryptBlock(byte[] source, byte[] destination)
    {
        // Every call throws, so callers may use only the decrypting direction of this class.
        throw new UnsupportedOperationException("1.");
    }
    
    /**
     * Both arrays need at least eight elements, and only indices 0 to 7 are touched. All input is
     * read before any output is written, so source and destination may be the same array.
     */
    @Override
    public void decryptBlock(byte[] source, byte[] destination)
    {
        // Masking with 0xFF stops Java's signed bytes from sign-extending; without it a byte of -1
        // would fill all 32 bits with ones instead of giving 255.
        int a0 = (source[0] & 0xFF);
        int a1 = (source[1] & 0xFF);
        int a2 = (source[2] & 0xFF);
        int a3 = (source[3] & 0xFF);

        int b0 = (source[4] & 0xFF);
        int b1 = (source[5] & 0xFF);
        int b2 = (source[6] & 0xFF);
        int b3 = (source[7] & 0xFF);
        
        // Little-endian packing: source bytes 01 02 03 04 give a = 0x04030201. In the 64-bit
        // rotations below, a is the high word and b the low word.
        int a = a0 | (a1 << 8) | (a2 << 16) | (a3 << 24);
        int b = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);

        // Each step mixes the two halves with rotations, byte shuffles and
        // multiplications by modular inverses (extended Euclidean algorithm).
        for(int i = 0; i < 4; i++)
        {
            // No case breaks until the end of case 1 or case 3. So i = 0 runs case 0 and then case
            // 1, i = 1 runs case 1 alone, i = 2 runs case 2 and then case 3, and i = 3 runs case 3
            // alone. Each case reads a and b and writes them back before it ends, and that is what
            // lets the next case continue from the new values.
            switch(i)
            {
                case 0:
                {
                    // Rotates the 64-bit pair a:b left by 7. carry1 keeps a's top 7 bits so that
                    // they can wrap around into the bottom of the low word.
                    int carry1 = a >>> 25;
                    int hi1 = a << 7 | b >>> 25;
                    int lo1 = b << 7 | carry1;
                    // part1 and part2 together swap bytes 1 and 2 of hi1. part1 moves byte 1 up to
                    // byte 2, and part2 copies byte 2 down into byte 1.
                    int part1 = hi1 << 16 >>> 24 << 16;
                    int part2 = hi1 >>> 16 << 16 | hi1 << 24 >>> 24 | hi1 << 8 >>> 24 << 8;
                    int hi2 = part2 >>> 24 << 24 | part2 << 16 >>> 16 | part1;
                    // Swaps bytes 1 and 3 of lo1 and leaves bytes 0 and 2 in place.
                    int part3 = lo1 << 0 >>> 24 << 8;
                    int part4 = 0 | lo1 << 8 >>> 8 | lo1 << 16 >>> 24 << 24;
                    int lo2 = part4 >>> 16 << 16 | part4 << 24 >>> 24 | part3;

                    // Pass j = 0 rewrites the low 16 bits of hi2 and pass j = 1 those of lo2. The
                    // inverse is recomputed on each pass because inv is declared inside the loop.
                    for(int j = 0; j < 2; j++)
                    {
                        // The constant is odd, so it shares no factor with 65536 = 2^16, and the
                        // extended Euclidean loop below always finds its inverse.
                        int inv = 54907;

                        if(inv > 1)
                        {
                            int mod = 65536;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            // Extended Euclid keeps prev ≡ prevCoef·x and inv ≡ coef·x (mod mod),
                            // where x is the starting multiplier; the initial values m ≡ 0·x and x
                            // ≡ 1·x satisfy this. When the remainder reaches 0, prev holds the
                            // gcd, which is 1 here, so prevCoef·x ≡ 1 and prevCoef is the inverse.
                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            // The Bezout coefficient often comes out negative. Adding the modulus
                            // gives the equivalent nonnegative residue, which the multiplication
                            // below expects.
                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        int word;

                        if(j == 0)
                        {
                            word = hi2;
                        }
                        else
                        {
                            word = lo2;
                        }

                        // This undoes an affine 16-bit map: it subtracts the constant from the low
                        // half and multiplies by the inverse. The product may overflow int, but
                        // 2^32 is a multiple of 65536, so the residue is still right, and only the
                        // constant's value modulo 65536 matters.
                        int piece = inv * ((word << 16 >>> 16) - 1574518127) % 65536;

                        // Java's % keeps the sign of the dividend: -3 % 65536 is -3, and adding
                        // 65536 turns it into 65533, which fits the 16-bit slot.
                        if(piece < 0)
                        {
                            piece += 65536;
                        }

                        // Keeps the upper 16 bits of the word and replaces only the low half.
                        int mixed = word >>> 16 << 16 | piece;

                        if(j == 0)
                        {
                            hi2 = mixed;
                        }
                        else
                        {
                            lo2 = mixed;
                        }
                    }

                    // Rotates the pair hi2:lo2 right by 27. Each new word takes the top 5 bits of
                    // the other word as its low 5 bits.
                    int carry3 = hi2 << 5;
                    int hi3 = hi2 >>> 27 | lo2 << 5;
                    int lo3 = lo2 >>> 27 | carry3;

                    // Replaces a 16-bit field of each word with its inverse modulo the prime
                    // 65537: the top half of hi3 on the first pass, and bits 8 to 23 of lo3 on the
                    // second. For example, 2 becomes 32769, because 2·32769 = 65538 ≡ 1.
                    for(int j = 0; j < 2; j++)
                    {
                        int inv;

                        if(j == 0)
                        {
                            inv = hi3 >>> 16;
                        }
                        else
                        {
                            inv = lo3 << 8 >>> 16;
                        }

                        // Values 0 and 1 skip the inversion and pass through unchanged: 0 has no
                        // inverse and 1 is its own. For 2 to 65535 the inverse is also in 2 to
                        // 65535, since only 65536 ≡ -1 could map to 65536, so the result always
                        // fits back into 16 bits.
                        if(inv > 1)
                        {
                            int mod = 65537;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        if(j == 0)
                        {
                            // Puts the inverse in hi3's upper 16 bits and keeps the lower 16.
                            hi3 = hi3 << 16 >>> 16 | inv << 16;
                        }
                        else
                        {
                            // Keeps lo3's byte 3 and byte 0 and puts the inverse into bits 8 to
                            // 23. This is the same field the second pass read from.
                            lo3 = lo3 >>> 24 << 24 | lo3 << 24 >>> 24 | inv << 8;
                        }
                    }

                    int part5 = hi3 << 24 >>> 24 << 0;
                    int hi4 = hi3 >>> 8 << 8 | 0 | lo3 << 24 >>> 24 << 0;
                    int lo4 = (lo3 >>> 8 << 8 | 0 | part5) + (hi4 >>> 13 ^ hi4 << 12 ^ 0xae6a3424);
                    // Each word rotates on its own here: the high word left by 6 and the low word
                    // left by 15.
                    int hi5 = hi4 << 6 | hi4 >>> 26;
                    int lo5 = lo4 << 15 | lo4 >>> 17;
                    // Swaps bytes 0 and 3 of hi5. The inner expression copies byte 3 into byte 0,
                    // << 8 >>> 8 clears byte 3, and the last term puts the old byte 0 there. lo6
                    // gets the same swap.
                    int hi6 = 0 | (hi5 >>> 8 << 8 | 0 | hi5 << 0 >>> 24 << 0) << 8 >>> 8 | hi5 << 24 >>> 24 << 24;
                    int lo6 = 0 | (lo5 >>> 8 << 8 | 0 | lo5 << 0 >>> 24 << 0) << 8 >>> 8 | lo5 << 24 >>> 24 << 24;
                    int part6 = hi6 << 16 >>> 24 << 0;
                    int hi7 = hi6 >>> 16 << 16 | hi6 << 24 >>> 24 | lo6 << 24 >>> 24 << 8;
                    int lo7 = lo6 >>> 8 << 8 | 0 | part6;
                    // Rotates the pair left by 11.
                    int carry8 = hi7 >>> 21;
                    int hi8 = hi7 << 11 | lo7 >>> 21;
                    int lo8 = lo7 << 11 | carry8;
                    // Adds to the high word a value computed only from lo8, so lo8 is unchanged by
                    // this step.
                    int hi9 = hi8 + ((lo8 >>> 26) + (lo8 << 25) ^ 0x595e8e7b);

                    // Same 16-bit inversion modulo 65537, applied to the top half of hi9 and to
                    // bits 8 to 23 of lo8.
                    for(int j = 0; j < 2; j++)
                    {
                        int inv;

                        if(j == 0)
                        {
                            inv = hi9 >>> 16;
                        }
                        else
                        {
                            inv = lo8 << 8 >>> 16;
                        }

                        if(inv > 1)
                        {
                            int mod = 65537;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        if(j == 0)
                        {
                            hi9 = hi9 << 16 >>> 16 | inv << 16;
                        }
                        else
                        {
                            lo8 = lo8 >>> 24 << 24 | lo8 << 24 >>> 24 | inv << 8;
                        }
                    }

                    // Rotates the pair left by 4.
                    int carry10 = hi9 >>> 28;
                    int hi10 = hi9 << 4 | lo8 >>> 28;
                    int lo10 = lo8 << 4 | carry10;
                    // Exchanges byte 3 of hi10 with byte 0 of lo10; part7 carries hi10's top byte
                    // across.
                    int part7 = hi10 << 0 >>> 24 << 0;
                    int hi11 = 0 | hi10 << 8 >>> 8 | lo10 << 24 >>> 24 << 24;
                    int lo11 = lo10 >>> 8 << 8 | 0 | part7;
                    // Swaps bytes 0 and 2 of hi11. part8 moves byte 0 up to byte 2, and part9
                    // copies byte 2 down into byte 0.
                    int part8 = hi11 << 24 >>> 24 << 16;
                    int part9 = hi11 >>> 8 << 8 | 0 | hi11 << 8 >>> 24 << 0;
                    int hi12 = part9 >>> 24 << 24 | part9 << 16 >>> 16 | part8;
                    // Swaps bytes 2 and 3 of lo11 and leaves bytes 0 and 1 in place.
                    int part10 = lo11 << 0 >>> 24 << 16;
                    int part11 = 0 | lo11 << 8 >>> 8 | lo11 << 8 >>> 24 << 24;
                    int lo12 = part11 >>> 24 << 24 | part11 << 16 >>> 16 | part10;
                    // Rotates each word on its own, the high word right by 6 and the low word
                    // right by 13.
                    int hi13 = hi12 >>> 6 | hi12 << 26;
                    int lo13 = lo12 >>> 13 | lo12 << 19;

                    // These passes work on byte 1 (bits 8 to 15) of each word, modulo 256.
                    for(int j = 0; j < 2; j++)
                    {
                        // The multiplier is larger than the modulus, so on the first pass of the
                        // Euclid loop the quotient is 0. That pass only exchanges the roles of the
                        // two numbers, and after it the loop runs on the multiplier's value modulo
                        // 256. That value is odd, so an inverse exists.
                        int inv = 65521;

                        if(inv > 1)
                        {
                            int mod = 256;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        int word;

                        if(j == 0)
                        {
                            word = hi13;
                        }
                        else
                        {
                            word = lo13;
                        }

                        // << 16 >>> 24 picks out byte 1. As with the 16-bit form, overflow does no
                        // harm because 256 divides 2^32, and only the constant's value modulo 256
                        // affects the result.
                        int piece = inv * ((word << 16 >>> 24) - 1321467490) % 256;

                        if(piece < 0)
                        {
                            piece += 256;
                        }

                        // Keeps bytes 3, 2 and 0 of the word and puts the result into byte 1.
                        int mixed = word >>> 16 << 16 | word << 24 >>> 24 | piece << 8;

                        if(j == 0)
                        {
                            hi13 = mixed;
                        }
                        else
                        {
                            lo13 = mixed;
                        }
                    }

                    // Rotates the pair right by 4 and stores it back into a and b, which case 1
                    // reads straight away through the fall-through.
                    int carry14 = hi13 << 28;
                    a = hi13 >>> 4 | lo13 << 28;
                    b = lo13 >>> 4 | carry14;
                }
                // no break: continues with case 1
                case 1:
                {
                    // Rotates each word on its own, a right by 18 and b right by 2.
                    int hi1 = a >>> 18 | a << 14;
                    int lo1 = b << 30 | b >>> 2;

                    // The same byte-1 inversion modulo 256 as earlier, but with a different
                    // subtracted constant.
                    for(int j = 0; j < 2; j++)
                    {
                        int inv = 65521;

                        if(inv > 1)
                        {
                            int mod = 256;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        int word;

                        if(j == 0)
                        {
                            word = hi1;
                        }
                        else
                        {
                            word = lo1;
                        }

                        int piece = inv * ((word << 16 >>> 24) - 1156181742) % 256;

                        if(piece < 0)
                        {
                            piece += 256;
                        }

                        int mixed = word >>> 16 << 16 | word << 24 >>> 24 | piece << 8;

                        if(j == 0)
                        {
                            hi1 = mixed;
                        }
                        else
                        {
                            lo1 = mixed;
                        }
                    }

                    // Rotates the pair right by 1. carry2 moves hi1's lowest bit to the top of the
                    // low word.
                    int carry2 = hi1 << 31;
                    int hi2 = hi1 >>> 1 | lo1 << 31;
                    int lo2 = lo1 >>> 1 | carry2;
                    // Rotates the pair left by 29. carry3 holds hi2's upper 29 bits so that they
                    // can wrap into the low word.
                    int carry3 = hi2 >>> 3;
                    int hi3 = hi2 << 29 | lo2 >>> 3;
                    int lo3 = lo2 << 29 | carry3;
                    // Exchanges byte 3 of hi3 with byte 2 of lo3. part4 holds hi3's top byte until
                    // it lands in byte 2 of lo4.
                    int part4 = hi3 << 0 >>> 24 << 16;
                    int hi4 = 0 | hi3 << 8 >>> 8 | lo3 << 8 >>> 24 << 24;
                    int lo4 = lo3 >>> 24 << 24 | lo3 << 16 >>> 16 | part4;
                    // Swaps bytes 1 and 3 of hi4. The inner expression copies byte 3 into byte 1,
                    // << 8 >>> 8 clears byte 3, and the last term puts the old byte 1 there. lo5
                    // gets the same swap.
                    int hi5 = 0 | (hi4 >>> 16 << 16 | hi4 << 24 >>> 24 | hi4 << 0 >>> 24 << 8) << 8 >>> 8
                            | hi4 << 16 >>> 24 << 24;
                    int lo5 = 0 | (lo4 >>> 16 << 16 | lo4 << 24 >>> 24 | lo4 << 0 >>> 24 << 8) << 8 >>> 8
                            | lo4 << 16 >>> 24 << 24;

                    // The 16-bit inversion modulo 65537 on the top half of hi5 and on bits 8 to 23
                    // of lo5.
                    for(int j = 0; j < 2; j++)
                    {
                        int inv;

                        if(j == 0)
                        {
                            inv = hi5 >>> 16;
                        }
                        else
                        {
                            inv = lo5 << 8 >>> 16;
                        }

                        if(inv > 1)
                        {
                            int mod = 65537;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        if(j == 0)
                        {
                            hi5 = hi5 << 16 >>> 16 | inv << 16;
                        }
                        else
                        {
                            lo5 = lo5 >>> 24 << 24 | lo5 << 24 >>> 24 | inv << 8;
                        }
                    }

                    // Subtracts from the low word a value computed only from hi5, so hi5 is
                    // unchanged by this step.
                    int lo6 = lo5 - ((hi5 << 7 ^ hi5 >>> 8) + hi5 ^ 0xc7998a97);

                    for(int j = 0; j < 2; j++)
                    {
                        // Another odd constant, so the inverse modulo 65536 exists.
                        int inv = 60107;

                        if(inv > 1)
                        {
                            int mod = 65536;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        int word;

                        if(j == 0)
                        {
                            word = hi5;
                        }
                        else
                        {
                            word = lo6;
                        }

                        // Subtracting a negative constant adds its magnitude. The result is still
                        // reduced to 16 bits, so only the constant's low 16 bits matter.
                        int piece = inv * ((word << 16 >>> 16) - -560457321) % 65536;

                        if(piece < 0)
                        {
                            piece += 65536;
                        }

                        int mixed = word >>> 16 << 16 | piece;

                        if(j == 0)
                        {
                            hi5 = mixed;
                        }
                        else
                        {
                            lo6 = mixed;
                        }
                    }

                    int part7 = hi5 << 24 >>> 24 << 8;
                    int hi7 = hi5 >>> 8 << 8 | 0 | lo6 << 16 >>> 24 << 0;
                    int lo7 = lo6 >>> 16 << 16 | lo6 << 24 >>> 24 | part7;

                    // The 16-bit inversion modulo 65537 on the top half of hi7 and on bits 8 to 23
                    // of lo7.
                    for(int j = 0; j < 2; j++)
                    {
                        int inv;

                        if(j == 0)
                        {
                            inv = hi7 >>> 16;
                        }
                        else
                        {
                            inv = lo7 << 8 >>> 16;
                        }

                        if(inv > 1)
                        {
                            int mod = 65537;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        if(j == 0)
                        {
                            hi7 = hi7 << 16 >>> 16 | inv << 16;
                        }
                        else
                        {
                            lo7 = lo7 >>> 24 << 24 | lo7 << 24 >>> 24 | inv << 8;
                        }
                    }

                    // Adds to the high word a value computed only from lo7.
                    int hi8 = hi7 + ((lo7 << 16 ^ lo7 >>> 17) + lo7 ^ 0xace3db9c);
                    int part9 = hi8 << 24 >>> 24 << 8;
                    int hi9 = hi8 >>> 8 << 8 | 0 | lo7 << 16 >>> 24 << 0;
                    int lo9 = lo7 >>> 16 << 16 | lo7 << 24 >>> 24 | part9;
                    // Rotates the pair right by 8 and writes it straight into a and b, so the
                    // byte-1 step that follows works on the final words.
                    int carry10 = hi9 << 24;
                    a = hi9 >>> 8 | lo9 << 24;
                    b = lo9 >>> 8 | carry10;

                    // The byte-1 inversion modulo 256 runs directly on a and b, so its result is
                    // the output of this case.
                    for(int j = 0; j < 2; j++)
                    {
                        int inv = 65521;

                        if(inv > 1)
                        {
                            int mod = 256;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        int word;

                        if(j == 0)
                        {
                            word = a;
                        }
                        else
                        {
                            word = b;
                        }

                        int piece = inv * ((word << 16 >>> 24) - 1189222391) % 256;

                        if(piece < 0)
                        {
                            piece += 256;
                        }

                        int mixed = word >>> 16 << 16 | word << 24 >>> 24 | piece << 8;

                        if(j == 0)
                        {
                            a = mixed;
                        }
                        else
                        {
                            b = mixed;
                        }
                    }

                    // This break ends the switch both after the fall-through from case 0 (i = 0)
                    // and after case 1 on its own (i = 1).
                    break;
                }
                case 2:
                {
                    // Rotates each word on its own, a left by 7 and b left by 2.
                    int hi1 = a >>> 25 | a << 7;
                    int lo1 = b >>> 30 | b << 2;

                    // The same 16-bit affine inversion modulo 65536 used in case 0, with a
                    // different subtracted constant.
                    for(int j = 0; j < 2; j++)
                    {
                        int inv = 54907;

                        if(inv > 1)
                        {
                            int mod = 65536;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        int word;

                        if(j == 0)
                        {
                            word = hi1;
                        }
                        else
                        {
                            word = lo1;
                        }

                        int piece = inv * ((word << 16 >>> 16) - -1107700919) % 65536;

                        if(piece < 0)
                        {
                            piece += 65536;
                        }

                        int mixed = word >>> 16 << 16 | piece;

                        if(j == 0)
                        {
                            hi1 = mixed;
                        }
                        else
                        {
                            lo1 = mixed;
                        }
                    }

                    // Rotates the pair right by 30. lo2 then has subtracted from it a value
                    // computed only from hi2.
                    int carry2 = hi1 << 2;
                    int hi2 = hi1 >>> 30 | lo1 << 2;
                    int lo2 = (lo1 >>> 30 | carry2)
                            - ((hi2 >>> 13 ^ hi2 << 10) + (hi2 >>> 11 ^ hi2 << 12) ^ (0xde3a52e8 ^ hi2) - 1186738876);
                    // Exchanges byte 2 of hi2 with byte 1 of lo2; part3 carries hi2's byte 2 into
                    // byte 1 of lo3.
                    int part3 = hi2 << 8 >>> 24 << 8;
                    int hi3 = hi2 >>> 24 << 24 | hi2 << 16 >>> 16 | lo2 << 16 >>> 24 << 16;
                    int lo3 = lo2 >>> 16 << 16 | lo2 << 24 >>> 24 | part3;

                    for(int j = 0; j < 2; j++)
                    {
                        // This multiplier is also larger than 256, so the first Euclid pass only
                        // exchanges the roles of the two numbers. It is odd, so its inverse modulo
                        // 256 exists.
                        int inv = 51893;

                        if(inv > 1)
                        {
                            int mod = 256;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        int word;

                        if(j == 0)
                        {
                            word = hi3;
                        }
                        else
                        {
                            word = lo3;
                        }

                        int piece = inv * ((word << 16 >>> 24) - 434921145) % 256;

                        if(piece < 0)
                        {
                            piece += 256;
                        }

                        int mixed = word >>> 16 << 16 | word << 24 >>> 24 | piece << 8;

                        if(j == 0)
                        {
                            hi3 = mixed;
                        }
                        else
                        {
                            lo3 = mixed;
                        }
                    }

                    // Rotates the pair right by 15.
                    int carry4 = hi3 << 17;
                    int hi4 = hi3 >>> 15 | lo3 << 17;
                    int lo4 = lo3 >>> 15 | carry4;
                    // Adds to the high word a value computed only from lo4.
                    int hi5 = hi4
                            + (lo4 >>> 20 ^ lo4 << 12 ^ (lo4 >>> 13 ^ lo4 << 19) ^ (0xb8c93166 ^ lo4 ^ 0xedb6a49d));
                    // Exchanges byte 3 between the two words; part6 holds hi5's top byte until it
                    // lands in lo6.
                    int part6 = hi5 << 0 >>> 24 << 24;
                    int hi6 = 0 | hi5 << 8 >>> 8 | lo4 << 0 >>> 24 << 24;
                    int lo6 = 0 | lo4 << 8 >>> 8 | part6;

                    // The 16-bit inversion modulo 65537 on the top half of hi6 and on bits 8 to 23
                    // of lo6.
                    for(int j = 0; j < 2; j++)
                    {
                        int inv;

                        if(j == 0)
                        {
                            inv = hi6 >>> 16;
                        }
                        else
                        {
                            inv = lo6 << 8 >>> 16;
                        }

                        if(inv > 1)
                        {
                            int mod = 65537;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        if(j == 0)
                        {
                            hi6 = hi6 << 16 >>> 16 | inv << 16;
                        }
                        else
                        {
                            lo6 = lo6 >>> 24 << 24 | lo6 << 24 >>> 24 | inv << 8;
                        }
                    }

                    // Rotates the pair right by 20.
                    int carry7 = hi6 << 12;
                    int hi7 = hi6 >>> 20 | lo6 << 12;
                    int lo7 = lo6 >>> 20 | carry7;
                    // Rotates each word on its own, the high word left by 5 and the low word left
                    // by 8.
                    int hi8 = hi7 << 5 | hi7 >>> 27;
                    int lo8 = lo7 << 8 | lo7 >>> 24;
                    // Rotates the pair left by 14.
                    int carry9 = hi8 >>> 18;
                    int hi9 = hi8 << 14 | lo8 >>> 18;
                    int lo9 = lo8 << 14 | carry9;
                    // Swaps bytes 1 and 2 of hi9 to give a. hi10 copies byte 1 into byte 2, and
                    // part10 puts the old byte 2 into byte 1.
                    int part10 = hi9 << 8 >>> 24 << 8;
                    int hi10 = hi9 >>> 24 << 24 | hi9 << 16 >>> 16 | hi9 << 16 >>> 24 << 16;
                    a = hi10 >>> 16 << 16 | hi10 << 24 >>> 24 | part10;
                    // Swaps bytes 0 and 2 of lo9 to give b. The inner expression copies byte 0
                    // into byte 2, >>> 8 << 8 clears byte 0, and the last term puts the old byte 2
                    // there.
                    b = (lo9 >>> 24 << 24 | lo9 << 16 >>> 16 | lo9 << 24 >>> 24 << 16) >>> 8 << 8 | 0
                            | lo9 << 8 >>> 24 << 0;
                }
                // no break: continues with case 3
                case 3:
                {
                    // These passes rewrite the low 16 bits of a and b directly, using the inverse
                    // of an odd constant modulo 65536.
                    for(int j = 0; j < 2; j++)
                    {
                        int inv = 65521;

                        if(inv > 1)
                        {
                            int mod = 65536;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        int word;

                        if(j == 0)
                        {
                            word = a;
                        }
                        else
                        {
                            word = b;
                        }

                        int piece = inv * ((word << 16 >>> 16) - 1052032925) % 65536;

                        if(piece < 0)
                        {
                            piece += 65536;
                        }

                        int mixed = word >>> 16 << 16 | piece;

                        if(j == 0)
                        {
                            a = mixed;
                        }
                        else
                        {
                            b = mixed;
                        }
                    }

                    // Rotates the pair left by 30. carry1 keeps a's upper 30 bits so that they can
                    // wrap into the low word.
                    int carry1 = a >>> 2;
                    int hi1 = a << 30 | b >>> 2;
                    int lo1 = b << 30 | carry1;
                    // Exchanges byte 3 between hi1 and lo1. lo2 then receives a wrapping addition
                    // of a value computed only from hi2.
                    int part2 = hi1 << 0 >>> 24 << 24;
                    int hi2 = 0 | hi1 << 8 >>> 8 | lo1 << 0 >>> 24 << 24;
                    int lo2 = (0 | lo1 << 8 >>> 8 | part2) + (hi2 >>> 7 ^ hi2 << 23 ^ (hi2 >>> 24 ^ hi2 << 6) ^ 0xa96e98e3);

                    for(int j = 0; j < 2; j++)
                    {
                        // The same multiplier as in case 2, but here it is inverted modulo 65536
                        // and applied to the low 16 bits.
                        int inv = 51893;

                        if(inv > 1)
                        {
                            int mod = 65536;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        int word;

                        if(j == 0)
                        {
                            word = hi2;
                        }
                        else
                        {
                            word = lo2;
                        }

                        int piece = inv * ((word << 16 >>> 16) - -497047269) % 65536;

                        if(piece < 0)
                        {
                            piece += 65536;
                        }

                        int mixed = word >>> 16 << 16 | piece;

                        if(j == 0)
                        {
                            hi2 = mixed;
                        }
                        else
                        {
                            lo2 = mixed;
                        }
                    }

                    int part3 = hi2 << 24 >>> 24 << 16;
                    int part4 = hi2 >>> 8 << 8 | 0 | hi2 << 8 >>> 24 << 0;
                    int hi3 = part4 >>> 24 << 24 | part4 << 16 >>> 16 | part3;
                    int part5 = lo2 << 24 >>> 24 << 16;
                    int part6 = lo2 >>> 8 << 8 | 0 | lo2 << 8 >>> 24 << 0;
                    int lo3 = part6 >>> 24 << 24 | part6 << 16 >>> 16 | part5;
                    // Rotates the pair right by 13.
                    int carry4 = hi3 << 19;
                    int hi4 = hi3 >>> 13 | lo3 << 19;
                    int lo4 = lo3 >>> 13 | carry4;
                    // Adds to the high word a value computed only from lo4.
                    int hi5 = hi4 + ((lo4 >>> 7 ^ lo4 << 23) + (lo4 >>> 24 ^ lo4 << 6) ^ 0x35df8e9b);

                    // The 16-bit inversion modulo 65537 on the top half of hi5 and on bits 8 to 23
                    // of lo4.
                    for(int j = 0; j < 2; j++)
                    {
                        int inv;

                        if(j == 0)
                        {
                            inv = hi5 >>> 16;
                        }
                        else
                        {
                            inv = lo4 << 8 >>> 16;
                        }

                        if(inv > 1)
                        {
                            int mod = 65537;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        if(j == 0)
                        {
                            hi5 = hi5 << 16 >>> 16 | inv << 16;
                        }
                        else
                        {
                            lo4 = lo4 >>> 24 << 24 | lo4 << 24 >>> 24 | inv << 8;
                        }
                    }

                    // The byte-1 inversion modulo 256, applied to hi5 and lo4 after their 16-bit
                    // fields have been inverted.
                    for(int j = 0; j < 2; j++)
                    {
                        int inv = 65521;

                        if(inv > 1)
                        {
                            int mod = 256;
                            int prev = mod;
                            int coef = 1;
                            int prevCoef = 0;
                            int rem;

                            for(; inv > 0; inv = rem)
                            {
                                int q = prev / inv;
                                rem = prev % inv;
                                int nextCoef = prevCoef - q * coef;
                                prevCoef = coef;
                                coef = nextCoef;
                                prev = inv;
                            }

                            if(prevCoef < 0)
                            {
                                prevCoef += mod;
                            }

                            inv = prevCoef;
                        }

                        int word;

                        if(j == 0)
                        {
                            word = hi5;
                        }
                        else
                        {
                            word = lo4;
                        }

                        int piece = inv * ((word << 16 >>> 24) - -490321115) % 256;

                        if(piece < 0)
                        {
                            piece += 256;
                        }

                        int mixed = word >>> 16 << 16 | word << 24 >>> 24 | piece << 8;

                        if(j == 0)
                        {
                            hi5 = mixed;
                        }
                        else
                        {
                            lo4 = mixed;
                        }
                    }

                    // Rotates the pair left by 24. carry6 keeps hi5's upper 24 bits so that they
                    // can wrap into the low word.
                    int carry6 = hi5 >>> 8;
                    int hi6 = hi5 << 24 | lo4 >>> 8;
                    int lo6 = lo4 << 24 | carry6;
                    // Exchanges byte 2 of hi6 with byte 1 of lo6; part7 carries hi6's byte 2 into
                    // byte 1 of lo7.
                    int part7 = hi6 << 8 >>> 24 << 8;
                    int hi7 = hi6 >>> 24 << 24 | hi6 << 16 >>> 16 | lo6 << 16 >>> 24 << 16;
                    int lo7 = lo6 >>> 16 << 16 | lo6 << 24 >>> 24 | part7;
                    // Swaps bytes 2 and 3 of hi7 to give a; part8 holds the old byte 3 and part9
                    // copies byte 2 up into byte 3.
                    int part8 = hi7 << 0 >>> 24 << 16;
                    int part9 = 0 | hi7 << 8 >>> 8 | hi7 << 8 >>> 24 << 24;
                    a = part9 >>> 24 << 24 | part9 << 16 >>> 16 | part8;
                    // Swaps bytes 2 and 3 of lo7 to give b. The inner expression copies byte 3
                    // into byte 2, << 8 >>> 8 clears byte 3, and the last term puts the old byte 2
                    // there.
                    b = 0 | (lo7 >>> 24 << 24 | lo7 << 16 >>> 16 | lo7 << 0 >>> 24 << 16) << 8 >>> 8
                            | lo7 << 8 >>> 24 << 24;
                    // This break ends both the i = 2 iteration, which fell through from case 2,
                    // and the i = 3 iteration.
                    break;
                }
                // Never reached, because the loop index only takes the values 0 to 3.
                default:
                    break;
            }
        }

        // Writes a back in the same little-endian order it was read in, least significant byte
        // first; the (byte) cast drops the higher bits.
        destination[0] = (byte)(a & 0xFF);
        destination[1] = (byte)(a >>> 8);
        destination[2] = (byte)(a >>> 16);
        destination[3] = (byte)(a >>> 24);

        // b fills destination bytes 4 to 7, matching source bytes 4 to 7 at the start.
        destination[4] = (byte)(b & 0xFF);
        destination[5] = (byte)(b >>> 8);
        destination[6] = (byte)(b >>> 16);
        destination[7] = (byte)(b >>> 24);
    }
}
