/*
 * Keeps a bounded history of recurring diagnostics keyed by K and rate-limits the warnings they
 * produce. record advances a 200-tick window, then updates or creates the key's entry. It emits a
 * warning built by describe only while fewer than 8 reports were made this window, and only if the
 * entry is new, reappeared after a solve-stamp gap, or went 200 ticks unreported. Other
 * occurrences are counted and summarized by flush when the window rolls over, and snapshot lists
 * retained entries newest first.
 */
package org.zalmeren.wwpg.bridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

final class DiagnosticHistory<K> {
	static final int LIMIT = 128;
	static final int WINDOW_TICKS = 200;
	static final int REPORTS_PER_WINDOW = 8;

	private final LinkedHashMap<K, Entry<K>> entries = new LinkedHashMap<>();
	private final BiFunction<K, Integer, String> describe;
	private final Consumer<String> warning;
	private long windowStart = Long.MIN_VALUE;
	private long repeated;
	private long deferredNew;
	private long evicted;
	private long occurrences;
	private int reports;

	DiagnosticHistory(BiFunction<K, Integer, String> describe, Consumer<String> warning) {
		this.describe = describe;
		this.warning = warning;
	}

	void advance(long gameTime) {
		if (windowStart == Long.MIN_VALUE)
			windowStart = gameTime;
		else if (gameTime < windowStart || gameTime - windowStart >= WINDOW_TICKS) {
			flush();
			windowStart = gameTime;
			reports = 0;
		}
	}

	void record(K key, long gameTime, long solveStamp, int nodeCount) {
		advance(gameTime);
		Entry<K> entry = entries.get(key);
		boolean first = entry == null;
		if (first) {
			entry = new Entry<>(key, gameTime);
			entries.put(key, entry);
			// The map keeps insertion order and get does not reorder it, so the key inserted
			// earliest is evicted, never the one just added.
			if (entries.size() > LIMIT) {
				entries.remove(entries.keySet().iterator().next());
				evicted++;
			}
		}
		// A negative stamp disables detection of an entry returning after a gap.
		boolean discontinuous = solveStamp >= 0 && entry.lastStamp >= 0 && solveStamp - entry.lastStamp > 1;
		// In the gap check above, consecutive stamps such as 5 then 6 are continuous, while 5 then
		// 7 marks a gap and makes the entry eligible for a report.
		entry.lastStamp = solveStamp;
		entry.nodeCount = nodeCount;
		entry.lastTick = gameTime;
		entry.count++;
		occurrences++;

		if (reports < REPORTS_PER_WINDOW && (first || discontinuous || entry.lastReport == Long.MIN_VALUE
				|| gameTime - entry.lastReport >= WINDOW_TICKS)) {
			warning.accept(text(entry));
			entry.lastReport = gameTime;
			reports++;
		} else {
			repeated++;
			if (first)
				deferredNew++;
		}
	}

	void flush() {
		if (repeated != 0L) {
			warning.accept("Electrical diagnostic summary: additionalOccurrences=" + repeated
				+ ", newlyRecorded=" + deferredNew
				+ ", retained=" + entries.size()
				+ ", historyEvictions=" + evicted
				+ "; inspect /wwpg errors for circuit details");
			// Only the per-window counters reset; evicted and occurrences stay cumulative for
			// snapshot.
			deferredNew = 0L;
			repeated = 0L;
		}
	}

	List<String> snapshot() {
		ArrayList<String> result = new ArrayList<>();
		entries.values().stream()
			.sorted(Comparator.comparingLong((Entry<K> entry) -> entry.lastTick).reversed())
			.forEach(entry -> result.add("firstTick=" + entry.firstTick
				+ ", lastTick=" + entry.lastTick
				+ ", count=" + entry.count
				+ ": " + (entry.firstDescription == null ? text(entry) : entry.firstDescription)));
		if (evicted != 0L)
			result.add("Diagnostic history limited to " + LIMIT
				+ " entries; historyEvictions=" + evicted + ", totalOccurrences=" + occurrences);
		return List.copyOf(result);
	}

	private String text(Entry<K> entry) {
		String description = describe.apply(entry.key, entry.nodeCount);
		// Descriptions are capped at 2048 characters, and the first one produced is kept for
		// snapshot.
		description = description.length() <= 2048 ? description : description.substring(0, 2048);
		if (entry.firstDescription == null)
			entry.firstDescription = description;
		return description;
	}

	private static final class Entry<K> {
		final K key;
		final long firstTick;
		long lastTick;
		long count;
		long lastStamp = -1L;
		long lastReport = Long.MIN_VALUE;
		String firstDescription;
		int nodeCount;

		Entry(K key, long firstTick) {
			this.key = key;
			lastTick = firstTick;
			this.firstTick = firstTick;
		}
	}
}
