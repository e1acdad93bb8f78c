/*
 * These are the kinds of feeding entry, stored by constant name in the type column.
 */
package com.telromex.babyfeeding.database;

public enum FeedingType {
    LEFT, RIGHT, CUSTOM, PAUSE
}
