/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.talravan.widgets;

public class ViewStar {
}
