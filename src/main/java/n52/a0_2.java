/*
 * Declares an empty package-private abstract class with no members.
 */
package n52;

abstract class a0_2 {
}
