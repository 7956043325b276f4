/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.content.rotor;

/**
 * The electrical rotor of a generator. It turns at actualOmega (rad/s); angleError keeps how far it has fallen
 * behind the speed the machine drives it at (targetOmega); the windings' torque adds up until the machine takes it.
 */
public class VirtualRotor {
    public double angle;
    public double actualOmega;
    public double targetOmega;
    private double torqueAccumulated;
    private double angleError;

    public void advance(double seconds) {
        angle = (angle + actualOmega * seconds) % (2 * Math.PI);
        angleError += (targetOmega - actualOmega) * seconds;
    }

    public void addTorque(double torque) { torqueAccumulated += torque; }

    /** The torque since the last call; the rotor then turns at the driven speed again. */
    public double takeTorque() {
        double torque = torqueAccumulated;
        torqueAccumulated = 0;
        actualOmega = targetOmega;
        angleError = 0;
        return torque;
    }
}
