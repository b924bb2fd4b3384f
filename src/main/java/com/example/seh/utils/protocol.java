/*
 * Declares an empty class with no fields or methods.
 */
package com.example.seh.utils;

public class protocol {
}
