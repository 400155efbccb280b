/*
 * Declares an empty class with no fields or methods.
 */
package com.evbelor.nani.powertv.services;

public class NewsServices {
}
