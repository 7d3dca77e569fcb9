package dev.kode.plugin.variable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VariableHandler {

    private final Map<String, Object> globalVariables = new ConcurrentHashMap<>();

    private final Deque<Map<String, Object>> functionFrames = new ArrayDeque<>();

    public void setGlobal(final String name, final Object value) {
        // ConcurrentHashMap rejects null values, so a null global is removed instead, and then
        // reads as unset.
        if (value == null) globalVariables.remove(this.normalise(name));
        else globalVariables.put(this.normalise(name), value);
    }

    public Object getGlobal(final String name) {
        return globalVariables.get(this.normalise(name));
    }

    public boolean hasGlobal(final String name) {
        return globalVariables.containsKey(this.normalise(name));
    }

    public Map<String, Object> snapshot() {
        // Immutable copy; later changes to the globals do not show in it.
        return Map.copyOf(globalVariables);
    }

    public void clearGlobals() {
        globalVariables.clear();
    }

    public void pushFunctionFrame(final Map<String, Object> initialBindings) {
        final Map<String, Object> frame = new HashMap<>();
        // Keys are normalised on entry, so "$X" and "x" collapse into one binding.
        initialBindings.forEach((k, v) -> frame.put(this.normalise(k), v));
        functionFrames.push(frame);
    }

    public void popFunctionFrame() {
        // Popping with no frame does nothing rather than throwing.
        if (!functionFrames.isEmpty()) {
            functionFrames.pop();
        }
    }

    public boolean isInsideFunction() {
        return !functionFrames.isEmpty();
    }

    public void setFunctionLocal(final String name, final Object value) {
        if (functionFrames.isEmpty()) {
            throw new IllegalStateException("No active function frame.");
        }
        functionFrames.peek().put(this.normalise(name), value);
    }

    // Looks in the innermost frame first, then falls back to the globals.
    public Object getFunctionLocal(final String name) {
        final String key = this.normalise(name);
        if (!functionFrames.isEmpty()) {
            // Only the innermost frame is searched, never outer frames, before falling back to
            // globals. A local bound to null still hides the global.
            if (functionFrames.peek().containsKey(key)) return functionFrames.peek().get(key);
        }
        return globalVariables.get(key);
    }

    public boolean hasFunctionLocal(final String name) {
        if (functionFrames.isEmpty()) return false;
        // Checks the innermost frame only, without the global fallback used by getFunctionLocal.
        return functionFrames.peek().containsKey(this.normalise(name));
    }

    public int frameDepth() {
        return functionFrames.size();
    }

    // Drops a leading "$" and lowercases the name.
    private String normalise(final String name) {
        // Only one leading "$" is dropped, e.g. "$$Count" becomes "$count".
        return name.startsWith("$") ? name.substring(1).toLowerCase() : name.toLowerCase();
    }

    @Deprecated
    public String normalize(final String name) {
        return name.startsWith("$") ? name.substring(1).toLowerCase() : name.toLowerCase();
    }
}
