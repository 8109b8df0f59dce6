// Stand-in for the Paper API (io.papermc.paper): not the real server; only what MCCinema calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** O: who may register; E: the event; T: unused here (kept for the shape of Paper's generics). */
public interface LifecycleEventType<O, E extends LifecycleEvent, T> {
    String name();
}
