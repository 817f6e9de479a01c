package sylalin.core;

/** Base class of the texture nodes. */
public abstract class Texture extends Node {
}
