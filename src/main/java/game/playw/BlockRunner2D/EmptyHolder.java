/*
 * Declares a package-private final class with no members that cannot be subclassed.
 */
package game.playw.BlockRunner2D;

final class EmptyHolder {
}
