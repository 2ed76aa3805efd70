/*
 * Wraps a caller-supplied SecureRandomSpi and Provider in a SecureRandom, so that anything taking
 * a SecureRandom draws its bytes from that given generator.
 */
package securerandom;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * A SecureRandom over a given generator, so that a seeded generator can be handed to a
 * KeyGenerator.
 */
public class SeededSecureRandom extends SecureRandom {
	private static final long serialVersionUID = 1L;

	public SeededSecureRandom(SecureRandomSpi spi, Provider provider) {
		super(spi, provider);
	}
}
