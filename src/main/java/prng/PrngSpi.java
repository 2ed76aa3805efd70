/*
 * Implements a SecureRandom provider on top of SHA-1. Each seed is hashed together with the
 * current state to form the new state. Each output block is SHA-1 of that state plus a running
 * counter, so the same seeds followed by the same requests always give the same bytes. The state
 * is not changed by output, only by seeding.
 */
package prng;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * SHA-1 based generator whose output is fully determined by the seeds given before the first
 * output: the same seed gives the same bytes on every run. Seeds given later are mixed into the
 * state.
 */
public class PrngSpi extends SecureRandomSpi {
	private static final long serialVersionUID = 1L;

	/**
	 * Empty until the first seed, so unseeded output depends only on the counter.
	 */
	private byte[] state = new byte[0];
	/**
	 * Never reset by seeding, so reseeding mid-stream does not restart the block numbering.
	 */
	private long counter = 0;

	public PrngSpi() {
		super();
	}

	private static MessageDigest sha1() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected synchronized void engineSetSeed(byte[] seed) {
		MessageDigest digest = sha1();
		// Hashing the old state with the new seed makes later seeds add to the earlier ones
		// instead of replacing them.
		digest.update(state);
		digest.update(seed);
		state = digest.digest();
	}

	@Override
	protected synchronized void engineNextBytes(byte[] bytes) {
		int done = 0;
		while (done < bytes.length) {
			MessageDigest digest = sha1();
			digest.update(state);
			for (int i = 0; i < 8; i++) {
				// Feeds the counter as 8 bytes, lowest byte first.
				digest.update((byte) (counter >>> (8 * i)));
			}
			counter++;
			byte[] block = digest.digest();
			// Example: 45 bytes are filled from three 20-byte blocks (20, 20, 5); the counter
			// advances by 3, and the last 15 bytes of the third block are discarded.
			int n = Math.min(block.length, bytes.length - done);
			System.arraycopy(block, 0, bytes, done, n);
			done += n;
		}
	}

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		// Seed bytes come from a fresh platform SecureRandom, not from this generator's state.
		return new SecureRandom().generateSeed(numBytes);
	}
}
