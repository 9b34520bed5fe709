/*
 * Turns an 8-byte block into another 8-byte block with a fixed sequence of steps, and only in the
 * decrypt direction. decryptBlock reads the bytes as two little-endian ints and mixes them in four
 * switch rounds. The steps are 64-bit and 32-bit rotations, byte swaps, add/xor mixes and
 * substitutions that use modular inverses. It then writes both ints back little-endian. The class
 * has no fields and setCertificate ignores its arguments, so the output depends only on the input
 * block; encryptBlock always throws.
 */
package qhs.codec;

import app.core.CertificateInfo;
import app.core.KeyExchange;

/**
 * Has no fields, so no call changes what a later call returns, and methods may be called in any
 * order.
 */
public class BlockCipher implements KeyExchange {

	/**
	 * Accepts and discards both arguments; nothing in decryptBlock reads certificate data.
	 */
	@Override
	public void setCertificate(int idx, CertificateInfo certInfo) {
	}

	@Override
	public String getAlgorithm() {
		return "";
	}

	@Override
	public int getKeySize() {
		// Fixed constant; decryptBlock does not consult it and always handles exactly eight bytes.
		return 8;
	}

	@Override
	public void encryptBlock(byte[] block, byte[] output) {
		// Only the decrypt direction exists here; every call ends in
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("");
	}

	/**
	 * Needs block and output to have at least eight bytes, or array indexing throws. All eight
	 * input bytes are read into locals before any output byte is written, so block and output may
	 * be the same array.
	 */
	@Override
	public void decryptBlock(byte[] block, byte[] output) {
		// Little-endian load: byte 0 is the least significant. Bytes 0 to 2 are masked with 0xff
		// to drop sign extension, but byte 3 needs no mask because shifting it left by 24 pushes
		// the extended sign bits out of the int.
		int state0 = block[0] & 0xff;
		state0 |= (block[1] & 0xff) << 8;
		state0 |= (block[2] & 0xff) << 16;
		state0 |= block[3] << 24;

		int state1 = block[4] & 0xff;
		state1 |= (block[5] & 0xff) << 8;
		state1 |= (block[6] & 0xff) << 16;
		state1 |= block[7] << 24;

		int a, b;
		int carry, part;
		// Cases 0 and 2 have no break, so control runs on into the next case's block. Across the
		// four iterations the blocks execute in the order 0, 1, 1, 2, 3, 3. Case 1 and case 3 each
		// run twice, and changing a break changes the whole transform.
		for (int round = 0; round < 4; round++) {

			switch (round) {
			/***********************************************************
			 * 1st ROUND
			 **********************************************************/
			case 0: {
				// 64-bit left rotation by 7 of the pair with state0 as the high word: bits leaving
				// the top of one word enter the bottom of the other.
				carry = state0 >>> 25;
				a = state0 << 7 | state1 >>> 25;
				b = state1 << 7 | carry;

				// The idiom x << k >>> 24 << j isolates one byte of x and moves it to bit j. Here
				// it swaps bytes 1 and 2 of a and cycles bytes 1, 2 and 3 of b.
				part = a << 16 >>> 24 << 16;
				a = a >>> 16 << 16 | a << 24 >>> 24 | a << 8 >>> 24 << 8;
				a = a >>> 24 << 24 | a << 16 >>> 16 | part;
				part = b << 0 >>> 24 << 8;
				b = 0 | b << 8 >>> 8 | b << 16 >>> 24 << 24;
				b = b >>> 16 << 16 | b << 24 >>> 24 | part;

				// Low 16 bits: subtract constant, multiply by modular inverse mod 2^16
				for (int i = 0; i < 2; i++) {
					// Extended Euclid on fixed inputs, so the inverse is the same on both passes
					// of the loop. For 3 mod 16 it gives a3 = -5, which becomes 11, and 3 * 11 =
					// 33 is 1 mod 16. 54907 is odd, so an inverse mod 65536 exists.
					int multiplier = 54907;
					if (multiplier > 1) {
						int m0 = 65536;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; multiplier > 0; multiplier = r) {
							int q = m0 / multiplier;
							r = m0 % multiplier;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = multiplier;
						}
						if (a3 < 0) {
							a3 += 65536;
						}
						multiplier = a3;
					}
					int box;
					if (i == 0)
						box = a;
					else
						box = b;
					// The product may overflow int, but 65536 divides 2^32, so the wrapped value
					// keeps the right low 16 bits. Java's % can return a negative result, which
					// the next line lifts into 0..65535; the upper 16 bits of box are kept as they
					// were.
					int temp = multiplier * ((box << 16 >>> 16) - 1574518127) % 65536;
					if (temp < 0)
						temp += 65536;
					box = box >>> 16 << 16 | temp;
					if (i == 0)
						a = box;
					else
						b = box;
				}

				// 64-bit right rotation by 27 of the pair, with a as the high word (equal to a
				// left rotation by 37).
				carry = a << 5;
				a = a >>> 27 | b << 5;
				b = b >>> 27 | carry;

				// Replace a 16-bit field by its inverse mod 65537
				for (int i = 0; i < 2; i++) {
					int box;
					if (i == 0)
						box = a >>> 16;
					else
						box = b << 8 >>> 16;
					// Values 0 and 1 skip the inversion and stay as they are, since 0 has no
					// inverse and 1 is its own. For 2 the loop gives 32769, because 2 * 32769 =
					// 65538, which is 1 mod 65537. An input in 2..65535 never maps to 0, 1 or
					// 65536, so the result always fits back into 16 bits.
					if (box > 1) {
						int m0 = 65537;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; box > 0; box = r) {
							int q = m0 / box;
							r = m0 % box;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = box;
						}
						if (a3 < 0) {
							a3 += 65537;
						}
						box = a3;
					}
					// a's field is its upper 16 bits, while b's field is bits 8 to 23, so b keeps
					// its top and bottom bytes around the new value.
					if (i == 0)
						a = a << 16 >>> 16 | box << 16;
					else
						b = b >>> 24 << 24 | b << 24 >>> 24 | box << 8;
				}

				// Swaps the lowest byte of a with the lowest byte of b. Then b gains a term
				// computed only from a, so a later step can subtract the same term using a.
				part = a << 24 >>> 24 << 0;
				a = a >>> 8 << 8 | 0 | b << 24 >>> 24 << 0;
				b = (b >>> 8 << 8 | 0 | part) + (a >>> 13 ^ a << 12 ^ 0xae6a3424);
				// Per-word 32-bit rotations, unlike the 64-bit rotations that move bits between a
				// and b.
				a = a << 6 | a >>> 26;
				b = b << 15 | b >>> 17;
				// Exchanges the lowest and highest byte within each word, leaving the middle two
				// bytes in place.
				a = 0 | (a >>> 8 << 8 | 0 | a << 0 >>> 24 << 0) << 8 >>> 8 | a << 24 >>> 24 << 24;
				b = 0 | (b >>> 8 << 8 | 0 | b << 0 >>> 24 << 0) << 8 >>> 8 | b << 24 >>> 24 << 24;
				// Swaps byte 1 of a with byte 0 of b.
				part = a << 16 >>> 24 << 0;
				a = a >>> 16 << 16 | a << 24 >>> 24 | b << 24 >>> 24 << 8;
				b = b >>> 8 << 8 | 0 | part;

				// 64-bit left rotation by 11, followed by adding to a a value derived only from b,
				// with b left untouched.
				carry = a >>> 21;
				a = a << 11 | b >>> 21;
				b = b << 11 | carry;
				a = a + ((b >>> 26) + (b << 25) ^ 0x595e8e7b);

				for (int i = 0; i < 2; i++) {
					int box;
					if (i == 0)
						box = a >>> 16;
					else
						box = b << 8 >>> 16;
					if (box > 1) {
						int m0 = 65537;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; box > 0; box = r) {
							int q = m0 / box;
							r = m0 % box;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = box;
						}
						if (a3 < 0) {
							a3 += 65537;
						}
						box = a3;
					}
					if (i == 0)
						a = a << 16 >>> 16 | box << 16;
					else
						b = b >>> 24 << 24 | b << 24 >>> 24 | box << 8;
				}

				carry = a >>> 28;
				a = a << 4 | b >>> 28;
				b = b << 4 | carry;
				part = a << 0 >>> 24 << 0;
				a = 0 | a << 8 >>> 8 | b << 24 >>> 24 << 24;
				b = b >>> 8 << 8 | 0 | part;
				part = a << 24 >>> 24 << 16;
				a = a >>> 8 << 8 | 0 | a << 8 >>> 24 << 0;
				a = a >>> 24 << 24 | a << 16 >>> 16 | part;
				part = b << 0 >>> 24 << 16;
				b = 0 | b << 8 >>> 8 | b << 8 >>> 24 << 24;
				b = b >>> 24 << 24 | b << 16 >>> 16 | part;
				// Right rotations by different amounts per word: 6 for a and 13 for b.
				a = a >>> 6 | a << 26;
				b = b >>> 13 | b << 19;

				// Byte at bits 8..15: subtract constant, multiply by modular inverse mod 256
				for (int i = 0; i < 2; i++) {
					// Since m0 = 256 is smaller than 65521, the first loop pass has q = 0 and only
					// swaps the pair. The loop then works on 65521 mod 256 = 241, which is odd and
					// so has an inverse mod 256.
					int multiplier = 65521;
					if (multiplier > 1) {
						int m0 = 256;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; multiplier > 0; multiplier = r) {
							int q = m0 / multiplier;
							r = m0 % multiplier;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = multiplier;
						}
						if (a3 < 0) {
							a3 += 256;
						}
						multiplier = a3;
					}
					int box;
					if (i == 0)
						box = a;
					else
						box = b;
					// Only bits 8 to 15 change; the other three bytes of box are copied back
					// unchanged.
					int temp = multiplier * ((box << 16 >>> 24) - 1321467490) % 256;
					if (temp < 0)
						temp += 256;
					box = box >>> 16 << 16 | box << 24 >>> 24 | temp << 8;
					if (i == 0)
						a = box;
					else
						b = box;
				}

				carry = a << 28;
				// 64-bit right rotation by 4 that leaves the round result in state0 and state1;
				// with no break, case 1 then runs on these values.
				state0 = a >>> 4 | b << 28;
				state1 = b >>> 4 | carry;
			}
				/***********************************************************
				 * 2nd ROUND
				 **********************************************************/
			case 1: {
				// Reached both by falling through from case 0 and directly in the second
				// iteration, so it always starts from state0 and state1 rather than a and b. Each
				// word gets its own 32-bit rotation (state0 by 14 left, state1 by 2 right).
				a = state0 >>> 18 | state0 << 14;
				b = state1 << 30 | state1 >>> 2;

				for (int i = 0; i < 2; i++) {
					int multiplier = 65521;
					if (multiplier > 1) {
						int m0 = 256;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; multiplier > 0; multiplier = r) {
							int q = m0 / multiplier;
							r = m0 % multiplier;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = multiplier;
						}
						if (a3 < 0) {
							a3 += 256;
						}
						multiplier = a3;
					}
					int box;
					if (i == 0)
						box = a;
					else
						box = b;
					int temp = multiplier * ((box << 16 >>> 24) - 1156181742) % 256;
					if (temp < 0)
						temp += 256;
					box = box >>> 16 << 16 | box << 24 >>> 24 | temp << 8;
					if (i == 0)
						a = box;
					else
						b = box;
				}

				carry = a << 31;
				a = a >>> 1 | b << 31;
				b = b >>> 1 | carry;
				carry = a >>> 3;
				a = a << 29 | b >>> 3;
				b = b << 29 | carry;
				part = a << 0 >>> 24 << 16;
				a = 0 | a << 8 >>> 8 | b << 8 >>> 24 << 24;
				b = b >>> 24 << 24 | b << 16 >>> 16 | part;
				a = 0 | (a >>> 16 << 16 | a << 24 >>> 24 | a << 0 >>> 24 << 8) << 8 >>> 8
						| a << 16 >>> 24 << 24;
				b = 0 | (b >>> 16 << 16 | b << 24 >>> 24 | b << 0 >>> 24 << 8) << 8 >>> 8
						| b << 16 >>> 24 << 24;

				for (int i = 0; i < 2; i++) {
					int box;
					if (i == 0)
						box = a >>> 16;
					else
						box = b << 8 >>> 16;
					if (box > 1) {
						int m0 = 65537;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; box > 0; box = r) {
							int q = m0 / box;
							r = m0 % box;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = box;
						}
						if (a3 < 0) {
							a3 += 65537;
						}
						box = a3;
					}
					if (i == 0)
						a = a << 16 >>> 16 | box << 16;
					else
						b = b >>> 24 << 24 | b << 24 >>> 24 | box << 8;
				}

				// Subtracts from b a value computed only from a.
				b = b - ((a << 7 ^ a >>> 8) + a ^ 0xc7998a97);

				for (int i = 0; i < 2; i++) {
					int multiplier = 60107;
					if (multiplier > 1) {
						int m0 = 65536;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; multiplier > 0; multiplier = r) {
							int q = m0 / multiplier;
							r = m0 % multiplier;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = multiplier;
						}
						if (a3 < 0) {
							a3 += 65536;
						}
						multiplier = a3;
					}
					int box;
					if (i == 0)
						box = a;
					else
						box = b;
					int temp = multiplier * ((box << 16 >>> 16) - -560457321) % 65536;
					if (temp < 0)
						temp += 65536;
					box = box >>> 16 << 16 | temp;
					if (i == 0)
						a = box;
					else
						b = box;
				}

				part = a << 24 >>> 24 << 8;
				a = a >>> 8 << 8 | 0 | b << 16 >>> 24 << 0;
				b = b >>> 16 << 16 | b << 24 >>> 24 | part;

				for (int i = 0; i < 2; i++) {
					int box;
					if (i == 0)
						box = a >>> 16;
					else
						box = b << 8 >>> 16;
					if (box > 1) {
						int m0 = 65537;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; box > 0; box = r) {
							int q = m0 / box;
							r = m0 % box;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = box;
						}
						if (a3 < 0) {
							a3 += 65537;
						}
						box = a3;
					}
					if (i == 0)
						a = a << 16 >>> 16 | box << 16;
					else
						b = b >>> 24 << 24 | b << 24 >>> 24 | box << 8;
				}

				a = a + ((b << 16 ^ b >>> 17) + b ^ 0xace3db9c);
				part = a << 24 >>> 24 << 8;
				a = a >>> 8 << 8 | 0 | b << 16 >>> 24 << 0;
				b = b >>> 16 << 16 | b << 24 >>> 24 | part;
				carry = a << 24;
				// state0 and state1 are set here, before the byte step below; that step then edits
				// the state words directly instead of a and b.
				state0 = a >>> 8 | b << 24;
				state1 = b >>> 8 | carry;

				for (int i = 0; i < 2; i++) {
					int multiplier = 65521;
					if (multiplier > 1) {
						int m0 = 256;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; multiplier > 0; multiplier = r) {
							int q = m0 / multiplier;
							r = m0 % multiplier;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = multiplier;
						}
						if (a3 < 0) {
							a3 += 256;
						}
						multiplier = a3;
					}
					int box;
					if (i == 0)
						box = state0;
					else
						box = state1;
					int temp = multiplier * ((box << 16 >>> 24) - 1189222391) % 256;
					if (temp < 0)
						temp += 256;
					box = box >>> 16 << 16 | box << 24 >>> 24 | temp << 8;
					if (i == 0)
						state0 = box;
					else
						state1 = box;
				}
				// Ends case 1 so it does not run on into case 2.
				break;
			}

				/***********************************************************
				 * 3rd ROUND
				 **********************************************************/
			case 2: {
				// Entered in the third iteration only and runs on into case 3 at its end.
				a = state0 >>> 25 | state0 << 7;
				b = state1 >>> 30 | state1 << 2;

				for (int i = 0; i < 2; i++) {
					int multiplier = 54907;
					if (multiplier > 1) {
						int m0 = 65536;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; multiplier > 0; multiplier = r) {
							int q = m0 / multiplier;
							r = m0 % multiplier;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = multiplier;
						}
						if (a3 < 0) {
							a3 += 65536;
						}
						multiplier = a3;
					}
					int box;
					if (i == 0)
						box = a;
					else
						box = b;
					int temp = multiplier * ((box << 16 >>> 16) - -1107700919) % 65536;
					if (temp < 0)
						temp += 65536;
					box = box >>> 16 << 16 | temp;
					if (i == 0)
						a = box;
					else
						b = box;
				}

				carry = a << 2;
				a = a >>> 30 | b << 2;
				// b is reduced by a term built from the already-updated a; the term mixes shifted
				// copies of a with a constant and a itself.
				b = (b >>> 30 | carry)
						- ((a >>> 13 ^ a << 10) + (a >>> 11 ^ a << 12) ^ (0xde3a52e8 ^ a) - 1186738876);
				part = a << 8 >>> 24 << 8;
				a = a >>> 24 << 24 | a << 16 >>> 16 | b << 16 >>> 24 << 16;
				b = b >>> 16 << 16 | b << 24 >>> 24 | part;

				for (int i = 0; i < 2; i++) {
					int multiplier = 51893;
					if (multiplier > 1) {
						int m0 = 256;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; multiplier > 0; multiplier = r) {
							int q = m0 / multiplier;
							r = m0 % multiplier;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = multiplier;
						}
						if (a3 < 0) {
							a3 += 256;
						}
						multiplier = a3;
					}
					int box;
					if (i == 0)
						box = a;
					else
						box = b;
					int temp = multiplier * ((box << 16 >>> 24) - 434921145) % 256;
					if (temp < 0)
						temp += 256;
					box = box >>> 16 << 16 | box << 24 >>> 24 | temp << 8;
					if (i == 0)
						a = box;
					else
						b = box;
				}

				carry = a << 17;
				a = a >>> 15 | b << 17;
				b = b >>> 15 | carry;
				// a gains a value derived only from b through shifted xors and constants.
				a = a + (b >>> 20 ^ b << 12 ^ (b >>> 13 ^ b << 19) ^ (0xb8c93166 ^ b ^ 0xedb6a49d));
				part = a << 0 >>> 24 << 24;
				a = 0 | a << 8 >>> 8 | b << 0 >>> 24 << 24;
				b = 0 | b << 8 >>> 8 | part;

				for (int i = 0; i < 2; i++) {
					int box;
					if (i == 0)
						box = a >>> 16;
					else
						box = b << 8 >>> 16;
					if (box > 1) {
						int m0 = 65537;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; box > 0; box = r) {
							int q = m0 / box;
							r = m0 % box;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = box;
						}
						if (a3 < 0) {
							a3 += 65537;
						}
						box = a3;
					}
					if (i == 0)
						a = a << 16 >>> 16 | box << 16;
					else
						b = b >>> 24 << 24 | b << 24 >>> 24 | box << 8;
				}

				carry = a << 12;
				a = a >>> 20 | b << 12;
				b = b >>> 20 | carry;
				a = a << 5 | a >>> 27;
				b = b << 8 | b >>> 24;
				carry = a >>> 18;
				a = a << 14 | b >>> 18;
				b = b << 14 | carry;
				part = a << 8 >>> 24 << 8;
				a = a >>> 24 << 24 | a << 16 >>> 16 | a << 16 >>> 24 << 16;
				// The result of case 2 goes straight into the state words, which case 3 reads next
				// since there is no break.
				state0 = a >>> 16 << 16 | a << 24 >>> 24 | part;
				state1 = (b >>> 24 << 24 | b << 16 >>> 16 | b << 24 >>> 24 << 16) >>> 8 << 8 | 0
						| b << 8 >>> 24 << 0;
			}
				/***********************************************************
				 * 4th ROUND
				 **********************************************************/
			case 3: {
				// 65521 is odd and smaller than 65536, so the loop yields its inverse mod 65536
				// directly, without the swapping pass.
				for (int i = 0; i < 2; i++) {
					int multiplier = 65521;
					if (multiplier > 1) {
						int m0 = 65536;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; multiplier > 0; multiplier = r) {
							int q = m0 / multiplier;
							r = m0 % multiplier;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = multiplier;
						}
						if (a3 < 0) {
							a3 += 65536;
						}
						multiplier = a3;
					}
					int box;
					if (i == 0)
						box = state0;
					else
						box = state1;
					int temp = multiplier * ((box << 16 >>> 16) - 1052032925) % 65536;
					if (temp < 0)
						temp += 65536;
					box = box >>> 16 << 16 | temp;
					if (i == 0)
						state0 = box;
					else
						state1 = box;
				}

				carry = state0 >>> 2;
				a = state0 << 30 | state1 >>> 2;
				b = state1 << 30 | carry;
				part = a << 0 >>> 24 << 24;
				a = 0 | a << 8 >>> 8 | b << 0 >>> 24 << 24;
				// b gains a value computed only from the current a.
				b = (0 | b << 8 >>> 8 | part) + (a >>> 7 ^ a << 23 ^ (a >>> 24 ^ a << 6) ^ 0xa96e98e3);

				for (int i = 0; i < 2; i++) {
					int multiplier = 51893;
					if (multiplier > 1) {
						int m0 = 65536;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; multiplier > 0; multiplier = r) {
							int q = m0 / multiplier;
							r = m0 % multiplier;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = multiplier;
						}
						if (a3 < 0) {
							a3 += 65536;
						}
						multiplier = a3;
					}
					int box;
					if (i == 0)
						box = a;
					else
						box = b;
					int temp = multiplier * ((box << 16 >>> 16) - -497047269) % 65536;
					if (temp < 0)
						temp += 65536;
					box = box >>> 16 << 16 | temp;
					if (i == 0)
						a = box;
					else
						b = box;
				}

				part = a << 24 >>> 24 << 16;
				a = a >>> 8 << 8 | 0 | a << 8 >>> 24 << 0;
				a = a >>> 24 << 24 | a << 16 >>> 16 | part;
				part = b << 24 >>> 24 << 16;
				b = b >>> 8 << 8 | 0 | b << 8 >>> 24 << 0;
				b = b >>> 24 << 24 | b << 16 >>> 16 | part;
				carry = a << 19;
				a = a >>> 13 | b << 19;
				b = b >>> 13 | carry;
				// a gains a value computed only from b, after a 64-bit right rotation by 13.
				a = a + ((b >>> 7 ^ b << 23) + (b >>> 24 ^ b << 6) ^ 0x35df8e9b);

				for (int i = 0; i < 2; i++) {
					int box;
					if (i == 0)
						box = a >>> 16;
					else
						box = b << 8 >>> 16;
					if (box > 1) {
						int m0 = 65537;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; box > 0; box = r) {
							int q = m0 / box;
							r = m0 % box;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = box;
						}
						if (a3 < 0) {
							a3 += 65537;
						}
						box = a3;
					}
					if (i == 0)
						a = a << 16 >>> 16 | box << 16;
					else
						b = b >>> 24 << 24 | b << 24 >>> 24 | box << 8;
				}

				for (int i = 0; i < 2; i++) {
					int multiplier = 65521;
					if (multiplier > 1) {
						int m0 = 256;
						int a2 = 1;
						int a3 = 0;
						int r;
						for (; multiplier > 0; multiplier = r) {
							int q = m0 / multiplier;
							r = m0 % multiplier;
							int a1 = a3 - q * a2;
							a3 = a2;
							a2 = a1;
							m0 = multiplier;
						}
						if (a3 < 0) {
							a3 += 256;
						}
						multiplier = a3;
					}
					int box;
					if (i == 0)
						box = a;
					else
						box = b;
					// Like the other mod-256 steps, this rewrites only bits 8 to 15 of each word.
					int temp = multiplier * ((box << 16 >>> 24) - -490321115) % 256;
					if (temp < 0)
						temp += 256;
					box = box >>> 16 << 16 | box << 24 >>> 24 | temp << 8;
					if (i == 0)
						a = box;
					else
						b = box;
				}

				carry = a >>> 8;
				a = a << 24 | b >>> 8;
				b = b << 24 | carry;
				part = a << 8 >>> 24 << 8;
				a = a >>> 24 << 24 | a << 16 >>> 16 | b << 16 >>> 24 << 16;
				b = b >>> 16 << 16 | b << 24 >>> 24 | part;
				part = a << 0 >>> 24 << 16;
				a = 0 | a << 8 >>> 8 | a << 8 >>> 24 << 24;
				// Final byte rearrangement of case 3. It writes straight to state0 and state1,
				// which the next iteration or the output stage reads.
				state0 = a >>> 24 << 24 | a << 16 >>> 16 | part;
				state1 = 0 | (b >>> 24 << 24 | b << 16 >>> 16 | b << 0 >>> 24 << 16) << 8 >>> 8
						| b << 8 >>> 24 << 24;
				break;
			}
			// round only takes the values 0 to 3, so this branch is never chosen.
			default: break;
			}

		}
		// Store both words little-endian
		output[0] = (byte) (state0 & 0xff);
		// Mirrors the load: least significant byte first, eight bytes in total.
		output[0 + 1] = (byte) ((state0 >>> 8) & 0xff);
		output[0 + 2] = (byte) ((state0 >>> 16) & 0xff);
		output[0 + 3] = (byte) ((state0 >>> 24) & 0xff);

		output[0 + 4] = (byte) (state1 & 0xff);
		output[0 + 5] = (byte) ((state1 >>> 8) & 0xff);
		output[0 + 6] = (byte) ((state1 >>> 16) & 0xff);
		output[0 + 7] = (byte) ((state1 >>> 24) & 0xff);
	}

}
