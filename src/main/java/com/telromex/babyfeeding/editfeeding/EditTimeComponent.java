/*
 * Identifies which of a feeding's two times a picked date-time updates.
 */
package com.telromex.babyfeeding.editfeeding;

public enum EditTimeComponent {
    START_TIME, END_TIME
}
