/*
 * Runs one scenario on a started server: two catenary spans fed from a creative battery, and a
 * train with two pantographs drawing current from them. It then checks four things in order. A
 * pantograph crossing spans keeps its contact node and leaves the network's wire objects
 * unchanged. The cut-transfer method rejects bad moves. A train with a carriage in two dimensions
 * gets no voltage written. A gauge riding the train drops its needle while the voltage is NaN. All
 * steps share one server, level and infrastructure, so later checks rely on what earlier steps
 * leave, such as which span the front pantograph is on.
 */
package org.zalmeren.wwpg.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.george_vi.electroenergetics.CEEBlocks;
import com.george_vi.electroenergetics.CEEWireTypes;
import com.george_vi.electroenergetics.content.gauge.ElectricGaugeMovementBehaviour;
import com.george_vi.electroenergetics.content.railway_electrification.ElectricTrainData;
import com.george_vi.electroenergetics.content.railway_electrification.pantograph.TrainPantographEntry;
import com.george_vi.electroenergetics.foundation.nodes.AttachedNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNode;
import com.george_vi.electroenergetics.foundation.nodes.InWorldNodeConnection;
import com.george_vi.electroenergetics.simulation.infrastructure.CatenaryConnectionData;
import com.george_vi.electroenergetics.simulation.infrastructure.ConnectionEntry;
import com.george_vi.electroenergetics.simulation.infrastructure.InfrastructureSavedData;
import com.george_vi.electroenergetics.simulation.infrastructure.WireSimulationState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.sim.ElectricalNetwork;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.zalmeren.wwpg.bridge.MovingWireCuts;
import org.zalmeren.wwpg.bridge.TrainDimensions;
import org.zalmeren.wwpg.mixin.ElectricalNetworkAccessor;

/**
 * Job T3: a pantograph's cut moves between catenary spans without a rebuild, a train is bridged only in the
 * dimension that holds all its carriages, and a gauge on a moving train hides its needle while unavailable.
 */
class CatenaryJobTest {
    /**
     * Node 0 here is the + pole that feeds both ends of the spans, and node 1 is the train's
     * return; wires() finds the network through endpoint 0 at this position.
     */
    private static final BlockPos BATTERY = new BlockPos(0, 64, 0);

    @Test
    void pantographsKeepTheirContactAcrossSpansAndOnlyWholeTrainsAreBridged() {
        // Mods are loaded first so that the CEE blocks and wire types fetched with get() below
        // exist.
        ModLoader.loadMods();
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        ServerLevel level = server.overworld();
        InfrastructureSavedData infrastructure = InfrastructureSavedData.load(level);
        level.setBlockAndUpdate(BATTERY, CEEBlocks.CREATIVE_BATTERY.get().defaultBlockState());
        // Three holders 10 blocks apart carry two spans, fed from the battery's + pole at both ends.
        InWorldNode[] holders = new InWorldNode[3];
        // Holder i sits at x = 10 * i, so holder centres are at x 0.5, 10.5 and 20.5, y 70.5, z
        // 0.5; from i = 1 on, each holder is joined to the previous one by a catenary span.
        for (int i = 0; i < 3; i++) {
            BlockPos pos = new BlockPos(10 * i, 70, 0);
            level.setBlockAndUpdate(pos, CEEBlocks.CATENARY_HOLDER.get().defaultBlockState());
            infrastructure.addNode(holders[i] = new InWorldNode(0, pos), Vec3.atCenterOf(pos));
            if (i > 0) infrastructure.connect(holders[i - 1], holders[i], new CatenaryConnectionData(CEEWireTypes.COPPER.get(), 10));
        }
        // Both outer holders are fed from the same pole, so each span has a supply at one end.
        infrastructure.connect(new InWorldNode(0, BATTERY), holders[0], CEEWireTypes.COPPER.get());
        infrastructure.connect(new InWorldNode(0, BATTERY), holders[2], CEEWireTypes.COPPER.get());

        // Pantographs use the holders' y 70.5 and z 0.5; x = 3 and x = 6 both fall on the first
        // span, x 0.5 to 10.5.
        TrainPantographEntry front = pantograph(3), rear = pantograph(6);
        Train train = train(Level.OVERWORLD);
        ElectricTrainData data = ElectricTrainData.of(train);
        data.pantographs.addAll(List.of(front, rear));
        // The demand loads the line; the check below expects 20 to 24 V because of that load.
        data.currentDemand = 1500;
        data.returnNode = new InWorldNode(1, BATTERY);
        Create.RAILWAYS.addTrain(train);
        // Several ticks run before reading, so the train has been simulated and lastVoltage holds
        // a result.
        for (int i = 0; i < 3; i++) server.tickServer();
        // The contact node and the wire set are saved so that later asserts can show crossing a
        // span reuses them instead of rebuilding.
        AttachedNode contact = front.node;
        double volts = data.lastVoltage;
        assertTrue(volts > 20 && volts < 24, "line voltage under load " + volts);
        Set<Object> wires = wires(level);

        // The front pantograph passes the rear one on its span, then crosses onto the next span.
        front.position = new Vec3(8, 70.5, 0.5);
        // At x = 8 the front pantograph has passed the rear one at x = 6 but is still on the first
        // span; the wire objects must be the very same instances.
        server.tickServer();
        assertEquals(wires, wires(level));
        // x = 12 is past the middle holder at 10.5, so the front pantograph must now sit on the
        // holders[1] to holders[2] span, still with the same contact node.
        front.position = new Vec3(12, 70.5, 0.5);
        server.tickServer();
        assertSame(contact, front.node);
        assertSame(infrastructure.wireSimulationState.get(new InWorldNodeConnection(holders[1], holders[2])), front.onConnection);
        assertEquals(wires, wires(level));
        // Two more ticks must each read within 0.5 V of the voltage seen before the moves.
        for (int i = 0; i < 2; i++) {
            server.tickServer();
            assertEquals(volts, data.lastVoltage, 0.5);
        }

        // Another module's cut moves only with its own live handle, onto another span, to a point on it.
        WireSimulationState state = infrastructure.wireSimulationState;
        // The wire state is cast to MovingWireCuts to reach wwpg$transferCut, which returns
        // whether the cut was moved.
        MovingWireCuts mover = (MovingWireCuts) state;
        WireSimulationState.WireCutHandle handle = state.newCutHandle();
        // first is the first span; second is the span the front pantograph has just moved onto.
        ConnectionEntry first = state.get(new InWorldNodeConnection(holders[0], holders[1])), second = front.onConnection;
        // A fresh cut halfway along the first span, made under the new handle.
        AttachedNode cut = state.createCut(handle, first, 0.5f);
        // Rejected in turn: a move to the same connection, a NaN position, a position of 1.5
        // beyond the span, and the pantograph's contact, which this handle did not create.
        assertFalse(mover.wwpg$transferCut(handle, cut, first, first, 0.5f));
        assertFalse(mover.wwpg$transferCut(handle, cut, first, second, Float.NaN));
        assertFalse(mover.wwpg$transferCut(handle, cut, first, second, 1.5f));
        assertFalse(mover.wwpg$transferCut(handle, contact, second, first, 0.5f));
        // A different span with a position inside it, 0.25, is accepted.
        assertTrue(mover.wwpg$transferCut(handle, cut, first, second, 0.25f));
        state.releaseCutHandle(handle);
        // Once its handle is released, the same cut can no longer be moved.
        assertFalse(mover.wwpg$transferCut(handle, cut, second, first, 0.5f));

        // A train with a carriage in two dimensions is left to no level; one wholly here is read.
        Train straddling = train(Level.OVERWORLD, Level.NETHER);
        ElectricTrainData other = ElectricTrainData.of(straddling);
        other.pantographs.add(pantograph(15));
        // -1 can never come from the simulation here, so finding it after the tick shows nothing
        // wrote this train's voltage.
        other.lastVoltage = -1;
        Create.RAILWAYS.addTrain(straddling);
        // Zeroing it shows the train that lies wholly in the overworld is read again on this tick.
        data.lastVoltage = 0;
        server.tickServer();
        // The straddling train's pantograph still has a contact node; only its voltage is left
        // untouched.
        assertNotNull(other.pantographs.getFirst().node);
        assertEquals(-1, other.lastVoltage);
        // A train with no carriages belongs to no dimension.
        assertFalse(TrainDimensions.owns(new Train(UUID.randomUUID(), List.of()), Level.OVERWORLD));
        assertTrue(data.lastVoltage > 20);

        // A gauge riding the train hides its needle while the line voltage is unavailable, and recovers.
        ElectricGaugeMovementBehaviour gauge = new ElectricGaugeMovementBehaviour();
        // The context carries the powered train, so the gauge reads data.lastVoltage.
        MovementContext context = new MovementContext(level, train);
        gauge.tick(context);
        // drawn() counts renderer calls; 2 with a voltage and 1 after NaN shows the needle is the
        // part that is dropped.
        assertEquals(2, drawn(gauge, context));
        data.lastVoltage = Double.NaN;
        gauge.tick(context);
        assertEquals(0f, context.data.getFloat("DialState"));
        assertEquals(1, drawn(gauge, context));
        // A NaN dial already marked Initialized gets replaced on the next tick: with 1000 V it
        // becomes 0.5, and both parts are drawn again.
        data.lastVoltage = 1000;
        context.data.putFloat("DialState", Float.NaN);
        context.data.putBoolean("Initialized", true);
        gauge.tick(context);
        assertEquals(0.5f, context.data.getFloat("DialState"));
        assertEquals(2, drawn(gauge, context));
        server.stopServer();
    }

    /**
     * Pantographs start in the overworld at the holders' height and depth; only x varies.
     */
    private static TrainPantographEntry pantograph(double x) {
        return new TrainPantographEntry(Level.OVERWORLD, new Vec3(x, 70.5, 0.5));
    }

    /**
     * Builds a one-carriage train marked present in each dimension given. SafeVarargs holds
     * because the array is only iterated.
     */
    @SafeVarargs
    private static Train train(ResourceKey<Level>... dimensions) {
        Carriage carriage = new Carriage();
        for (ResourceKey<Level> dimension : dimensions) carriage.setPresent(dimension, true);
        return new Train(UUID.randomUUID(), List.of(carriage));
    }

    /** The wire objects of the network the battery's + pole is in. */
    private static Set<Object> wires(ServerLevel level) {
        // The network is looked up again on every call, so the set reflects the network as it is
        // at that tick.
        ElectricalNetwork network = GlobalElectricNetworks.getWorldNetworks(level).globalExternalNodes
            .get(new BlockWireEndpoint(BATTERY, 0)).getNetwork();
        // A set keyed by identity, so equality with a later set means the same wire objects, not
        // merely equal ones.
        Set<Object> wires = Collections.newSetFromMap(new IdentityHashMap<>());
        wires.addAll(((ElectricalNetworkAccessor) network).wwpg$wires());
        return wires;
    }

    /** How many parts the gauge draws. */
    private static int drawn(ElectricGaugeMovementBehaviour gauge, MovementContext context) {
        // A one-element array lets the lambda raise the count, since captured locals must be
        // effectively final.
        int[] vertices = {0};
        // The coordinates are ignored and null is returned; the counter only tallies how often the
        // renderer calls it.
        VertexConsumer counter = (x, y, z) -> {
            vertices[0]++;
            return null;
        };
        gauge.renderInContraption(context, new PoseStack(), counter);
        return vertices[0];
    }
}
