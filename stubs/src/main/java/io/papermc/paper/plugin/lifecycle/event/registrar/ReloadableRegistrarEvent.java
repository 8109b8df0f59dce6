// Stand-in for the Paper API (io.papermc.paper): not the real server; only what MCCinema calls.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface ReloadableRegistrarEvent<R> extends LifecycleEvent {
    R registrar();
}
