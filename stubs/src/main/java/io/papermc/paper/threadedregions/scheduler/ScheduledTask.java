/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
