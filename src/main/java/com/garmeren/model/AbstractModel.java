/*
 * Declares an empty model class with no fields or methods.
 */
package com.garmeren.model;

public class AbstractModel {
}
