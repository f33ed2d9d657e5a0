package app.dalvario.dev.brivo;

/** Marks the Brivo integration (NativeService reads it with instanceof). */
public interface BrivoInterface {
}
