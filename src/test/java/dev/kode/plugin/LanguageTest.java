/*
 * Runs small Kode scripts end to end and checks, in order, the exact lines they print, covering
 * arithmetic, loops, functions, try blocks, conditions, block layout and logging. Most tests hand
 * their script to runLines, which writes it as script t with examples and startup help turned off,
 * starts the server and runs it from the console. The others write config and script themselves,
 * start, then run. Each console message carries the "[to console]" prefix, and a warning logged
 * during a run sits among the sent lines in the order they were printed.
 */
package dev.kode.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LanguageTest extends ServerTest {

    @Test
    void operatorChainsOfOneLevelAssociateLeftAndMixedLevelsKeepPrecedence() throws Exception {
        // Same-level chains fold left: 10 - 3 - 2 is 5 (folded right it would be 9) and 100 / 10 /
        // 2 is 5 (not 20). * binds tighter than +, so 2 + 3*4 is 14, and 12 / -2 + 3 is -6 + 3 =
        // -3.
        assertEquals(List.of("[to console] 6 5 24 5 14 9 -10 -3"), runLines(
                "set $a = 1 + 2 + 3",
                "set $b = 10 - 3 - 2",
                "set $c = 2 * 3 * 4",
                "set $d = 100 / 10 / 2",
                "set $e = 2 + 3*4",
                "set $f = (1+2)*3",
                "set $g = 5 * -2",
                "set $h = 12 / -2 + 3",
                "send \"$a $b $c $d $e $f $g $h\""));
    }

    @Test
    void moduloByZeroGivesZeroLikeDivision() throws Exception {
        // A zero divisor gives 0 for both % and /, and the script goes on to the send.
        assertEquals(List.of("[to console] 0 0"), runLines(
                "set $m = 5 % 0",
                "set $d = 5 / 0",
                "send \"$m $d\""));
    }

    @Test
    void sendCutsATrailingTargetButNotAToInsideTheQuotedMessage() throws Exception {
        // The "to" inside the first quoted message is kept. In the second line the trailing "to
        // player" is dropped, and the message still reaches the console.
        assertEquals(List.of("[to console] Welcome to the server!", "[to console] Hi"), runLines(
                "send \"Welcome to the server!\"",
                "send \"Hi\" to player"));
    }

    @Test
    void settingAGlobalToNullUnsetsItAndTheScriptGoesOn() throws Exception {
        // Setting a global to null or to an unset variable removes it, and a missing variable
        // interpolates as empty text, which leaves the brackets empty.
        assertEquals(List.of("[to console] x=[] y=[]"), runLines(
                "set global $x = 5",
                "set global $x = null",
                "set global $y = $unset",
                "send \"x=[$x] y=[$y]\""));
    }

    @Test
    void aScriptRunsItsControlFlowFunctionsAndBuiltIns() throws Exception {
        // Script lib is written next to t so that import lib in t can call helper.
        script("lib", "define helper($who):", "    return \"helped $who\"");
        // The for loop steps 1, 4, 7, 10 and skips 7. $out starts empty, so its leading space
        // gives two spaces after the prefix. "repeat 3.9 times" runs three times. The switch runs
        // only the matching case and not default. substr("hello",1,3) is "el", and 3725 seconds is
        // 1h 2m 5s. bare() is called above its define.
        assertEquals(List.of(
                "[to Steve]  1 4 10 | a b | 3 | 2",
                "[to Steve] case two | default",
                "[to Steve] 42 helped Steve | ABC 5 el 1h 2m 5s 3.14",
                "[to Steve] Steve at 0 64 0 with 20 of 20, survival",
                "[to Steve] bare call"), runAsSteve(
                "set $out = \"\"",
                "for $n from 1 to 10 step 3:",
                "    if $n == 7:",
                "        continue",
                "    set $out = \"$out $n\"",
                "set $out = \"$out |\"",
                "for each $item in \"a,b,c\":",
                "    if $item == \"c\":",
                "        break",
                "    set $out = \"$out $item\"",
                "set $r = 0",
                "repeat 3.9 times:",
                "    set $r = $r + 1",
                "set $k = 0",
                "repeat until $k >= 2:",
                "    set $k = $k + 1",
                "send \"$out | $r | $k\"",
                "switch \"two\":",
                "    case \"one\":",
                "        send \"one\"",
                "    case \"two\":",
                "        set $s = \"case two\"",
                "    default:",
                "        send \"default ran too\"",
                "switch 9:",
                "    case 1:",
                "        send \"no\"",
                "    default:",
                "        set $s = \"$s | default\"",
                "send \"$s\"",
                "import lib",
                "define double($x):",
                "    return $x * 2",
                "set $d = double(21)",
                "set $h = helper(player.name)",
                "set $u = upper(\"abc\")",
                "set $l = len(\"hello\")",
                "set $sub = substr(\"hello\",1,3)",
                "set $ft = formattime(3725)",
                "set $fmt = format(3.14159)",
                "send \"$d $h | $u $l $sub $ft $fmt\"",
                "send \"player.name at player.x player.y player.z with player.health of player.max_health, player.gamemode\"",
                "bare()",
                "define bare():",
                "    send \"bare call\""));
    }


    @Test
    void everyLoopStopsAtMaxWhileIterationsAndOnlyWhileWarns() throws Exception {
        // A cap of 3 stops every unbounded or long loop in t after three passes.
        config("auto-install-examples: false", "show-startup-help: false", "max-while-iterations: 3");
        script("t",
                "set $w = 0",
                "while true:",
                "    set $w = $w + 1",
                "set $f = 0",
                "for $i from 1 to 100:",
                "    set $f = $f + 1",
                "set $r = 0",
                "repeat 100 times:",
                "    set $r = $r + 1",
                "set $u = 0",
                "repeat until false:",
                "    set $u = $u + 1",
                "set $z = 0",
                "for $i from 5 to 1 step 0:",
                "    set $z = $z + 1",
                "send \"$w $f $r $u $z\"");
        start();
        // while, for, repeat N and repeat until each stop at 3, but only while logs the warning.
        // "from 5 to 1 step 0" runs no pass, so $z stays 0.
        assertEquals(List.of("[Kode] WARNING: [Kode] While loop exceeded max-while-iterations (3)", "[to console] 3 3 3 3 0"),
                run("kode run t"));
    }

    @Test
    void functionsBindArgumentsInTheirOwnFrameAndStopAtTheCallDepthCap() throws Exception {
        // pair(1) leaves $b unset, giving "1/". $inner is set only in pair's own frame, so it is
        // empty outside. down recurses until the depth cap warns and yields nothing. The comma
        // inside max(2, 3) does not split pair's arguments, so $spaced is "1/3".
        List<String> out = runLines(
                "define pair($a, $b):",
                "    set $inner = set",
                "    return \"$a/$b\"",
                "define down($n):",
                "    return down($n)",
                "set $p = pair(1)",
                "set $deep = down(1)",
                "set $spaced = pair(1, max(2, 3))",
                "send \"[$p] [$inner] [$deep] [$spaced]\"",
                "define pair_sent($a, $b):",
                "    send \"sent $a/$b\"",
                "pair_sent(4, 5)");
        assertEquals(List.of("[Kode] WARNING: [Kode] Max call depth exceeded calling 'down'", "[to console] [1/] [] [] [1/3]",
                "[to console] sent 4/5"), out);
    }

    @Test
    void finallyRunsOnBreakContinueReturnAndErrorsWhichCatchReceives() throws Exception {
        // Written out rather than through runLines, because the fail action has to be registered
        // between start and the run.
        config("auto-install-examples: false", "show-startup-help: false");
        script("t",
                "for $i from 1 to 3:",
                "    try:",
                "        if $i == 1:",
                "            continue",
                "        break",
                "    finally:",
                "        send \"finally $i\"",
                "define early():",
                "    try:",
                "        return 5",
                "    finally:",
                "        send \"finally in function\"",
                "    return 6",
                "set $e = early()",
                "try:",
                "    fail now",
                "    send \"not reached\"",
                "catch $problem:",
                "    send \"caught $problem after $e\"");
        start();
        // plugin is assigned only by start, so registration follows it. The exception's message,
        // built from the word after fail, is what catch receives.
        plugin.getScriptLoader().getActionRegistry().register("fail", (arguments, context) -> {
            throw new IllegalStateException("failed: " + arguments.get(1));
        });
        // i = 1 continues and i = 2 breaks, each after its finally block. early returns 5 through
        // its finally, so return 6 never runs.
        assertEquals(List.of("[to console] finally 1", "[to console] finally 2", "[to console] finally in function",
                "[to console] caught failed: now after 5"), run("kode run t"));
    }

    @Test
    void conditionsCompareNumbersOrTextAndCombineWithAndOrNot() throws Exception {
        // 2 == 2.0 compares as numbers. An unset variable equals 0 and is false, as are "0" and
        // "FALSE". "b" > "a" does not hold and neither does 1 >= 2, so the else branch adds 6.
        // Non-empty text such as "yes" is true.
        assertEquals(List.of("[to console]  1 2 3 4 5 6 7"), runLines(
                "set $o = \"\"",
                "if 10 > 9 and \"abc\" == \"abc\":",
                "    set $o = \"$o 1\"",
                "if 2 == 2.0 and \"b\" != \"a\":",
                "    set $o = \"$o 2\"",
                "if $unset == 0:",
                "    set $o = \"$o 3\"",
                "if not \"0\" and not \"FALSE\" and not $unset:",
                "    set $o = \"$o 4\"",
                "if false or 3 <= 3:",
                "    set $o = \"$o 5\"",
                "if \"b\" > \"a\":",
                "    set $o = \"$o wrong\"",
                "else if 1 >= 2:",
                "    set $o = \"$o wrong\"",
                "else:",
                "    set $o = \"$o 6\"",
                "if \"yes\":",
                "    set $o = \"$o 7\"",
                "send \"$o\""));
    }

    @Test
    void blocksFollowIndentationWithTabsCommentsAndBlankLines() throws Exception {
        // A tab and four spaces count as the same block level, and neither the blank line nor the
        // comment line ends the block.
        assertEquals(List.of("[to console] inner", "[to console] still inner", "[to console] after"), runLines(
                "if true:",
                "\tsend \"inner\"",
                "",
                "    # a comment does not end the block",
                "    send \"still inner\"",
                "if false:",
                "    send \"skipped\"",
                "send \"after\""));
    }

    @Test
    void logLevelsAndAMissingImportGoToTheLog() throws Exception {
        // warn and error map to WARNING and SEVERE, and debug prints at the plain level. A bare
        // "log warn" prints "warn" as its message. A missing import only warns, and the script
        // goes on.
        assertEquals(List.of("[Kode] WARNING: careful", "[Kode] SEVERE: bad", "[Kode] debug note", "[Kode] warn",
                "[Kode] WARNING: [Kode] Cannot import 'nothing': script not found.", "[to console] went on"), runLines(
                "log warn careful",
                "log error bad",
                "log debug debug note",
                "log warn",
                "import nothing",
                "send \"went on\""));
    }
}
