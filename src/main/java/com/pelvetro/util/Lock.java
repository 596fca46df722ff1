/*
 * Declares a class with no fields or methods of its own.
 */
package com.pelvetro.util;

public class Lock
{
}
