package com.valdetix.model3.wellinterp;

/**
 * Thrown when a node is added to a depth/age curve that already holds a node with the same depth
 * and age.
 */
public class DuplicateNodeException extends Exception {

    /**
     * The message is kept as given; callers read it back with getMessage when they log a skipped
     * node.
     */
    public DuplicateNodeException(String message) {
        super(message);
    }
}
