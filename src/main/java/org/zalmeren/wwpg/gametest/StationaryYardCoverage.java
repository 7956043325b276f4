/*
 * Builds and writes a JSON coverage report of station visits. The legacy visits, two fixed visits
 * (B26 and F01) and every additional station are merged into one list. For each visit it scans a
 * box of blocks in already-loaded chunks and collects mod block IDs, circuit board component IDs
 * and panel attachment types into a sorted set. It adds the content declared by the matching
 * additional station and writes the whole report to stationary-yard-coverage.json, resolved
 * against the working directory.
 */
package org.zalmeren.wwpg.gametest;

import com.george_vi.electroenergetics.CEERegistries;
import com.george_vi.electroenergetics.content.electrical_panel.ElectricalPanelBlockEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.chunk.LevelChunk;

import org.patryk3211.powergrid.circuits.circuitboard.CircuitBoardBlockEntity;
import org.patryk3211.powergrid.circuits.components.ComponentRegistry;

final class StationaryYardCoverage {
    /**
     * One station entry: its code, its display name, the corner where the scan box starts and the
     * steps shown to a visitor.
     */
    record Visit(String code, String name, BlockPos origin, List<String> instructions) {}

    static void write(GameTestHelper helper, List<Visit> legacy, StationaryYardStations additional) {
        // Copies the legacy list so adding the fixed and additional visits leaves the caller's
        // list untouched.
        var visits = new ArrayList<>(legacy);
        visits.add(new Visit("B26", "Routing board: via, label and pins", new BlockPos(80, 64, 140), List.of("10 V / 10 mA across front and back traces", "Use the meters on the two external pins", "Restore the supply to 10 V")));
        visits.add(new Visit("F01", "Panel and board factory", new BlockPos(5, 64, 4), List.of("Factory enable changes the RUN/OFF lamps after a short capacitor delay", "Heater has a separate 600 V feed; pump moves water between tanks", "Restore Factory enable and refill the input tank")));
        for (var station : additional.stations) visits.add(new Visit(station.code(), station.name(), station.origin(), station.instructions()));
        var rows = new JsonArray();
        for (var visit : visits) {
            var row = new JsonObject();
            row.addProperty("code", visit.code());
            row.addProperty("name", visit.name());
            row.addProperty("dimension", "minecraft:overworld");
            row.addProperty("x", visit.origin().getX());
            row.addProperty("y", visit.origin().getY());
            row.addProperty("z", visit.origin().getZ());
            row.add("instructions", new Gson().toJsonTree(visit.instructions()));
            row.addProperty("checked", true);
            // A sorted set removes duplicates and keeps the order of the output stable from run to
            // run.
            var observed = new TreeSet<String>();
            // The scan box is 25×17 for codes starting with "S", 18×30 for F01 and 15×13
            // otherwise, covering y offsets −2 to 6. F01 at (5, 64, 4) therefore covers x 5–22, z
            // 4–33 and y 62–70.
            var width = visit.code().startsWith("S") ? 25 : visit.code().equals("F01") ? 18 : 15;
            var depth = visit.code().startsWith("S") ? 17 : visit.code().equals("F01") ? 30 : 13;
            for (var x = 0; x < width; x++) for (var z = 0; z < depth; z++) for (var y = -2; y <= 6; y++) {
                var pos = visit.origin().offset(x, y, z);
                // getChunkNow does not load chunks; positions in chunks that are not loaded are
                // skipped, so their content is missing from the report.
                var chunk = helper.getLevel().getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (chunk == null) continue;
                var id = BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(pos).getBlock()).toString();
                // Only blocks in the powergrid, electroenergetics and pinout namespaces are
                // recorded, each with the "block|" prefix.
                if (id.startsWith("powergrid:") || id.startsWith("electroenergetics:") || id.startsWith("pinout:")) observed.add("block|" + id);
                var entity = chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
                if (entity instanceof CircuitBoardBlockEntity board) board.getComponentsStream().forEach(component -> observed.add("board_component|" + ComponentRegistry.getId(component.component)));
                // Panel attachment slots can be null, and those slots are skipped.
                if (entity instanceof ElectricalPanelBlockEntity panel) for (var attachment : panel.getAttachments()) if (attachment != null) observed.add("panel_attachment|" + CEERegistries.PANEL_ATTACHMENT_TYPE.getKey(attachment.type));
            }
            var content = new JsonArray();
            // Splits only at the first "|", so the registry name comes from the prefix and the ID
            // keeps any later characters.
            for (var entry : observed) { var split = entry.split("\\|", 2); var item = new JsonObject(); item.addProperty("registry", split[0]); item.addProperty("id", split[1]); content.add(item); }
            row.add("observed_content", content);
            // Declared content comes only from an additional station with the same code; any other
            // visit gets an empty list.
            var declared = additional.stations.stream().filter(s -> s.code().equals(visit.code())).findFirst();
            row.add("checked_workflow_content", new Gson().toJsonTree(declared.map(StationaryYardStations.Station::content).orElse(List.of())));
            rows.add(row);
        }
        var report = new JsonObject();
        report.addProperty("schema", 1);
        report.addProperty("target", "0.1.0-beta.5");
        // Profile and backend come from system properties and fall back to BASE and NATIVE when
        // unset.
        report.addProperty("profile", System.getProperty("wwpg.test.profile", "BASE"));
        report.addProperty("backend", System.getProperty("wwpg.test.backend", "NATIVE"));
        report.addProperty("stationary_completion", false);
        report.add("stations", rows);
        report.addProperty("note", "Records follow passing station checks. Observed blocks are distinguished from checked assembly and repair workflows; cabinet items are excluded. Release acceptance is recorded separately.");
        // A write failure is rethrown unchecked, so a failed write is never silently ignored.
        try { Files.writeString(Path.of("stationary-yard-coverage.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report) + "\n"); }
        catch (IOException error) { throw new IllegalStateException(error); }
    }
}
