package unnamed;

/** Placeholder for a timing profiler: MainCanvas only creates one. */
public class Profiler {
}
