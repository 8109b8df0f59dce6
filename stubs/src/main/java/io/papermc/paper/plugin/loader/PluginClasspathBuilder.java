// Stand-in for the Paper API (io.papermc.paper): not the real server; only what MCCinema calls.
package io.papermc.paper.plugin.loader;

import io.papermc.paper.plugin.bootstrap.PluginProviderContext;
import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

public interface PluginClasspathBuilder {
    PluginClasspathBuilder addLibrary(ClassPathLibrary classPathLibrary);

    PluginProviderContext getContext();
}
