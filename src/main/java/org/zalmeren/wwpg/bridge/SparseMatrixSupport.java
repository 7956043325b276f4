package org.zalmeren.wwpg.bridge;

import java.util.Arrays;
import java.util.function.IntPredicate;

import org.ejml.data.DMatrixSparseCSC;

public final class SparseMatrixSupport
{
	private SparseMatrixSupport() {}

	/**
	 * rows is scratch, then output. columns gets the same factor at each row index, so both need
	 * numRows entries. A squared norm of 16 gives 0.5.
	 */
	public static void scales(DMatrixSparseCSC matrix, IntPredicate coupling,
							  double[] columns, double[] rows)
	{
		Arrays.fill(rows, 0);
		for (int column = 0; column < matrix.numCols; column++)
			for (int index = matrix.col_idx[column]; index < matrix.col_idx[column + 1]; index++)
			{
				double value = Math.abs(matrix.nz_values[index]);
				rows[matrix.nz_rows[index]] += value * value;
			}
		// Coupling rows and empty rows stay unscaled; others use the capped inverse square root of the row norm
		for (int row = 0; row < matrix.numRows; row++)
			columns[row] = rows[row] = coupling.test(row) || rows[row] == 0 ? 1
					: Math.sqrt(Math.min(1 / Math.sqrt(rows[row]), 2_000));
	}
}
