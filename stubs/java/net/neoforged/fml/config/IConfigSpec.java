// Stand-in for the loader's config spec marker; load reads the file and returns the problems it corrected.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.List;

public interface IConfigSpec {
    List<String> load(Path file);
}
