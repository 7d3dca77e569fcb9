package dev.kode.plugin.script;

import dev.kode.plugin.variable.VariableHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Mutable runtime state threaded through the execution of a single script run.
 *
 * <p>Provides access to the sender, player, event, variable handler,
 * function registry, action registry, and persistent storage.</p>
 */
public final class ExecutionContext {

    private final VariableHandler variableHandler;
    private final FunctionRegistry functionRegistry;
    private final ActionRegistry actionRegistry;
    private final PersistentStorage persistentStorage;
    private final CommandSender sender;
    private final Player player;
    private final Event event;
    private Entity entity;

    private final Map<String, Object> localVariables = new HashMap<>();
    /**
     * callDepth and callStack are updated by separate methods; nothing here keeps the two in step.
     */
    private int callDepth = 0;
    private final Deque<String> callStack = new ArrayDeque<>();

    /**
     * Creates a new execution context.
     *
     * @param variableHandler   the shared global variable store
     * @param functionRegistry  the function registry for resolving calls
     * @param actionRegistry    the action registry for resolving actions
     * @param persistentStorage the YAML-backed persistent storage
     * @param sender            the command sender (player or console), may be null
     * @param player            the relevant player, may be null
     * @param event             the triggering event, may be null
     */
    public ExecutionContext(
            final VariableHandler variableHandler,
            final FunctionRegistry functionRegistry,
            final ActionRegistry actionRegistry,
            final PersistentStorage persistentStorage,
            final CommandSender sender,
            final Player player,
            final Event event
    ) {
        this.variableHandler = variableHandler;
        this.functionRegistry = functionRegistry;
        this.actionRegistry = actionRegistry;
        this.persistentStorage = persistentStorage;
        this.sender = sender;
        this.player = player;
        this.event = event;
    }

    public CommandSender getSender() { return this.sender; }
    public Player getPlayer() { return this.player; }
    public Event getEvent() { return this.event; }
    public Entity getEntity() { return this.entity; }
    public void setEntity(final Entity entity) { this.entity = entity; }
    public FunctionRegistry getFunctionRegistry() { return this.functionRegistry; }
    public ActionRegistry getActionRegistry() { return this.actionRegistry; }
    public PersistentStorage getPersistentStorage() { return this.persistentStorage; }
    public VariableHandler getVariableHandler() { return this.variableHandler; }

    /**
     * Sets a local variable in the current scope.
     */
    public void setLocal(final String name, final Object value) {
        this.localVariables.put(this.normalise(name), value);
    }

    /** Returns true if a local variable exists. */
    public boolean hasLocal(final String name) {
        return this.localVariables.containsKey(this.normalise(name));
    }

    /**
     * Resolves a variable: checks function-locals, then local scope, then global store.
     */
    public Object getVariable(final String name) {
        // Lookup order: function-locals shadow block-locals, which shadow globals. A block-local
        // set to null still hides the global, because containsKey is checked rather than the
        // value.
        final String key = this.normalise(name);

        // check function-local scope first
        if (this.variableHandler.isInsideFunction() && this.variableHandler.hasFunctionLocal(key)) {
            return this.variableHandler.getFunctionLocal(key);
        }

        // check block-local scope
        if (this.localVariables.containsKey(key)) {
            return this.localVariables.get(key);
        }

        // fall through to global
        return this.variableHandler.getGlobal(key);
    }

    public int getCallDepth() { return this.callDepth; }
    public void incrementCallDepth() { this.callDepth++; }
    /**
     * Floors at zero, so an unmatched decrement is a no-op rather than a negative depth.
     */
    public void decrementCallDepth() { if (this.callDepth > 0) this.callDepth--; }

    /** Pushes a function name onto the call stack. */
    public void pushCall(final String functionName) {
        this.callStack.push(functionName);
    }

    /** Pops a function name from the call stack. */
    public void popCall() {
        // An unmatched pop on an empty stack is ignored instead of throwing
        // NoSuchElementException.
        if (!this.callStack.isEmpty()) this.callStack.pop();
    }

    /** Returns a snapshot of the current call stack. */
    public List<String> getCallStackSnapshot() {
        // ArrayDeque.push adds at the head, so the snapshot lists the most recent call first.
        return new ArrayList<>(this.callStack);
    }

    /** Strips a leading $ from the variable name if present and lower-cases it. */
    private String normalise(final String name) {
        // Only one leading $ is stripped, so "$Score" and "score" both become "score" but "$$x"
        // becomes "$x". Lower-casing here uses the default locale, not Locale.ROOT.
        return name.startsWith("$") ? name.substring(1).toLowerCase() : name.toLowerCase();
    }
}
