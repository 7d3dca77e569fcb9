package dev.kode.plugin.script;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * A registry mapping action keywords (e.g. {@code "send"}, {@code "give"})
 * to handler callbacks.
 */
public final class ActionRegistry {

    /**
     * Functional interface for executing an action.
     */
    @FunctionalInterface
    public interface ActionHandler {
        void execute(List<String> arguments, ExecutionContext context);
    }

    /**
     * LinkedHashMap keeps registration order, which keywords() returns.
     */
    private final Map<String, ActionHandler> handlers = new LinkedHashMap<>();

    /**
     * Registers an action handler for the given keyword.
     *
     * @param keyword the action keyword (e.g. "send")
     * @param handler the handler implementation
     */
    public void register(final String keyword, final ActionHandler handler) {
        // Keys are trimmed and lower-cased with Locale.ROOT, so " Send" and "send" collide; a
        // later registration of the same keyword replaces the earlier handler.
        this.handlers.put(keyword.trim().toLowerCase(Locale.ROOT), handler);
    }

    /**
     * Looks up the handler for a given keyword.
     *
     * @param keyword the action keyword
     * @return the handler, or empty if not found
     */
    public Optional<ActionHandler> find(final String keyword) {
        // Must normalise exactly as register does, or lookups miss.
        return Optional.ofNullable(this.handlers.get(keyword.trim().toLowerCase(Locale.ROOT)));
    }

    /** Returns true if the given keyword is registered. */
    public boolean contains(final String keyword) {
        return this.handlers.containsKey(keyword.trim().toLowerCase(Locale.ROOT));
    }

    /** Returns an unmodifiable copy of all registered keywords. */
    public List<String> keywords() {
        return List.copyOf(this.handlers.keySet());
    }
}
