/*
 * Declares one constant, Unknown, so no two sizes can be told apart.
 */
package app.desfire;

/**
 * A card's memory size; only Unknown is told apart so far.
 */
public enum MemorySize {
    Unknown
}
