/*
 * The settings must name one of these constants exactly; any other value matches neither, and the
 * action is skipped.
 */
package com.garlano.agcrossselling2.action;

/**
 * The kinds of in-app action the server sends; the action manager builds the matching class.
 */
public enum AGCrossSelling2ActionType {
	AGCrossSelling2ActionTypeSystem,
	AGCrossSelling2ActionTypeImage
}
