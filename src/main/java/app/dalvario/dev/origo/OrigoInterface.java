package app.dalvario.dev.origo;

/**
 * Marks the Origo integration (NativeService reads it with instanceof).
 */
public interface OrigoInterface {
}
