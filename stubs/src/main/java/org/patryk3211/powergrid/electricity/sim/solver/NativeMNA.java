/* Stand-in for Powergrid, which cannot be had here: only what WWPG calls, written from its callers. */
package org.patryk3211.powergrid.electricity.sim.solver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.patryk3211.powergrid.PowerGrid;
import org.patryk3211.powergrid.config.CSolver;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;

/**
 * The solver in native code. Matrix, right-hand side and solution live in direct buffers shared with the
 * library; matrix writes are queued as commands and handed over in batches. No library loads here.
 */
public class NativeMNA implements IMNA {
    /** Queued matrix writes: row, column (ints) and value (double). */
    private static final int COMMAND_BYTES = 16, COMMAND_CAPACITY = 4096;
    private static boolean supported;

    static {
        tryLoad();
    }

    public final ElectricalNetwork network;
    protected boolean converged;
    int warmUpTicks;
    private ByteBuffer matrixBuffer;
    private ByteBuffer rhsBuffer;
    private ByteBuffer stateBuffer;
    private final ByteBuffer commands = ByteBuffer.allocateDirect(COMMAND_BYTES * COMMAND_CAPACITY).order(ByteOrder.nativeOrder());
    private int pending;
    private int size;
    private long handle;

    public NativeMNA(ElectricalNetwork network) {
        this.network = network;
    }

    /** Loads the native library; none is available on this platform. */
    static void tryLoad() {
        supported = false;
        PowerGrid.LOGGER.info("Native solver library is not available; the Java solver is used");
    }

    public static boolean isSupported() {
        return supported;
    }

    /** 0 when the loaded library runs on this CPU. */
    private static native int verifySupport();

    private static native long create(ByteBuffer matrix, ByteBuffer rhs, ByteBuffer state, ByteBuffer commands, int size);

    private static native void processJacobianBuffer(long handle, int commands);

    private static native boolean solve(long handle);

    @Override public void allocate(int size) {
        this.size = size;
        long bytes = (long) size * size * Double.BYTES;
        // A direct buffer holds at most Integer.MAX_VALUE bytes.
        if (bytes > Integer.MAX_VALUE)
            throw new OutOfMemoryError("Native matrix of " + bytes + " bytes exceeds a direct buffer");
        matrixBuffer = ByteBuffer.allocateDirect((int) bytes).order(ByteOrder.nativeOrder());
        rhsBuffer = ByteBuffer.allocateDirect(size * Double.BYTES).order(ByteOrder.nativeOrder());
        stateBuffer = ByteBuffer.allocateDirect(size * Double.BYTES).order(ByteOrder.nativeOrder());
        pending = 0;
        handle = create(matrixBuffer, rhsBuffer, stateBuffer, commands, size);
        warmUpTicks = 1;
    }

    @Override public void jacobianAdd(int row, int column, double value) {
        if (pending == COMMAND_CAPACITY) {
            processJacobianBuffer(handle, pending);
            pending = 0;
        }
        commands.putInt(pending * COMMAND_BYTES, row).putInt(pending * COMMAND_BYTES + 4, column)
            .putDouble(pending * COMMAND_BYTES + 8, value);
        pending++;
    }

    @Override public void finishJacobianWrite() {
        processJacobianBuffer(handle, pending);
        pending = 0;
    }

    @Override public void zeroRHS() {
        for (int row = 0; row < size; row++)
            rhsBuffer.putDouble(row * Double.BYTES, 0);
    }

    @Override public void rhsAdd(int row, double value) {
        rhsBuffer.putDouble(row * Double.BYTES, rhsBuffer.getDouble(row * Double.BYTES) + value);
    }

    @Override public void singleTick() {
        network.computeRHS();
        boolean solved = solve(handle);
        if (solved && warmUpTicks > 0)
            warmUpTicks--;
        converged = solved && warmUpTicks == 0;
    }

    @Override public IMatrixAccess stateVector() {
        ByteBuffer state = stateBuffer;
        return (row, column) -> state.getDouble(row * Double.BYTES);
    }

    @Override public boolean isConverged() {
        return converged;
    }

    @Override public CSolver.SolverBackend type() {
        return CSolver.SolverBackend.NATIVE;
    }
}
