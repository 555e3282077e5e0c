/*
 * Adapts the Random interface by passing each nextDouble call to one MCRNGUCongruential generator,
 * which is seeded once in the constructor.
 */
package com.qualara.ac.srf.sampling;

import com.qualara.math.random.Random;

public class CongruentialRandom implements Random {
    MCRNGUCongruential congruential = null;

    public CongruentialRandom(double dSeed) {
        congruential = new MCRNGUCongruential(dSeed);
    }

    @Override
    public double nextDouble() {
        return congruential.nextDouble();
    }
}
