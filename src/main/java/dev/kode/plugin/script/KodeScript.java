package dev.kode.plugin.script;

import dev.kode.plugin.event.SupportedEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed Kode script, holding multiple execution entry points.
 *
 * <ul>
 *   <li><strong>Root nodes</strong> — top-level code</li>
 *   <li><strong>Event blocks</strong> — keyed by {@link SupportedEvent}</li>
 *   <li><strong>Custom event nodes</strong> — keyed by string name</li>
 *   <li><strong>Command blocks</strong> — keyed by command name</li>
 * </ul>
 */
public final class KodeScript {

    private final String name;
    private final Path path;

    /** An event block with an optional entity type filter. */
    public record EventBlock(String entityFilter, List<ScriptNode> nodes) {}

    /** A command block with permission and cooldown. */
    public record CommandBlock(
            String permission, int cooldownSeconds,
            String noPermissionMessage, List<ScriptNode> nodes
    ) {}

    /**
     * getRootNodes returns this list itself, so nodes appended through it are what hasManualBlock
     * sees.
     */
    private final List<ScriptNode> rootNodes = new ArrayList<>();
    private final Map<SupportedEvent, List<EventBlock>> eventBlocks = new EnumMap<>(SupportedEvent.class);
    private final Map<String, List<ScriptNode>> customEventNodes = new HashMap<>();

    /** Command blocks registered by this script. */
    private final Map<String, CommandBlock> commandBlocks = new HashMap<>();

    /**
     * Creates a new script container.
     *
     * @param name the script name
     * @param path the full path to the source file
     */
    public KodeScript(final String name, final Path path) {
        this.name = name;
        this.path = path;
    }

    public String getName() { return this.name; }
    public Path getPath() { return this.path; }

    /** Returns the list of root-level nodes. */
    public List<ScriptNode> getRootNodes() { return this.rootNodes; }

    public List<EventBlock> getEventBlocks(final SupportedEvent event) {
        // Events without blocks get an immutable empty list, so callers must not add to the
        // result.
        return this.eventBlocks.getOrDefault(event, List.of());
    }

    /**
     * Each call appends a new block; several blocks per event run in the order they were added.
     */
    public void addEventNodes(final SupportedEvent event, final String entityFilter, final List<ScriptNode> nodes) {
        this.eventBlocks.computeIfAbsent(event, k -> new ArrayList<>())
                .add(new EventBlock(entityFilter, nodes));
    }

    public void addEventNodes(final SupportedEvent event, final List<ScriptNode> nodes) {
        // This overload stores a null entity filter.
        this.addEventNodes(event, null, nodes);
    }

    public void addCustomEventNodes(final String eventName, final List<ScriptNode> nodes) {
        // Unlike event blocks, a second block for the same custom event name replaces the first
        // instead of adding to it. Names are lower-cased with the default locale.
        this.customEventNodes.put(eventName.toLowerCase(), nodes);
    }

    public Map<String, List<ScriptNode>> getCustomEventNodes() {
        // Returns an immutable snapshot; Map.copyOf throws NullPointerException if a null node
        // list was stored.
        return Map.copyOf(this.customEventNodes);
    }

    /** True if this script has manual (root-level) code. */
    public boolean hasManualBlock() {
        return !this.rootNodes.isEmpty();
    }

    /** True if this script has at least one block for the given event. */
    public boolean listensTo(final SupportedEvent event) {
        // Both checks are needed only if an empty list is ever stored; addEventNodes never leaves
        // one empty.
        return this.eventBlocks.containsKey(event) && !this.eventBlocks.get(event).isEmpty();
    }

    /** True if this script listens to a custom event. */
    public boolean listensToCustomEvent(final String eventName) {
        return this.customEventNodes.containsKey(eventName.toLowerCase());
    }

    // ------------------------------------------------------------------
    // Command blocks
    // ------------------------------------------------------------------

    /** Registers a command block for the given command name. */
    public void addCommandBlock(final String commandName, final CommandBlock block) {
        // A later block with the same command name, ignoring case, replaces the earlier one.
        this.commandBlocks.put(commandName.toLowerCase(), block);
    }

    /** Returns the command block for the given command name, or null. */
    public CommandBlock getCommandBlock(final String commandName) {
        // Returns null rather than Optional when the command is absent.
        return this.commandBlocks.get(commandName.toLowerCase());
    }

    /** True if this script registers the given command. */
    public boolean listensToCommand(final String commandName) {
        return this.commandBlocks.containsKey(commandName.toLowerCase());
    }
}
