// Stand-in for the Paper API (io.papermc.paper): not the real server; only what MCCinema calls.
package io.papermc.paper.plugin.loader;

public interface PluginLoader {
    void classloader(PluginClasspathBuilder classpathBuilder);
}
