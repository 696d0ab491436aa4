package org.welrano.common.math;

/**
 * Shell sort of an index array by the values it points to, largest value first.
 */
public final class ShellSort {
	private ShellSort() {
	}

	/**
	 * Reorders indexes[0..count) so that values[indexes[k]] is descending. values is not changed.
	 */
	public static void sort(int[] indexes, float[] values, int count) {
		int gap = 1;
		while (gap < count / 3) {
			gap = 3 * gap + 1;
		}
		for (; gap > 0; gap /= 3) {
			for (int i = gap; i < count; i++) {
				int index = indexes[i];
				float value = values[index];
				int j = i;
				while (j >= gap && values[indexes[j - gap]] < value) {
					indexes[j] = indexes[j - gap];
					j -= gap;
				}
				indexes[j] = index;
			}
		}
	}
}
