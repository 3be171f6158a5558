/*
 * Declares an empty public class that has no fields or methods.
 */
package com.garlano.magmanager.interfaces;

public class IssueController {
}
