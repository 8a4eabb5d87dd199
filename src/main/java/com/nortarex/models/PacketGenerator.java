/*
 * Declares an empty class with no fields or methods.
 */
package com.nortarex.models;

public class PacketGenerator {

}
