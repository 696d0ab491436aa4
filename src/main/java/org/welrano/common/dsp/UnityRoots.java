package org.welrano.common.dsp;

import java.util.concurrent.ConcurrentHashMap;

import org.welrano.common.math.Cmplx;

/**
 * Shared tables of roots of unity, root k = e^(+2πi k/order), the same sign as BooFFT's forward
 * kernel. The arrays are shared: callers must only read them.
 */
public class UnityRoots {
	private static final UnityRoots INSTANCE = new UnityRoots();

	private final ConcurrentHashMap<Long, Cmplx[]> tables = new ConcurrentHashMap<>();

	public static UnityRoots getInstance() {
		return INSTANCE;
	}

	public Cmplx[] getRoots(int count, int order) {
		return tables.computeIfAbsent(((long) count << 32) | order, key -> {
			Cmplx[] roots = Cmplx.newArray(count);
			for (int k = 0; k < count; k++) {
				double angle = 2 * Math.PI * k / order;
				roots[k].set((float) Math.cos(angle), (float) Math.sin(angle));
			}
			return roots;
		});
	}
}
