package dev.kode.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class KodePluginTest extends ServerTest {

    @Test
    void listNamesTheLoadedScripts() throws Exception {
        config("auto-install-examples: false");
        script("hello", "send \"hi\"");
        start();
        assertEquals(List.of("[to console] [Kode] Loaded scripts: hello"), run("kode list").subList(0, 1));
    }
}
