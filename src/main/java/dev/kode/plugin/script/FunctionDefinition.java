package dev.kode.plugin.script;

import java.util.List;

/**
 * A user-defined function with parameters and a body of script nodes.
 *
 * @param name        the function name (case-insensitive)
 * @param parameters  list of parameter names
 * @param body        the AST nodes forming the function body
 * @param scriptName  the script file this function was defined in
 */
public record FunctionDefinition(
        String name,
        List<String> parameters,
        List<ScriptNode> body,
        String scriptName
) {}
