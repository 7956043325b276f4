/*
 * Mod-bus event whose register method forwards each adapter registration, unchanged, to a
 * Registration supplied when the event is built. The event keeps no adapters itself, so duplicates
 * and conflicts are whatever that Registration makes of them.
 */
package org.zalmeren.wwpg.api.cee;

import com.george_vi.electroenergetics.simulation.electrical_properties.ElectricalProperties;

import java.util.Objects;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Mod-bus event for registering adapters for CEE
 * {@code ElectricalProperties} classes.
 */
public final class RegisterCeePropertyAdaptersEvent extends Event implements IModBusEvent {
    /**
     * Receiver of every register call; never null once the event is built.
     */
    private final Registration registration;

    public RegisterCeePropertyAdaptersEvent(Registration registration) {
        this.registration = Objects.requireNonNull(registration, "registration");
    }

    /** Registers one adapter for one {@code ElectricalProperties} class. */
    public <T extends ElectricalProperties> void register(
            String providerId,
            Class<T> propertiesClass,
            CeePropertyAdapter<T> adapter) {
        // No checks on the arguments happen here; all validation is left to the Registration.
        registration.register(providerId, propertiesClass, adapter);
    }

    /**
     * Supplied by the code that posts the event and decides how adapters are stored.
     */
    public interface Registration {
        <T extends ElectricalProperties> void register(
                String providerId,
                Class<T> propertiesClass,
                CeePropertyAdapter<T> adapter);
    }
}
