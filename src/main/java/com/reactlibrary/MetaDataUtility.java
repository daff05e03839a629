/*
 * Declares an empty public class with no fields or methods.
 */
package com.reactlibrary;

public class MetaDataUtility {
}
