// Stand-in for the Paper API (io.papermc.paper): not the real server; only what MCCinema calls.
package io.papermc.paper.plugin.loader.library.impl;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

/** Records what a loader asks for; the stand-in host never downloads anything. */
public class MavenLibraryResolver implements ClassPathLibrary {
    public static final String MAVEN_CENTRAL_DEFAULT_MIRROR = "https://maven-central.storage-download.googleapis.com/maven2";

    private final List<Dependency> dependencies = new ArrayList<>();

    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }

    /**
     * The repository is dropped, unlike Paper's resolver, which adds it to the repositories
     * searched for dependencies.
     */
    public void addRepository(RemoteRepository remoteRepository) {
    }

    public List<Dependency> getDependencies() { return dependencies; }
}
