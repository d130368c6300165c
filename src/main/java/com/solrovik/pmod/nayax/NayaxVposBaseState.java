/*
 * Declares an empty class with no fields, methods or constructors of its own.
 */
package com.solrovik.pmod.nayax;

public class NayaxVposBaseState {
}
