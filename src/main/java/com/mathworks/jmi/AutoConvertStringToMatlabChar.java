/*
 * Declares an empty interface with no members, so implementing types gain only the type tag.
 */
package com.mathworks.jmi;

public interface AutoConvertStringToMatlabChar {
}
