package dev.kode.plugin.script;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Holds all registered user-defined functions.
 *
 * <p>Functions are registered during script loading and looked up
 * during execution.</p>
 */
public final class FunctionRegistry {

    private final Map<String, FunctionDefinition> functions = new LinkedHashMap<>();

    /**
     * Registers a user-defined function. Overwrites any previous definition
     * with the same name.
     */
    public void register(final FunctionDefinition definition) {
        // Replacing a function keeps its original position in iteration order, since LinkedHashMap
        // keeps the first insertion slot.
        this.functions.put(this.normalise(definition.name()), definition);
    }

    /**
     * Looks up a user-defined function by name.
     *
     * @param name the function name (case-insensitive)
     * @return the definition, or empty if not found
     */
    public Optional<FunctionDefinition> get(final String name) {
        return Optional.ofNullable(this.functions.get(this.normalise(name)));
    }

    /** Returns true if the name matches a registered user function. */
    public boolean contains(final String name) {
        return this.functions.containsKey(this.normalise(name));
    }

    /** Returns an unmodifiable copy of all registered function names. */
    public List<String> names() {
        // Snapshot: later registrations or clear() do not affect the returned list.
        return List.copyOf(this.functions.keySet());
    }

    /** Clears all registered functions. */
    public void clear() {
        this.functions.clear();
    }

    private String normalise(final String name) {
        // "Greet " and "greet" name the same function. Locale.ROOT keeps the case mapping
        // independent of the server locale.
        return name.trim().toLowerCase(Locale.ROOT);
    }
}
