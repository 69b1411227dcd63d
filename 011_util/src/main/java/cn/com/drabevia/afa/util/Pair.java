package cn.com.drabevia.afa.util;

/**
 * Two values that belong together, such as a resource type and its name.
 */
public class Pair<A, B> {
}
