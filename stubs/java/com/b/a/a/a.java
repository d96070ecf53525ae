/*
 * Stand-in for an obfuscated library type (com.b.a.a.a) that InitActivity only instantiates
 * anonymously; it has no members.
 */
package com.b.a.a;

public abstract class a {
}
