/*
 * Collects matrix entries by (row, column), summing repeated coordinates while keeping each
 * coordinate's first value, then replays them in column-major order to a callback or into an EJML
 * compressed-column matrix.
 */
package org.zalmeren.wwpg.bridge;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.Arrays;

import org.ejml.data.DMatrixSparseCSC;

public final class SparseAssembly
{
	private final Long2DoubleOpenHashMap values = new Long2DoubleOpenHashMap();
	private final Long2DoubleOpenHashMap first = new Long2DoubleOpenHashMap();

	public void add(int row, int column, double value)
	{
		if (row < 0 || column < 0) throw new IllegalArgumentException("Negative matrix coordinate");
		// Column in the high half so sorted keys follow column-major order
		long key = ((long) column << 32) | row;
		// Only the first add for a coordinate is stored here; later adds change only the sum.
		if (!values.containsKey(key)) first.put(key, value);
		values.addTo(key, value);
	}

	public void seed(DMatrixSparseCSC matrix)
	{
		for (int column = 0; column < matrix.numCols; column++)
			for (int index = matrix.col_idx[column]; index < matrix.col_idx[column + 1]; index++)
				add(matrix.nz_rows[index], column, matrix.nz_values[index]);
	}

	public void ordered(EntryConsumer consumer)
	{
		long[] keys = values.keySet().toLongArray();
		Arrays.sort(keys);
		// The low 32 bits give the row and the high bits the column; both are non-negative, so the
		// cast and unsigned shift recover them exactly.
		for (long key : keys) consumer.accept((int) key, (int) (key >>> 32), values.get(key), first.get(key));
	}

	public DMatrixSparseCSC matrix(int rows, int columns)
	{
		DMatrixSparseCSC result = new DMatrixSparseCSC(rows, columns, values.size());
		ordered((row, column, value, firstValue) ->
		{
			if (row >= rows || column >= columns) throw new IllegalArgumentException("Matrix coordinate outside dimensions");
			int index = result.nz_length++;
			result.nz_rows[index] = row;
			result.nz_values[index] = value;
			// Counts land one slot ahead, so after the prefix sum col_idx[c] is column c's start:
			// counts {0,2,1} become {0,2,3}.
			result.col_idx[column + 1]++;
		});
		// Turn per-column counts into column start offsets
		for (int column = 1; column <= columns; column++) result.col_idx[column] += result.col_idx[column - 1];
		result.indicesSorted = true;
		return result;
	}

	public interface EntryConsumer
	{
		void accept(int row, int column, double value, double firstValue);
	}
}
