/*
 * Declares another empty abstract class; it has no members at all.
 */
package com.dalvifen.dictbox;

public abstract class UnusedAbstractBaseTwo {
}
