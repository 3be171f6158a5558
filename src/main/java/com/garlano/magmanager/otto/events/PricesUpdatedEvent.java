/*
 * Carries no data; its type alone is the signal to subscribers.
 */
package com.garlano.magmanager.otto.events;

public class PricesUpdatedEvent {
}
