package dev.kode.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LanguageTest extends ServerTest {

    /** Runs these lines as a script's top-level code (/kode run from the console); returns what it printed. */
    private List<String> runLines(final String... lines) throws Exception {
        config("auto-install-examples: false", "show-startup-help: false");
        script("t", lines);
        start();
        return run("kode run t");
    }

    @Test
    void operatorChainsOfOneLevelAssociateLeftAndMixedLevelsKeepPrecedence() throws Exception {
        assertEquals(List.of("[to console] 6 5 24 5 14 9"), runLines(
                "set $a = 1 + 2 + 3",
                "set $b = 10 - 3 - 2",
                "set $c = 2 * 3 * 4",
                "set $d = 100 / 10 / 2",
                "set $e = 2 + 3*4",
                "set $f = (1+2)*3",
                "send \"$a $b $c $d $e $f\""));
    }

    @Test
    void moduloByZeroGivesZeroLikeDivision() throws Exception {
        assertEquals(List.of("[to console] 0 0"), runLines(
                "set $m = 5 % 0",
                "set $d = 5 / 0",
                "send \"$m $d\""));
    }

    @Test
    void sendCutsATrailingTargetButNotAToInsideTheQuotedMessage() throws Exception {
        assertEquals(List.of("[to console] Welcome to the server!", "[to console] Hi"), runLines(
                "send \"Welcome to the server!\"",
                "send \"Hi\" to player"));
    }

    @Test
    void settingAGlobalToNullUnsetsItAndTheScriptGoesOn() throws Exception {
        assertEquals(List.of("[to console] x=[] y=[]"), runLines(
                "set global $x = 5",
                "set global $x = null",
                "set global $y = $unset",
                "send \"x=[$x] y=[$y]\""));
    }
}
