// Stand-in for Fabric's FabricLoader: answers the config directory (./config under the working directory).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public interface FabricLoader {
    Path getConfigDir();

    static FabricLoader getInstance() {
        return () -> {
            Path dir = Path.of("config").toAbsolutePath();
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return dir;
        };
    }
}
