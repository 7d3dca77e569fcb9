/*
 * Defines the closed set of syntax-tree node types a parsed Kode script is built from. Every node
 * is an immutable record that carries its source line number and raw text for error reporting.
 * Nodes nest through their body lists to form the tree, and every condition or expression is kept
 * as unparsed source text for later evaluation. Because the interface is sealed, the permits list
 * and the records must match, so a switch over node types can cover all cases. FunctionDefinition
 * and KodeScript hold lists of these nodes.
 */
package dev.kode.plugin.script;

import java.util.List;

/**
 * Represents a single node in a parsed Kode script's abstract syntax tree.
 */
public sealed interface ScriptNode permits
        ScriptNode.ActionNode,
        ScriptNode.IfNode,
        ScriptNode.ElseIfNode,
        ScriptNode.SetNode,
        ScriptNode.WhileNode,
        ScriptNode.ForNode,
        ScriptNode.ForEachNode,
        ScriptNode.RepeatTimesNode,
        ScriptNode.RepeatUntilNode,
        ScriptNode.SwitchNode,
        ScriptNode.SwitchCase,
        ScriptNode.BreakNode,
        ScriptNode.ContinueNode,
        ScriptNode.TryCatchNode,
        ScriptNode.FunctionDefNode,
        ScriptNode.FunctionCallNode,
        ScriptNode.ReturnNode,
        ScriptNode.ImportNode,
        ScriptNode.LogNode {

    /** The source line number for error reporting. */
    int lineNumber();

    /** The raw source text of this line. */
    String rawCommand();

    // ------------------------------------------------------------------
    // ActionNode — an executable action (send, give, etc.)
    // ------------------------------------------------------------------

    record ActionNode(
            ActionType type,
            List<String> arguments,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    // ------------------------------------------------------------------
    // SetNode — variable assignment, local or global
    // ------------------------------------------------------------------

    record SetNode(
            String variableName,
            String expression,
            boolean global,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    // ------------------------------------------------------------------
    // Control flow nodes
    // ------------------------------------------------------------------

    record IfNode(
            String condition,
            List<ScriptNode> body,
            List<ElseIfNode> elseIfs,
            List<ScriptNode> elseBody,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    /**
     * Else-if branches appear only in an IfNode's elseIfs list, which is typed to this record, so
     * they run in list order between the if body and the else body.
     */
    record ElseIfNode(
            String condition,
            List<ScriptNode> body,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    /**
     * The condition is stored as raw text; the record does no parsing or validation, so malformed
     * conditions only surface when an evaluator reads them.
     */
    record WhileNode(
            String condition,
            List<ScriptNode> body,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    /**
     * The start, end and step bounds are three separate expression strings; any defaulting of a
     * missing step is left to whatever code reads this node.
     */
    record ForNode(
            String variable,
            String startExpr,
            String endExpr,
            String stepExpr,
            List<ScriptNode> body,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    /**
     * The collection is an expression string rather than a resolved value, so what it iterates
     * over is decided at run time, not at parse time.
     */
    record ForEachNode(
            String variable,
            String collectionExpr,
            List<ScriptNode> body,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    /**
     * The count is kept as an expression string, so it can depend on variables resolved when the
     * node runs.
     */
    record RepeatTimesNode(
            String countExpr,
            List<ScriptNode> body,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    /**
     * This record has the same fields as WhileNode, so only the record type tells the two loop
     * forms apart.
     */
    record RepeatUntilNode(
            String condition,
            List<ScriptNode> body,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    /**
     * Cases and the default body are kept apart, so a missing default is an empty or null
     * defaultBody rather than a special case entry.
     */
    record SwitchNode(
            String expression,
            List<SwitchCase> cases,
            List<ScriptNode> defaultBody,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    /**
     * SwitchCase is a permitted ScriptNode but is reached through SwitchNode.cases; each case has
     * its own value expression, body and line number.
     */
    record SwitchCase(
            String valueExpression,
            List<ScriptNode> body,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    /**
     * Break and continue carry only position data; what they do depends entirely on how the
     * executing code handles them.
     */
    record BreakNode(int lineNumber, String rawCommand) implements ScriptNode {}
    record ContinueNode(int lineNumber, String rawCommand) implements ScriptNode {}

    /**
     * The catch variable names where the caught error is exposed, and the finally body is stored
     * separately from both the try body and the catch body.
     */
    record TryCatchNode(
            List<ScriptNode> tryBody,
            String catchVariable,
            List<ScriptNode> catchBody,
            List<ScriptNode> finallyBody,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    // ------------------------------------------------------------------
    // Function nodes
    // ------------------------------------------------------------------

    record FunctionDefNode(
            String name,
            List<String> parameters,
            List<ScriptNode> body,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    /**
     * Arguments stay as expression strings, and the name is looked up through FunctionRegistry,
     * which trims and lower-cases it, so "Greet " and "greet" reach the same definition.
     */
    record FunctionCallNode(
            String name,
            List<String> argExpressions,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    /**
     * The returned value is an expression string evaluated when the node runs.
     */
    record ReturnNode(
            String expression,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    // ------------------------------------------------------------------
    // Module nodes
    // ------------------------------------------------------------------

    record ImportNode(
            String scriptName,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    // ------------------------------------------------------------------
    // Logging
    // ------------------------------------------------------------------

    record LogNode(
            String level,
            String messageExpr,
            int lineNumber,
            String rawCommand
    ) implements ScriptNode {}

    // ------------------------------------------------------------------
    // Action type enum
    // ------------------------------------------------------------------

    enum ActionType {
        /**
         * Reordering these constants changes their ordinal() values and the order returned by
         * values(), which matters to any code that depends on either.
         */
        SEND, BROADCAST, TITLE, GIVE, CLEAR_INVENTORY,
        TELEPORT, MOVE, SETBLOCK, CONSOLE, KICK, BAN,
        SOUND, PARTICLE, DELAY, ASYNC, EMIT,
        STORE, LOAD, EXECUTE,
        POTION, CANCEL_EVENT, ACTIONBAR, GIVE_XP, HEAL,
        FEED, SET_HEALTH, SET_FOOD, GAMEMODE, WEATHER, TIME,
        CLOSE_INVENTORY, LIGHTNING, REMOVE_POTION, SPAWN_ENTITY,
        SET_DISPLAY_NAME, SET_WALK_SPEED, SEND_BOSSBAR, EQUIP,
        CLEAR_EFFECTS, SET_MAX_HEALTH, SET_FLY, EXPLODE,
        // Custom registered action
        CUSTOM
    }
}
