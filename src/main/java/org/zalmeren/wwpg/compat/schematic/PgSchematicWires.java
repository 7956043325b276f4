/*
 * Lets Create schematics carry PowerGrid wires. At setup, the hanging and block wire entity types
 * each get an item requirement that consumes the wire's item once per wire. As a structure
 * processor, processEntity rewrites each saved wire while a template is placed. It recovers the
 * world origin the template was saved from, moves both block endpoints through the placement's
 * mirror, rotation and anchor, and turns every segment direction of a routed wire. It then marks
 * the copy with DEFER_ATTACHMENT. A wire that cannot be moved this way is dropped by returning
 * null, and other entities pass through untouched.
 */
package org.zalmeren.wwpg.compat.schematic;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.api.schematic.requirement.SchematicRequirementRegistries;
import com.simibubi.create.content.schematics.requirement.ItemRequirement;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.patryk3211.powergrid.collections.ModdedEntities;
import org.patryk3211.powergrid.electricity.wire.WireEndpointType;
import org.patryk3211.powergrid.electricity.wire.WireEntity;

/**
 * Registers schematic item requirements for PowerGrid wire entities and, as a
 * {@link StructureProcessor}, rewrites saved wire state as templates are placed.
 */
public final class PgSchematicWires extends StructureProcessor {
    public static final PgSchematicWires INSTANCE = new PgSchematicWires();
    /** NBT flag set on wire entities placed from a template. */
    public static final String DEFER_ATTACHMENT = "wwpg:SchematicWire";
    // Offset added before transforming a routed wire position and removed afterwards.
    private static final Vec3 ROUTED_WIRE_GRID_CENTER = new Vec3(0.03125, 0.03125, 0.03125);

    private PgSchematicWires() {
    }

    public static void setup(FMLCommonSetupEvent event) {
        // Registration is queued with enqueueWork so it runs on the main thread after the parallel
        // setup event.
        event.enqueueWork(() -> {
            register(ModdedEntities.HANGING_WIRE.get());
            register(ModdedEntities.BLOCK_WIRE.get());
        });
    }

    private static void register(EntityType<?> type) {
        // A requirement already registered for the type is left in place, so a repeated call
        // replaces nothing.
        if (SchematicRequirementRegistries.ENTITIES.get(type) == null) {
            SchematicRequirementRegistries.ENTITIES.register(type,
                    PgSchematicWires::requireWire);
        }
    }

    /** Consumes the wire item once per wire count of a live wire entity. */
    private static ItemRequirement requireWire(Entity entity) {
        // A non-wire entity, or a wire count of zero or less, gives INVALID instead of an empty
        // stack.
        if (entity instanceof WireEntity wire && wire.getWireCount() > 0) {
            return new ItemRequirement(ItemRequirement.ItemUseType.CONSUME,
                    new ItemStack(wire.getItem(), wire.getWireCount()));
        }
        return ItemRequirement.INVALID;
    }

    /** Moves a saved wire's endpoints and segments into placed coordinates, or drops the wire. */
    @Override
    public StructureTemplate.StructureEntityInfo processEntity(LevelReader world, BlockPos anchor,
            StructureTemplate.StructureEntityInfo originalInfo, StructureTemplate.StructureEntityInfo info,
            StructurePlaceSettings settings, StructureTemplate template) {
        String id = info.nbt.getString("id");
        // Only these two ids are handled; block_wire is the routed kind, whose position and
        // segments are recomputed here.
        boolean routed = "powergrid:block_wire".equals(id);
        if (!routed && !"powergrid:hanging_wire".equals(id)) {
            return info;
        }

        Optional<BlockPos> oldAnchor = NbtUtils.readBlockPos(info.nbt, "LastKnownPos");
        if (oldAnchor.isEmpty() || template == null) {
            // Without the saved world block, the template's old origin cannot be found, so the
            // wire is dropped.
            return null;
        }
        // LastKnownPos is the wire's world block at save time and originalInfo.pos its
        // template-relative spot, so the difference is the old template origin; for example,
        // (105,64,210) minus the block containing (5.5,0.2,10.5), which is (5,0,10), gives
        // (100,64,200).
        BlockPos originalStart = oldAnchor.get().subtract(BlockPos.containing(originalInfo.pos));
        // Edits go to a copy, so the NBT stored in the template is not changed.
        CompoundTag nbt = info.nbt.copy();
        // Both endpoints must lie inside the template.
        if (!transformEndpoint(nbt.getCompound("Endpoint1"), originalStart, anchor, template, settings)
                || !transformEndpoint(nbt.getCompound("Endpoint2"), originalStart, anchor, template, settings)) {
            return null;
        }
        if (routed && !transformSegments(nbt, settings)) {
            return null;
        }

        // A routed wire's position is mirrored and rotated about the pivot from its template
        // position, then moved by the anchor; a hanging wire keeps info.pos as given.
        Vec3 pos = routed ? StructureTemplate.transform(
                originalInfo.pos.add(ROUTED_WIRE_GRID_CENTER), settings.getMirror(),
                settings.getRotation(), settings.getRotationPivot())
                .add(Vec3.atLowerCornerOf(anchor)).subtract(ROUTED_WIRE_GRID_CENTER) : info.pos;
        BlockPos blockPos = BlockPos.containing(pos);
        // LastKnownPos now names the placed block, and the flag marks the entity as one that came
        // from a template.
        nbt.put("LastKnownPos", NbtUtils.writeBlockPos(blockPos));
        nbt.putBoolean(DEFER_ATTACHMENT, true);
        // Only routed wires get a recomputed block position; hanging wires keep the one the
        // template supplied.
        return new StructureTemplate.StructureEntityInfo(pos, routed ? blockPos : info.blockPos, nbt);
    }

    /** Moves a block endpoint into placed coordinates; fails if it lies outside the template. */
    private static boolean transformEndpoint(CompoundTag endpoint, BlockPos oldOrigin, BlockPos anchor,
                                             StructureTemplate template, StructurePlaceSettings settings) {
        // A missing endpoint tag reads as an empty compound and fails here, as does any non-block
        // endpoint or a negative terminal; Type is compared with WireEndpointType's declaration
        // order.
        if (!endpoint.contains("Type", Tag.TAG_ANY_NUMERIC)
                || endpoint.getInt("Type") != WireEndpointType.BLOCK.ordinal()
                || !endpoint.contains("Terminal", Tag.TAG_ANY_NUMERIC)
                || endpoint.getInt("Terminal") < 0) {
            return false;
        }
        int[] coords = endpoint.getIntArray("Pos");
        if (coords.length != 3) {
            return false;
        }
        // Subtracting the old origin gives template-local coordinates; for example, Pos
        // (103,65,204) with origin (100,64,200) gives (3,1,4).
        BlockPos local = new BlockPos(coords[0], coords[1], coords[2]).subtract(oldOrigin);
        Vec3i size = template.getSize();
        // Each local coordinate must lie in 0..size-1, so with a size of (8,4,8) a local x of 8
        // fails.
        if (local.getX() < 0 || local.getY() < 0 || local.getZ() < 0
                || local.getX() >= size.getX()
                || local.getY() >= size.getY()
                || local.getZ() >= size.getZ()) {
            return false;
        }
        // calculateRelativePosition applies the placement's mirror and rotation about its pivot,
        // and the anchor offset then gives the placed block.
        BlockPos transformed = StructureTemplate.calculateRelativePosition(settings, local).offset(anchor);
        // The endpoint compound belongs to the copied nbt, so writing here updates the copy that
        // is returned.
        endpoint.putIntArray("Pos", new int[]{transformed.getX(), transformed.getY(), transformed.getZ()});
        return true;
    }

    /** Each segment's saved direction must be transformed with the exact mirror and rotation. */
    private static boolean transformSegments(CompoundTag nbt, StructurePlaceSettings settings) {
        ListTag segments = nbt.getList("Segments", Tag.TAG_COMPOUND);
        // A routed wire needs at least one segment.
        if (segments.isEmpty()) {
            return false;
        }
        for (int index = 0; index < segments.size(); index++) {
            // Each segment compound is edited in place inside the copied list.
            CompoundTag segment = segments.getCompound(index);
            // Each segment needs a valid direction index (0..5) and a positive length.
            int directionIndex = segment.getInt("Direction");
            if (!segment.contains("Direction", Tag.TAG_ANY_NUMERIC)
                    || directionIndex < 0 || directionIndex > 5 || segment.getInt("Length") <= 0) {
                return false;
            }
            Direction direction = Direction.from3DDataValue(directionIndex);
            // The mirror is applied before the rotation; for example, FRONT_BACK with CLOCKWISE_90
            // turns EAST into WEST and then into NORTH.
            Direction transformed = settings.getRotation().rotate(settings.getMirror().mirror(direction));
            segment.putInt("Direction", transformed.get3DDataValue());
        }
        return true;
    }

    @Override
    protected StructureProcessorType<?> getType() {
        // Reports vanilla's no-op processor type rather than a type of its own.
        return StructureProcessorType.NOP;
    }
}
