/*
 * Empty class with no fields or methods.
 */
package com.md2.wallpage;

public class fonctions {
}
